/*
 * Keeps rows per event in a separate SQLite file and serves them through the ContentProvider
 * calls. Each call first resolves the URI's second path segment to that event's database through
 * getDatabase. When a third segment is present, getSelection and getSelectionArgs narrow the
 * caller's where clause to that one row. Subclasses supply the table and the oid column. Insert,
 * update and delete notify observers of the URI they were called with, and query registers its
 * cursor on that URI.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves one table per event: content://authority/path/eventOid lists the event's rows, and one
 * more segment names a row by its oid. Each event's rows live in a database file of its own.
 */
public abstract class EventBasedContentProvider extends ContentProvider {

   /**
    * Open helpers by event oid, kept for the provider's lifetime so each event's file is opened
    * once; getDatabase's lock guards every access.
    */
   private final Map<String, SQLiteOpenHelper> helpers = new HashMap<>();

   public abstract String getOidColumn();

   public abstract String getTableName();

   public static Uri.Builder getUri(String authority, String eventOid, String path) {
      return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
         .appendPath(path).appendPath(eventOid);
   }

   @Override
   public boolean onCreate() {
      return true;
   }

   /**
    * Opens, and on first use makes, the database of the event that the URI names.
    */
   private synchronized SQLiteDatabase getDatabase(Uri uri) {
      List<String> segments = uri.getPathSegments();
      // A URI with only the path names no event and no database to open, so the call fails before
      // any file is touched.
      if (segments.size() < 2) {
         throw new IllegalArgumentException("No event in URI: " + uri);
      }
      String eventOid = segments.get(1);
      SQLiteOpenHelper helper = helpers.get(eventOid);
      if (helper == null) {
         // The file name joins table name and event oid, e.g. table t and event e1 open t_e1.db;
         // the table itself is made only when that file is new.
         helper = new SQLiteOpenHelper(getContext(), getTableName() + "_" + eventOid + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
               db.execSQL("CREATE TABLE " + getTableName() + " (" + getOidColumn() + " TEXT PRIMARY KEY, data TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
         };
         helpers.put(eventOid, helper);
      }
      return helper.getWritableDatabase();
   }

   /**
    * The row's oid, when the URI names one.
    */
   private static String getOid(Uri uri) {
      List<String> segments = uri.getPathSegments();
      // Segment 2, when present, is the row's oid; e.g. /p/e1/r1 gives r1 and /p/e1 gives null.
      return segments.size() > 2 ? segments.get(2) : null;
   }

   private String getSelection(Uri uri, String selection) {
      // concatenateWhere wraps both parts in parentheses and joins them with AND, e.g. a = ?
      // becomes (a = ?) AND (oid = ?) when the oid column is oid; a null selection leaves just the
      // oid test.
      return getOid(uri) == null ? selection : DatabaseUtils.concatenateWhere(selection, getOidColumn() + " = ?");
   }

   private static String[] getSelectionArgs(Uri uri, String[] selectionArgs) {
      String oid = getOid(uri);
      // The oid goes after the caller's arguments, matching the placeholder that getSelection adds
      // at the end.
      return oid == null ? selectionArgs : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{oid});
   }

   private void notifyChange(Uri uri) {
      getContext().getContentResolver().notifyChange(uri, null);
   }

   @Override
   public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      Cursor cursor = getDatabase(uri).query(getTableName(), projection, getSelection(uri, selection),
         getSelectionArgs(uri, selectionArgs), null, null, sortOrder);
      // Observers of this URI are told when insert, update or delete notify it.
      cursor.setNotificationUri(getContext().getContentResolver(), uri);
      return cursor;
   }

   @Override
   public String getType(@NonNull Uri uri) {
      return null;
   }

   @Override
   public Uri insert(@NonNull Uri uri, ContentValues values) {
      // SQLiteDatabase.insert returns -1 on failure, such as a repeated oid, so the caller gets
      // null and no change is notified.
      if (getDatabase(uri).insert(getTableName(), null, values) < 0) {
         return null;
      }
      notifyChange(uri);
      List<String> segments = uri.getPathSegments();
      // The new row's URI is rebuilt from the call's path and event plus the inserted oid value,
      // e.g. /p/e1 with oid r1 gives /p/e1/r1.
      return getUri(uri.getAuthority(), segments.get(1), segments.get(0))
         .appendPath(values.getAsString(getOidColumn())).build();
   }

   @Override
   public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      int rowCount = getDatabase(uri).update(getTableName(), values, getSelection(uri, selection),
         getSelectionArgs(uri, selectionArgs));
      // Only a call that changed rows notifies, so a selection that matches nothing wakes no
      // observer.
      if (rowCount > 0) {
         notifyChange(uri);
      }
      return rowCount;
   }

   @Override
   public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
      int rowCount = getDatabase(uri).delete(getTableName(), getSelection(uri, selection),
         getSelectionArgs(uri, selectionArgs));
      if (rowCount > 0) {
         notifyChange(uri);
      }
      return rowCount;
   }
}
