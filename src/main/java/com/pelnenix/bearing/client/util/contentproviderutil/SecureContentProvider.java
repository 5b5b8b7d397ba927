package com.pelnenix.bearing.client.util.contentproviderutil;

import android.content.ContentProvider;

import com.pelnenix.util.CCLogger;

/**
 * Serves only the app itself. A null package is a call made inside the app's own process, where
 * Android names no caller.
 */
public abstract class SecureContentProvider extends ContentProvider {

   public boolean verifyPackageIsAllowed(String pkg, String problemClass, String operation) {
      if (pkg == null || pkg.equals(getContext().getPackageName())) {
         return true;
      }
      CCLogger.error(problemClass, operation + " refused for package " + pkg);
      return false;
   }
}
