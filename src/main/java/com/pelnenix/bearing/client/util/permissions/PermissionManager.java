/*
 * Runs the permission round trip for one activity. requestPermissions either answers at once when
 * everything is already granted, or stores the delegate under its request code and asks Android.
 * The activity must forward onRequestPermissionsResult here for the stored delegate to hear the
 * answer.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks Android for permissions through its activity and keeps each delegate under its request
 * code until the activity forwards the answer.
 */
public class PermissionManager {

   private final Activity activity;
   /**
    * A second request with the same code, made before the answer comes, replaces the earlier
    * delegate.
    */
   private final SparseArray<PermissionDelegate> delegates = new SparseArray<>();

   public PermissionManager(Activity activity) {
      this.activity = activity;
   }

   public void requestPermissions(int requestCode, String[] permissions, PermissionDelegate delegate, @Nullable String rationale) {
      boolean allGranted = true;
      for (String permission : permissions) {
         allGranted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
      }
      // Nothing is stored on this path, so no later result is expected for it.
      if (allGranted) {
         delegate.onPermissionGranted();
         return;
      }
      if (rationale != null) {
         Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
      }
      delegates.put(requestCode, delegate);
      ActivityCompat.requestPermissions(activity, permissions, requestCode);
   }

   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      PermissionDelegate delegate = delegates.get(requestCode);
      if (delegate == null) {
         return;
      }
      // Removed before the callback, so each stored request is answered once and a repeated result
      // is ignored.
      delegates.remove(requestCode);
      // An empty grantResults counts as denied; otherwise one refused permission denies the lot,
      // e.g. DENIED, GRANTED gives false.
      boolean allGranted = grantResults.length > 0;
      for (int result : grantResults) {
         allGranted &= result == PackageManager.PERMISSION_GRANTED;
      }
      if (allGranted) {
         delegate.onPermissionGranted();
      } else {
         delegate.onPermissionDenied();
      }
   }
}
