package com.pelnenix.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class ErrorTracker {

   private ErrorTracker() {
   }

   /**
    * The versionName of the installed package, or null when the package manager does not know it.
    */
   public static String loadBuildVersionFromBundle(Context context) {
      try {
         return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
         CCLogger.error("ErrorTracker", "loadBuildVersionFromBundle", "Package not found", e);
         return null;
      }
   }
}
