package com.pelnenix.bearing.client.model;

import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

public final class Event {

   private Event() {
   }

   /**
    * The selected event's oid from the app's preferences, null when none is selected.
    */
   public static String getSelectedEventOid() {
      return PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext())
         .getString("selected_event_oid", null);
   }
}
