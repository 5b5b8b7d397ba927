/*
 * Receives the outcome of one permission request from PermissionManager: subclasses supply the
 * granted action, and denial by default shows a toast.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;

/**
 * Told by PermissionManager whether the permissions it asked for were granted.
 */
public abstract class PermissionDelegate {

   private final Activity activity;
   private final String[] permissions;

   public PermissionDelegate(Activity activity, String[] permissions) {
      this.activity = activity;
      this.permissions = permissions;
   }

   public abstract void onPermissionGranted();

   /**
    * The toast names every permission of the request, joined with a comma and a space, e.g. a and
    * b become a, b.
    */
   public void onPermissionDenied() {
      Toast.makeText(activity, activity.getString(R.string.permission_denied_toast,
         TextUtils.join(", ", permissions)), Toast.LENGTH_SHORT).show();
   }
}
