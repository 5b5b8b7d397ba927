package com.pelnenix.util;

import android.util.Log;

/**
 * The app's error log, written to android.util.Log.
 */
public final class CCLogger {

   private CCLogger() {
   }

   public static void error(String tag, String message) {
      // Log refuses a null message, and exception messages can be null.
      Log.e(tag, String.valueOf(message));
   }

   public static void error(String tag, String method, String message, Throwable t) {
      Log.e(tag, method + ": " + message, t);
   }
}
