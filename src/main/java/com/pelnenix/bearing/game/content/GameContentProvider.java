/*
 * Exposes the game database's tables through content URIs under one authority, mapping each URI to
 * a table name and running query, insert, update, delete and bulk insert against the helper's
 * writable database. A static matcher registers a collection path and an item path ending in a
 * numeric id for each table, plus an update path for the player and player progress tables.
 * getTableName collapses all of these to the same table name, so the selection arguments decide
 * which rows are touched, not the id segment. Each data operation first asks the parent class
 * whether the calling package may proceed, and writes that succeed notify observers of the URI
 * passed in. The helper lives in a static field set in onCreate, so every operation depends on
 * onCreate having run first.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.contentproviderutil.SecureContentProvider;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ConcurrentModificationException;

@Instrumented
public class GameContentProvider extends SecureContentProvider {

   private static final String TAG = GameContentProvider.class.getSimpleName();

   /**
    * Filled once in the static block. match returns NO_MATCH (-1) for any URI that was not
    * registered, and getTableName turns that into an exception.
    */
   private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

   /**
    * The same authority registers the patterns and builds URIs in getUri and getUpdateUri, so both
    * must stay identical for built URIs to match.
    */
   private static final String AUTHORITY_GAME = "com.pelnenix.appULbJOm5wi0.game.provider";

   // Content Provider related
   private static final int TYPE_ACHIEVEMENTS = 100;
   private static final int TYPE_CATEGORIES = 101;
   private static final int TYPE_GAME_INFO = 102;
   private static final int TYPE_RULES = 103;
   private static final int TYPE_PLAYER_PROGRESS = 104;
   private static final int TYPE_PLAYER = 105;
   private static final int TYPE_PLAYER_ACTIONS = 106;

   /**
    * Item codes are the collection codes plus 100 (100 becomes 200, and so on). They match a
    * trailing numeric segment, but getTableName treats them exactly like the collection codes.
    */
   private static final int ONE_TYPE_ACHIEVEMENTS = 200;
   private static final int ONE_TYPE_CATEGORIES = 201;
   private static final int ONE_TYPE_GAME_INFO = 202;
   private static final int ONE_TYPE_RULES = 203;
   private static final int ONE_TYPE_PLAYER_PROGRESS = 204;
   private static final int ONE_TYPE_PLAYER = 205;
   private static final int ONE_TYPE_PLAYER_ACTIONS = 206;

   /**
    * Update codes exist only for player progress (304) and player (305), whose paths sit under
    * game/update/ instead of game/<table>/. getType returns a type only for these two.
    */
   private static final int UPDATE_TYPE_PLAYER_PROGRESS = 304;
   private static final int UPDATE_TYPE_PLAYER = 305;



   /**
    * Path names double as table names: getTableName returns these strings directly, so renaming
    * one changes which table is read and written.
    */
   @SuppressWarnings("SpellCheckingInspection")
   private static final String ACHIEVEMENTS_PATH = "achievements";
   private static final String CATEGORIES_PATH = "categories";
   private static final String GAME_INFO_PATH = "game_info";
   private static final String RULES_PATH = "rule_actions";
   private static final String PLAYER_PROGRESS_PATH = "player_progress";
   private static final String PLAYER_PATH = "player";
   private static final String PLAYER_ACTIONS_PATH = "player_actions";

   /**
    * Static helper created in onCreate and shared by every provider instance; each operation calls
    * getWritableDatabase on it.
    */
   private static GameDatabaseHelper database;

   static {

      uriMatcher.addURI(AUTHORITY_GAME, getBasePath(ACHIEVEMENTS_PATH), TYPE_ACHIEVEMENTS);
      uriMatcher.addURI(AUTHORITY_GAME, getItemBasePath(ACHIEVEMENTS_PATH), ONE_TYPE_ACHIEVEMENTS);

      uriMatcher.addURI(AUTHORITY_GAME, getBasePath(CATEGORIES_PATH), TYPE_CATEGORIES);
      uriMatcher.addURI(AUTHORITY_GAME, getItemBasePath(CATEGORIES_PATH), ONE_TYPE_CATEGORIES);

      uriMatcher.addURI(AUTHORITY_GAME, getBasePath(GAME_INFO_PATH), TYPE_GAME_INFO);
      uriMatcher.addURI(AUTHORITY_GAME, getItemBasePath(GAME_INFO_PATH), ONE_TYPE_GAME_INFO);

      uriMatcher.addURI(AUTHORITY_GAME, getBasePath(RULES_PATH), TYPE_RULES);
      uriMatcher.addURI(AUTHORITY_GAME, getItemBasePath(RULES_PATH), ONE_TYPE_RULES);

      uriMatcher.addURI(AUTHORITY_GAME, getBasePath(PLAYER_PROGRESS_PATH), TYPE_PLAYER_PROGRESS);
      uriMatcher.addURI(AUTHORITY_GAME, getItemBasePath(PLAYER_PROGRESS_PATH), ONE_TYPE_PLAYER_PROGRESS);
      uriMatcher.addURI(AUTHORITY_GAME, getUpdateBasePath(PLAYER_PROGRESS_PATH), UPDATE_TYPE_PLAYER_PROGRESS);

      uriMatcher.addURI(AUTHORITY_GAME, getBasePath(PLAYER_PATH), TYPE_PLAYER);
      uriMatcher.addURI(AUTHORITY_GAME, getItemBasePath(PLAYER_PATH), ONE_TYPE_PLAYER);
      uriMatcher.addURI(AUTHORITY_GAME, getUpdateBasePath(PLAYER_PATH), UPDATE_TYPE_PLAYER);

      uriMatcher.addURI(AUTHORITY_GAME, getBasePath(PLAYER_ACTIONS_PATH), TYPE_PLAYER_ACTIONS);
      uriMatcher.addURI(AUTHORITY_GAME, getItemBasePath(PLAYER_ACTIONS_PATH), ONE_TYPE_PLAYER_ACTIONS);
   }

   /**
    * For "player" this yields "game/player/". getUri builds full URIs from the same string, so
    * registered patterns and built URIs stay in step.
    */
   private static String getBasePath(String path) {
      return "game/" + path + "/";
   }

   /**
    * The "#" wildcard matches a numeric segment, e.g. game/player/42 matches ONE_TYPE_PLAYER.
    */
   private static String getItemBasePath(String path) {
      return getBasePath(path) + "#";
   }

   /**
    * For "player" this yields "game/update/player/", a separate pattern that getTableName still
    * resolves to the player table.
    */
   private static String getUpdateBasePath(String path) {
      return "game/update/" + path + "/";
   }

   @NonNull
   public static Uri getUri(String path) {
      return Uri.parse(ContentResolver.SCHEME_CONTENT +
         "://" + AUTHORITY_GAME + "/" + getBasePath(path));
   }

   @NonNull
   public static Uri getUpdateUri(String path) {
      return Uri.parse(ContentResolver.SCHEME_CONTENT +
         "://" + AUTHORITY_GAME + "/" + getUpdateBasePath(path));
   }

   /**
    * Constructs the helper and stores it in the static field that every operation reads.
    */
   @Override
   public boolean onCreate() {
      database = new GameDatabaseHelper(getContext());
      return false;
   }

   /**
    * Returns null when the caller's package is refused, and an unmatched URI throws
    * IllegalArgumentException from getTableName. The id segment of an item URI is never applied,
    * so rows are filtered only by selection.
    */
   @Override
   public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      if (!verifyPackageIsAllowed(getCallingPackage(), TAG, "query")) {
         return null;
      }
      String tableName = getTableName(uri);

      SQLiteDatabaseHolder db = database.getWritableDatabase();
      Cursor cursor;
      // When the holder is in fact a SQLiteDatabase, the call goes through the instrumentation
      // wrapper; otherwise the holder's own method runs. Every operation in this class repeats the
      // same split.
      if (!((Object) db instanceof SQLiteDatabase)) {
         cursor = db.query(tableName, projection,
         selection, selectionArgs, null, null, sortOrder);
      } else {
         cursor = SQLiteInstrumentation.query((SQLiteDatabase) (Object) db, tableName, projection,
            selection, selectionArgs, null, null, sortOrder);
      }

      // Registering the request URI on the cursor ties it to the notifyChange calls that writes
      // make for that URI.
      if (cursor != null) {
         ContentResolver res = getContentResolver();
         if (res != null) {
            cursor.setNotificationUri(res, uri);
         }
      }
      return cursor;
   }

   /**
    * Only the two update URIs get a type string. Every other URI, matched or not, yields null.
    */
   @Override
   public String getType(@NonNull Uri uri) {
      switch (uriMatcher.match(uri)) {
         case UPDATE_TYPE_PLAYER_PROGRESS:
            return "playerProgressUpdateType";
         case UPDATE_TYPE_PLAYER:
            return "playerUpdateType";
         default:
            return null;
      }
   }

   @Override
   public Uri insert(@NonNull Uri uri, ContentValues values) {
      if (!verifyPackageIsAllowed(getCallingPackage(), TAG, "insert")) {
         return null;
      }
      String tableName = getTableName(uri);
      SQLiteDatabaseHolder db = database.getWritableDatabase();
      long id;
      if (!((Object) db instanceof SQLiteDatabase)) {
         id = db.insert(tableName, null, values);
      } else {
         id = SQLiteInstrumentation.insert((SQLiteDatabase) (Object) db, tableName, null, values);
      }
      Uri newUri = Uri.EMPTY;
      if (id >= 0) {
         newUri = ContentUris.withAppendedId(getUri(tableName), id);
         notifyChange(uri);
      }
      return newUri;
   }

   /**
    * Refused callers get 0. Observers are told only when at least one row was removed.
    */
   @Override
   public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
      if (!verifyPackageIsAllowed(getCallingPackage(), TAG, "delete")) {
         return 0;
      }
      String tableName = getTableName(uri);

      SQLiteDatabaseHolder db = database.getWritableDatabase();
      int rowCount = 0;
      // Any failure is logged and then reaches the caller, as it does for update, with no notification.
      try {
         if (!((Object) db instanceof SQLiteDatabase)) {
            rowCount = db.delete(tableName, selection, selectionArgs);
         } else {
            rowCount = SQLiteInstrumentation.delete((SQLiteDatabase) (Object) db, tableName, selection, selectionArgs);
         }
      } catch (Exception e) {
         CCLogger.error(TAG, e.getMessage());
         throw e;
      }

      if (rowCount > 0) {
         notifyChange(uri);
      }
      return rowCount;
   }

   /**
    * Update, item and collection URIs all resolve to the same table, so rows are chosen solely by
    * selection. Database errors propagate to the caller without being logged here.
    */
   @Override
   public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      if (!verifyPackageIsAllowed(getCallingPackage(), TAG, "update")) {
         return 0;
      }
      String tableName = getTableName(uri);

      SQLiteDatabaseHolder db = database.getWritableDatabase();
      int rowCount;
      if (!((Object) db instanceof SQLiteDatabase)) {
         rowCount = db.update(tableName, values, selection, selectionArgs);
      } else {
         rowCount = SQLiteInstrumentation.update((SQLiteDatabase) (Object) db, tableName, values, selection, selectionArgs);
      }

      if (rowCount > 0) {
         notifyChange(uri);
      }

      return rowCount;
   }

   /**
    * Refused callers get 0, and the permission check reports the operation as "insert". All rows
    * go into one transaction. An exception from insertOrThrow skips setTransactionSuccessful, so
    * endTransaction in the finally block closes the transaction unmarked, and the exception
    * reaches the caller.
    */
   @Override
   public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
      if (!verifyPackageIsAllowed(getCallingPackage(), TAG, "insert")) {
         return 0;
      }
      int rowCount = 0;

      String tableName = getTableName(uri);
      SQLiteDatabaseHolder db = database.getWritableDatabase();
      long id = 0;
      db.beginTransaction();
      try {
         for (ContentValues cv : values) {

            if (!((Object) db instanceof SQLiteDatabase)) {
               id = db.insertOrThrow(tableName, null, cv);
            }
            else {
               id = SQLiteInstrumentation.insertOrThrow((SQLiteDatabase) (Object) db, tableName, null, cv);
            }

            // A negative id stops the loop; rows already inserted stay in the count and in the
            // transaction.
            if (id < 0) {
               break;
            }
            rowCount++;
         }
         // The batch is committed and observers are notified once for the whole batch, not once
         // per row.
         if (rowCount >= 0) {
            db.setTransactionSuccessful();
            notifyChange(uri);
         }

      } finally {
         db.endTransaction();
      }
      return rowCount;
   }

   private String getTableName(Uri uri) {
      int uriType = uriMatcher.match(uri);
      switch (uriType) {
         case UPDATE_TYPE_PLAYER_PROGRESS:
         case TYPE_PLAYER_PROGRESS:
         case ONE_TYPE_PLAYER_PROGRESS:
            return PLAYER_PROGRESS_PATH;
         case UPDATE_TYPE_PLAYER:
         case TYPE_PLAYER:
         case ONE_TYPE_PLAYER:
            return PLAYER_PATH;
         case TYPE_CATEGORIES:
         case ONE_TYPE_CATEGORIES:
            return CATEGORIES_PATH;
         case TYPE_GAME_INFO:
         case ONE_TYPE_GAME_INFO:
            return GAME_INFO_PATH;
         case TYPE_ACHIEVEMENTS:
         case ONE_TYPE_ACHIEVEMENTS:
            return ACHIEVEMENTS_PATH;
         case TYPE_RULES:
         case ONE_TYPE_RULES:
            return RULES_PATH;
         case TYPE_PLAYER_ACTIONS:
         case ONE_TYPE_PLAYER_ACTIONS:
            return PLAYER_ACTIONS_PATH;

         default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
      }
   }

   /**
    * Returns null while the provider has no context; query and notifyChange then skip
    * notification.
    */
   @Nullable
   private ContentResolver getContentResolver() {
      if (getContext() == null) {
         return null;
      }
      return getContext().getContentResolver();
   }

   /**
    * A null observer means every registered observer is told. A ConcurrentModificationException
    * from the resolver is swallowed, so a completed write still returns its result.
    */
   private void notifyChange(@NonNull Uri uri) {
      ContentResolver resolver = getContentResolver();
      if (resolver != null) {
         try {
            resolver.notifyChange(uri, null);
         } catch (ConcurrentModificationException ignore) {
         }
      }
   }

   /**
    * Delegates unchanged to the parent; each data operation passes the calling package, TAG and
    * its operation name.
    */
   @Override
   public boolean verifyPackageIsAllowed(String pkg, String problemClass, String operation) {
      return super.verifyPackageIsAllowed(pkg, problemClass, operation);
   }
}
