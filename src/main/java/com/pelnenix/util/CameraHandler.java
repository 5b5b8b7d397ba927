/*
 * Gets a photo either from the camera or from an image picker and hands back a path or URI.
 * openCamera requests camera and storage permissions, then gives its listener a chooser that
 * offers the picker plus a camera capture aimed at a new temp file in the app's pictures
 * directory. That file's path is kept in a static field so that, when the result comes back
 * without data, handleActivityResult can fall back to the file the camera wrote. Results reach
 * callers through getImage or through handleFileChooserActivityResult, which feeds a WebView file
 * callback.
 */
package com.pelnenix.util;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.BitmapTransformer;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraHandler {

   /**
    * Set by createImageFile and read by handleActivityResult. Because it is static and shared,
    * only the most recently created capture file can be recovered.
    */
   private static String cameraFilePath;

   /**
    * Names the file JPEG_<yyyyMMdd_HHmmss>_ plus the random part createTempFile adds, then .jpg.
    * If the directory is null, createTempFile falls back to the default temp directory.
    */
   protected static File createImageFile() throws IOException {
      // Create an image file name
      String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
      String imageFileName = "JPEG_" + timeStamp + "_";
      File storageDir = ApplicationDelegate.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

      if (storageDir != null) {
         // mkdir creates only the last level, so if the pictures directory is missing and cannot
         // be made this way, the method returns null.
         if (!(storageDir.exists()) && !storageDir.mkdir()) {
            return null;
         }
      }

      File image = File.createTempFile(imageFileName,  /* prefix */
         ".jpg",         /* suffix */
         storageDir      /* directory */);
      cameraFilePath = image.getAbsolutePath();
      return image;
   }

   public interface CameraIntentListener {
      void onIntentResolved(@Nullable Intent intent);
   }

   /**
    * Does nothing, and never calls the listener, unless the activity is a
    * ManagedPermissionActivity. On grant the listener receives the chooser; on denial it receives
    * null after the delegate's default denial handling.
    */
   public static void openCamera(@Nullable Activity activity, @NonNull CameraIntentListener intentListener) {
      if (!(activity instanceof ManagedPermissionActivity)) {
         return;
      }

      String[] permissions = {
         Manifest.permission.CAMERA,
         Manifest.permission.READ_EXTERNAL_STORAGE
      };

      ((ManagedPermissionActivity)activity).getPermissionManager()
         .requestPermissions(34, permissions, new PermissionDelegate(activity, permissions) {

            @Override
            public void onPermissionGranted() {
               Intent intent = CameraHandler.createFileChooserIntent(ApplicationDelegate.getContext());
               intentListener.onIntentResolved(intent);
            }

            @Override
            public void onPermissionDenied() {
               super.onPermissionDenied();
               intentListener.onIntentResolved(null);
            }
         }, null);
   }

   /**
    * Returns null when there is no context, no app handles ACTION_IMAGE_CAPTURE, or no file could
    * be made. Otherwise the intent carries a FileProvider URI for the new file as its output.
    */
   protected static Intent createTakePictureIntent(Context context) {
      if (context == null) {
         return null;
      }

      Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      if (takePictureIntent.resolveActivity(context.getPackageManager()) == null) {
         return null;
      }

      // Create the File where the photo should go
      File photoFile;
      try {
         photoFile = createImageFile();
      }
      catch (IOException ex) {
         // Error occurred while creating the File
         CCLogger.error("CameraHandler", "createTakePictureIntent", "Error creating picture file", ex);
         return null;
      }

      if (photoFile != null) {
         Uri photoURI = FileProvider.getUriForFile(context, "com.pelnenix.appULbJOm5wi0.image.provider", photoFile);
         takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

         // ClipData carries the URI so the read/write grant reaches the camera app
         takePictureIntent.setClipData(ClipData.newRawUri("", photoURI));
         takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

         return takePictureIntent;
      }
      else {
         CCLogger.error("CameraHandler", "createTakePictureIntent", "Unable to open camera intent because temp file not created", new Exception());

         return null;
      }
   }

   /**
    * The picker is the chooser's main target, and the camera intent is offered as an extra initial
    * choice.
    */
   public static Intent createFileChooserIntent(Context context) {
      return Intent.createChooser(createOpenableIntent(), context.getString(R.string.universal_choose_photo))
         .putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{createTakePictureIntent(context)});
   }

   /**
    * EXTRA_LOCAL_ONLY limits the picker to content already on the device.
    */
   private static Intent createOpenableIntent() {
      return new Intent(Intent.ACTION_GET_CONTENT)
         .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
         .setType("image/*");
   }

   /**
    * Only the given URI's path is read.
    */
   public static Bitmap openCameraFileAsBitmap(Uri cameraFileUri) {
      Bitmap bitmap = null;

      if (cameraFileUri != null) {
         //scale the photo down
         bitmap = BitmapTransformer.getSizedBitmap(cameraFileUri.getPath());
      }

      return bitmap;
   }

   private static Uri handleActivityResult(@NonNull Context context, int resultCode, Intent data) {
      if (resultCode != Activity.RESULT_OK) {
         return null;
      }

      Uri results = data == null ? null : data.getData();
      if (results == null && cameraFilePath != null) {
         results = Uri.parse(cameraFilePath);
         File image = new File(cameraFilePath);
         if (image.exists()) {
            results = Uri.fromFile(image);
            // let the media scanner pick up the new photo
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, results);
            context.sendBroadcast(mediaScanIntent);
         }
         return results;
      }

      cameraFilePath = null;
      return results;
   }

   /**
    * Returns true once the result is handled, including a result that is not OK, where the
    * callback gets null. It returns false only for an OK result with no callback. Only request
    * code 100 produces an image; any other code hands the callback null.
    */
   public static boolean handleFileChooserActivityResult(FragmentActivity activity, int requestCode, int resultCode, Intent data, ValueCallback<Uri[]> filePathCallback) {
      if (resultCode != Activity.RESULT_OK) {
         if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
         }
         return true;
      }

      if (filePathCallback == null) {
         return false;
      }

      Uri imageResult = null;
      if (requestCode == 100) {
         imageResult = handleActivityResult(activity, resultCode, data);
         if (imageResult != null) {
            // Normalises the rotation of the image at the result's path before the callback
            // receives it.
            BitmapTransformer.normalizeImageRotation(imageResult.getPath(), 2048, 1536);
         }
      }

      filePathCallback.onReceiveValue(imageResult == null ? null : new Uri[]{imageResult});
      return true;
   }

   /**
    * Camera results with no data URI come back as a bare path through stripFileProtocol, or null
    * if the result was not OK. Picker results are resolved to a gallery path by BitmapTransformer
    * and parsed into a Uri.
    */
   public static Uri getImage(@NonNull Context context, int resultCode, Intent data) {
      Uri retval;

      if (data == null || data.getData() == null) {
         retval = stripFileProtocol(handleActivityResult(context, resultCode, data));
      }
      else {
         cameraFilePath = null; //reset the cameraFilePath in case this was previously set
         retval = Uri.parse(BitmapTransformer.getPathForGalleryImage(context, data.getData()));
      }

      return retval;
   }

   protected static Uri stripFileProtocol(Uri uri) {
      if (uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
         return new Uri.Builder().path(uri.toString().replace("file://", "")).build();
      } else {
         return uri;
      }
   }
}
