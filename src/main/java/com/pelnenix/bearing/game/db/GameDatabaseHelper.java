/*
 * Opens the game database through one SQLiteOpenHelper, which makes its seven tables with the same
 * three columns when game.db is first created. Callers get the writable database wrapped in an
 * SQLiteDatabaseHolder.
 */
package com.pelnenix.bearing.game.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Opens game.db, whose tables are named as GameContentProvider's paths.
 */
public class GameDatabaseHelper {

   private static final String[] TABLES = {
      "achievements", "categories", "game_info", "rule_actions", "player_progress", "player", "player_actions"
   };

   private final SQLiteOpenHelper helper;

   public GameDatabaseHelper(Context context) {
      helper = new SQLiteOpenHelper(context, "game.db", null, 1) {
         @Override
         public void onCreate(SQLiteDatabase db) {
            for (String table : TABLES) {
               // _id is the INTEGER PRIMARY KEY, so a second row with a taken _id fails with a
               // constraint error, while oid may repeat.
               db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, oid TEXT, data TEXT)");
            }
         }

         @Override
         public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         }
      };
   }

   public SQLiteDatabaseHolder getWritableDatabase() {
      // Makes a new holder on each call, around the database that the helper keeps open after its
      // first opening.
      return new SQLiteDatabaseHolder(helper.getWritableDatabase());
   }
}
