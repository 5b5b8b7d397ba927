/*
 * Reads the signed-in user's flags from the default shared preferences of the context that
 * ApplicationDelegate keeps; each getter reads the preferences afresh, so the single instance
 * holds no values of its own.
 */
package com.pelnenix.bearing.client.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * The signed-in user, read from the app's preferences.
 */
public final class User {

   /**
    * Made on the first getInstance call and then reused.
    */
   private static User instance;

   public static User getInstance() {
      if (instance == null) {
         instance = new User();
      }
      return instance;
   }

   private SharedPreferences preferences() {
      return PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext());
   }

   public boolean isAdminAtAppLevel() {
      // False when the key was never written.
      return preferences().getBoolean("user_admin_at_app_level", false);
   }

   public String getDisplayEmail() {
      return preferences().getString("user_display_email", null);
   }
}
