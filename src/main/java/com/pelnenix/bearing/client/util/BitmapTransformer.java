package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Scales, turns and copies the photos that CameraHandler hands on.
 */
public final class BitmapTransformer {

   private static final String TAG = "BitmapTransformer";

   private BitmapTransformer() {
   }

   /**
    * Decodes the file scaled down by the smallest power of two that fits it in 2048 x 1536.
    */
   public static Bitmap getSizedBitmap(String path) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(path, options);
      int sampleSize = 1;
      while (options.outWidth / sampleSize > 2048 || options.outHeight / sampleSize > 1536) {
         sampleSize *= 2;
      }
      options.inJustDecodeBounds = false;
      options.inSampleSize = sampleSize;
      return BitmapFactory.decodeFile(path, options);
   }

   /**
    * Turns the photo upright by its EXIF orientation, scales it to fit the bounds and writes it
    * back as a JPEG whose orientation is normal.
    */
   public static void normalizeImageRotation(String path, int maxWidth, int maxHeight) {
      try {
         int degrees;
         switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
               degrees = 90;
               break;
            case ExifInterface.ORIENTATION_ROTATE_180:
               degrees = 180;
               break;
            case ExifInterface.ORIENTATION_ROTATE_270:
               degrees = 270;
               break;
            default:
               degrees = 0;
         }
         Bitmap bitmap = BitmapFactory.decodeFile(path);
         if (bitmap == null) {
            return;
         }
         int width = degrees % 180 == 0 ? bitmap.getWidth() : bitmap.getHeight();
         int height = degrees % 180 == 0 ? bitmap.getHeight() : bitmap.getWidth();
         float scale = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
         Matrix matrix = new Matrix();
         matrix.postRotate(degrees);
         matrix.postScale(scale, scale);
         Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
         try (OutputStream out = new FileOutputStream(path)) {
            upright.compress(Bitmap.CompressFormat.JPEG, 90, out);
         }
         ExifInterface exif = new ExifInterface(path);
         exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
         exif.saveAttributes();
      } catch (IOException e) {
         CCLogger.error(TAG, "normalizeImageRotation", "Unable to normalize " + path, e);
      }
   }

   /**
    * Copies the picked content into the cache dir and returns the copy's path, or null when it
    * cannot be read.
    */
   public static String getPathForGalleryImage(Context context, Uri uri) {
      File copy = new File(context.getCacheDir(), "gallery_" + System.currentTimeMillis() + ".jpg");
      try (InputStream in = context.getContentResolver().openInputStream(uri)) {
         Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
         return copy.getAbsolutePath();
      } catch (IOException e) {
         CCLogger.error(TAG, "getPathForGalleryImage", "Unable to copy " + uri, e);
         return null;
      }
   }
}
