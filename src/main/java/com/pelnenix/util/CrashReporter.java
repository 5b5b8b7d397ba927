/*
 * Writes the last crash to one text file in the app's files directory and later offers it by
 * email. saveCrashReportToFile replaces any earlier report with a header of app and build details,
 * the selected event id when there is one, and the stack trace. crashReportExists checks for that
 * file, and sendCrashReportViaEmail attaches it through a FileProvider URI to a share chooser. The
 * shared instance is created lazily and holds no fields, since every method rebuilds the file
 * location from the application context.
 */
package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class CrashReporter {

   private static CrashReporter instance;

   /**
    * Created on the first call without synchronization; the class has no instance fields, so any
    * instance behaves the same.
    */
   public static CrashReporter getInstance() {
      if (instance == null) {
         instance = new CrashReporter();
      }

      return instance;
   }

   /**
    * Any existing report is deleted first, so only the latest crash is kept. An IOException is
    * swallowed, so a failed save reports nothing to the caller.
    */
   public void saveCrashReportToFile(Throwable ex) {
      // Crash date is written in UTC
      SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
      ft.setTimeZone(TimeZone.getTimeZone("UTC"));

      String crashDateStr = "CC App Crash Date: " + ft.format(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime());
      String ccAppOidStr = "CC App Oid: " + ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
      String ccEnvironmentStr = "CC Build Environment: " + ApplicationDelegate.getContext().getString(R.string.cc_environment);
      String ccBuildShaStr = "CC Build Sha: " + ErrorTracker.loadBuildVersionFromBundle(ApplicationDelegate.getContext());
      String ccReleaseVersionStr = "CC Release Version: " + ApplicationDelegate.getContext().getString(R.string.cc_release_version);
      String ccEventOidStr = "CC Event Oid: " + Event.getSelectedEventOid();

      File f = getCrashFile();

      if (f.exists()) {
         f.delete();
      }

      if (f.getParentFile() != null) {
         if (!f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
         }
      }

      try {
         f.createNewFile();
         // Extracting the stack trace and storing it in a file
         PrintWriter writer = new PrintWriter(f);
         writer.println(crashDateStr);
         writer.println(ccAppOidStr);
         writer.println(ccEnvironmentStr);
         writer.println(ccBuildShaStr);
         writer.println(ccReleaseVersionStr);

         // The event line is written only when the selected event id is non-empty, even though the
         // string is always built above.
         if (!TextUtils.isEmpty(Event.getSelectedEventOid())) {
            writer.println(ccEventOidStr);
         }

         writer.println("\n\n");
         ex.printStackTrace(writer);

         writer.close();
      } catch (IOException ignored) {
      }
   }

   public boolean crashReportExists() {
      File crashFile = getCrashFile();
      return crashFile.exists();
   }

   @NonNull
   private File getCrashFile() {
      return new File(ApplicationDelegate.getContext().getFilesDir(), "crash_report.txt");
   }

   /**
    * FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the attached FileProvider URI.
    * When no report file exists the email is still offered without an attachment. If no app can
    * handle the chooser, a toast is shown instead.
    */
   public void sendCrashReportViaEmail() {
      Context context = ApplicationDelegate.getContext();

      Intent emailIntent = new Intent(Intent.ACTION_SEND);
      emailIntent.setType("text/plain");
      emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getEmailRecipient()});
      emailIntent.putExtra(Intent.EXTRA_SUBJECT, getCrashReportEmailSubject());
      emailIntent.putExtra(Intent.EXTRA_TEXT, getCrashReportEmailBody());
      emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

      final File crashFile = getCrashFile();
      if (crashFile.exists()) {
         emailIntent.putExtra(Intent.EXTRA_STREAM,
            FileProvider.getUriForFile(context, "com.pelnenix.appULbJOm5wi0.file.provider", crashFile));
      }

      try {
         // The application context starts no activity without a new task.
         context.startActivity(
            Intent.createChooser(emailIntent, context.getString(R.string.universal_action_chooser))
               .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      } catch (ActivityNotFoundException e) {
         Toast.makeText(context, R.string.no_email_app_toast, Toast.LENGTH_SHORT).show();
      }
   }

   /**
    * Users who are admins at app level get the report at their own display email; everyone else
    * gets the fixed support recipient.
    */
   protected String getEmailRecipient() {
      String recipient = "crash-reports@support.example";
      if (User.getInstance().isAdminAtAppLevel()) {
         recipient = User.getInstance().getDisplayEmail();
      }

      return recipient;
   }

   /**
    * Subject and body are both format strings filled with the app's display name.
    */
   protected String getCrashReportEmailSubject() {
      String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
      return ApplicationDelegate.getContext().getString(R.string.crash_report_email_subject, appName);
   }

   protected String getCrashReportEmailBody() {
      String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
      return ApplicationDelegate.getContext().getString(R.string.crash_report_email_body, appName);
   }

}
