/*
 * Robolectric tests for the shared CrashReporter singleton. Saving writes crash_report.txt under
 * the app files dir, with a header and the exception trace. Sending starts a chooser that wraps a
 * send intent carrying recipient, subject, text and the file's content URI. Preferences committed
 * before a call change the header's event line or the recipient.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.pelnenix.bearing.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

   private final Application app = RuntimeEnvironment.getApplication();
   private final CrashReporter reporter = CrashReporter.getInstance();

   @Before
   public void setUp() throws ReflectiveOperationException {
      // FileProvider caches parsed paths statically, but each test gets a new data dir, so a stale
      // cache would yield a wrong attachment URI.
      FileProviderCache.clear();
   }

   /**
    * Reads the whole saved report; it throws IOException if no report was saved in this test.
    */
   private String report() throws IOException {
      return new String(Files.readAllBytes(new File(app.getFilesDir(), "crash_report.txt").toPath()));
   }

   /**
    * Asserts the started activity is a chooser with FLAG_ACTIVITY_NEW_TASK and returns the wrapped
    * mail intent.
    */
   private Intent sentMail() {
      reporter.sendCrashReportViaEmail();
      Intent chooser = shadowOf(app).getNextStartedActivity();
      assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
      assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
      return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
   }

   @Test
   public void savedReportHoldsHeaderEventAndTraceAndReplacesTheLastOne() throws IOException {
      assertFalse(reporter.crashReportExists());
      reporter.saveCrashReportToFile(new IllegalStateException("first"));
      assertTrue(report().contains("CC App Oid: bearing-app\nCC Build Environment: development\nCC Build Sha: 1.0\nCC Release Version: 1.0\n"));
      // With no selected_event_oid preference, the header stops after the release version line.
      assertFalse(report().contains("CC Event Oid"));

      // commit() writes synchronously, so the next save already reads event-7.
      PreferenceManager.getDefaultSharedPreferences(app).edit().putString("selected_event_oid", "event-7").commit();
      reporter.saveCrashReportToFile(new IllegalArgumentException("second"));

      assertTrue(reporter.crashReportExists());
      assertTrue(report().contains("CC Release Version: 1.0\nCC Event Oid: event-7\n"));
      assertTrue(report().contains("IllegalArgumentException: second"));
      // The second save replaces the file rather than appending, so the first exception's message
      // is gone.
      assertFalse(report().contains("first"));
   }

   @Test
   public void sendStartsChooserOverMailWithTheReportAttached() {
      reporter.saveCrashReportToFile(new IllegalStateException("crash"));

      Intent mail = sentMail();

      assertEquals(Intent.ACTION_SEND, mail.getAction());
      assertArrayEquals(new String[]{"crash-reports@support.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
      assertEquals("Bearing crash report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
      assertEquals("The crash report of Bearing is attached.", mail.getStringExtra(Intent.EXTRA_TEXT));
      Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
      assertEquals("content://com.pelnenix.appULbJOm5wi0.file.provider/files/crash_report.txt", attachment.toString());
   }

   @Test
   public void adminGetsTheReportAtTheirDisplayEmail() {
      PreferenceManager.getDefaultSharedPreferences(app).edit()
         .putBoolean("user_admin_at_app_level", true).putString("user_display_email", "admin@example.com").commit();

      // The admin flag together with a display email sends the report to that address instead of
      // the default one.
      assertArrayEquals(new String[]{"admin@example.com"}, sentMail().getStringArrayExtra(Intent.EXTRA_EMAIL));
   }

   @Test
   public void noAppToTakeTheMailShowsToast() {
      // With checkActivities(true), starting an activity that nothing resolves fails, which drives
      // the reporter into its toast branch.
      shadowOf(app).checkActivities(true);

      reporter.sendCrashReportViaEmail();

      assertEquals(app.getString(R.string.no_email_app_toast), ShadowToast.getTextOfLatestToast());
   }
}
