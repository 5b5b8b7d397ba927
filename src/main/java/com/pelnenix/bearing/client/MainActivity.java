/*
 * Shows a photo chosen through CameraHandler: a click on the button hands CameraHandler this
 * activity and a callback, which starts the intent it receives under request code 100. The result
 * that comes back is turned into a bitmap for the image view. The activity owns the
 * PermissionManager that ManagedPermissionActivity exposes and forwards Android's permission
 * answers to it.
 */
package com.pelnenix.bearing.client;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.util.CameraHandler;

/**
 * The photo screen: its button offers the gallery and the camera, and the photo that comes back
 * is shown below it.
 */
public class MainActivity extends FragmentActivity implements ManagedPermissionActivity {

   /**
    * Made at construction with this activity; it keeps pending delegates, so this same instance
    * must get both the request and the forwarded answer.
    */
   private final PermissionManager permissionManager = new PermissionManager(this);
   private ImageView photo;

   @Override
   protected void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_main);
      photo = findViewById(R.id.photo);
      findViewById(R.id.choose_photo).setOnClickListener(view -> CameraHandler.openCamera(this, intent -> {
         // A null intent starts nothing.
         if (intent != null) {
            startActivityForResult(intent, 100);
         }
      }));
   }

   @Override
   public PermissionManager getPermissionManager() {
      return permissionManager;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Handles each result, whatever its request code, by passing resultCode and data to getImage
      // and showing the bitmap decoded from what it returns.
      photo.setImageBitmap(CameraHandler.openCameraFileAsBitmap(CameraHandler.getImage(this, resultCode, data)));
   }
}
