/*
 * Drives CameraHandler through MainActivity under Robolectric: the granted button click, a refused
 * permission request, a gallery pick and the file-chooser path. setUp registers a camera activity
 * so that an image-capture intent resolves, then builds a new activity. Each test plays the other
 * app's part itself, by writing the JPEG or by delivering the result.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class CameraHandlerTest {

   /**
    * Both permissions the photo button asks for, in the order the denial toast lists them.
    */
   private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};

   private final Application app = RuntimeEnvironment.getApplication();
   private MainActivity activity;

   @Before
   public void setUp() throws ReflectiveOperationException {
      FileProviderCache.clear();
      ResolveInfo camera = new ResolveInfo();
      camera.activityInfo = new ActivityInfo();
      camera.activityInfo.packageName = "com.example.camera";
      camera.activityInfo.name = "com.example.camera.Capture";
      // Without this resolve info the package manager would find no activity for
      // ACTION_IMAGE_CAPTURE.
      shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
      activity = Robolectric.buildActivity(MainActivity.class).setup().get();
   }

   private static void writeJpeg(File file, int width, int height) throws IOException {
      try (OutputStream out = new FileOutputStream(file)) {
         // A blank ARGB bitmap compressed at quality 90 gives a real JPEG of the given size
         // without any test assets.
         Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
      }
   }

   @Test
   public void grantedButtonStartsChooserAndShowsTheCapturedPhoto() throws IOException {
      // Granting first lets the click go straight to the chooser instead of to a permission
      // request.
      shadowOf(app).grantPermissions(PERMISSIONS);
      activity.findViewById(R.id.choose_photo).performClick();

      ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
      // 100 is the request code MainActivity passes to startActivityForResult.
      assertEquals(100, started.requestCode);
      assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
      // The capture intent rides as the chooser's first initial intent, so the chooser offers the
      // camera beside its main target.
      Intent capture = (Intent) started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
      assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
      Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
      // The output is a content URI of the app's image provider, not a file URI, so the camera app
      // writes through the provider.
      assertEquals("com.pelnenix.appULbJOm5wi0.image.provider", output.getAuthority());

      // The camera app writes its photo to the file behind the content URI.
      writeJpeg(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()), 320, 240);
      // RESULT_OK with null data, as a camera that wrote to EXTRA_OUTPUT may return; the photo
      // must still come from the prepared file.
      shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);

      Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.photo)).getDrawable()).getBitmap();
      // A 320-pixel width shows the photo came through at its own size.
      assertEquals(320, shown.getWidth());
   }

   @Test
   public void refusedPermissionsStartNothingAndToast() {
      activity.findViewById(R.id.choose_photo).performClick();
      // 34 is the request code of the button's permission request; Robolectric records the request
      // as a started activity with ACTION_REQUEST_PERMISSIONS.
      assertEquals(34, shadowOf(activity).getLastRequestedPermission().requestCode);
      assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

      // Forwarded by hand as Android would; one denied result makes the whole request denied.
      activity.onRequestPermissionsResult(34, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});

      assertNull(shadowOf(activity).getNextStartedActivity());
      // The toast text joins the requested permissions with a comma and a space, as
      // PermissionDelegate's default does.
      assertEquals(app.getString(R.string.permission_denied_toast, String.join(", ", PERMISSIONS)), ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void galleryPickComesBackAsReadablePath() throws IOException {
      File picked = new File(app.getFilesDir(), "picked.jpg");
      writeJpeg(picked, 64, 48);

      // The picked file is offered as a file URI through the intent's data.
      Uri image = CameraHandler.getImage(app, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

      // The result is a copy under the cache dir, not the picked file.
      assertTrue(image.getPath().startsWith(app.getCacheDir().getPath()));
      // The copy decodes to the original 64-pixel width.
      assertEquals(64, BitmapFactory.decodeFile(image.getPath()).getWidth());
   }

   @Test
   public void fileChooserGetsTheUprightPhotoOrNullOnCancel() throws IOException {
      File photo = CameraHandler.createImageFile();
      writeJpeg(photo, 400, 300);
      ExifInterface exif = new ExifInterface(photo.getPath());
      // The photo starts 400 wide and 300 high, with EXIF saying it must be turned 90 degrees.
      exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
      exif.saveAttributes();

      Uri[][] answer = new Uri[1][];
      // With null data the answer is expected to be the photo file just created, and the call
      // reports the result as handled.
      assertTrue(CameraHandler.handleFileChooserActivityResult(activity, 100, Activity.RESULT_OK, null, value -> answer[0] = value));
      assertArrayEquals(new Uri[]{Uri.fromFile(photo)}, answer[0]);
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(photo.getPath(), bounds);
      // Turning by 90 degrees swaps the sides, so the rewritten file is 300 wide and 400 high, and
      // its EXIF is reset to normal so that viewers do not turn it again.
      assertEquals(300, bounds.outWidth);
      assertEquals(400, bounds.outHeight);
      assertEquals(ExifInterface.ORIENTATION_NORMAL, new ExifInterface(photo.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));

      // A cancel still counts as handled but answers null, which clears answer[0].
      assertTrue(CameraHandler.handleFileChooserActivityResult(activity, 100, Activity.RESULT_CANCELED, null, value -> answer[0] = value));
      assertNull(answer[0]);
   }
}
