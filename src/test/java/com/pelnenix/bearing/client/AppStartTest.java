/*
 * Checks under Robolectric that the manifest's Application is ApplicationDelegate and that the
 * launcher intent opens MainActivity with its photo button. It also checks that the default
 * uncaught-exception handler set in ApplicationDelegate.onCreate leaves a crash report file.
 */
package com.pelnenix.bearing.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.pelnenix.bearing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts the app as its launcher would: the manifest's Application, then its launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

   private final Application app = RuntimeEnvironment.getApplication();

   @Test
   public void launcherStartsMainActivityUnderApplicationDelegate() {
      assertTrue(app instanceof ApplicationDelegate);
      // Holds because getContext returns the application context, which for an Application is
      // itself.
      assertEquals(app, ApplicationDelegate.getContext());

      Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
      assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
      // setup runs the activity through create, start and resume, so its layout is inflated.
      MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
      assertNotNull(activity.findViewById(R.id.choose_photo));
   }

   @Test
   public void uncaughtExceptionOnTheMainThreadLeavesACrashReport() throws Exception {
      // Calls the handler directly rather than throwing, so the test thread survives; the report
      // must carry the exception's class and message.
      Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

      File report = new File(app.getFilesDir(), "crash_report.txt");
      assertTrue(new String(Files.readAllBytes(report.toPath())).contains("IllegalStateException: boom"));
   }
}
