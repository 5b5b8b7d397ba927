package com.pelnenix.bearing.client;

import android.app.Application;
import android.content.Context;

import com.pelnenix.util.CrashReporter;

/**
 * The app's Application: keeps the application context and saves a report of every uncaught
 * exception before the handler that was there before gets it.
 */
public class ApplicationDelegate extends Application {

   private static Context context;

   public static Context getContext() {
      return context;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      context = getApplicationContext();
      Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
         CrashReporter.getInstance().saveCrashReportToFile(ex);
         if (previous != null) {
            previous.uncaughtException(thread, ex);
         }
      });
   }
}
