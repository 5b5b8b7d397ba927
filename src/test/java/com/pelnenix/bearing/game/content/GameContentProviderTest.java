/*
 * Exercises GameContentProvider through the app's ContentResolver under Robolectric. It covers row
 * writes and reads on the player table with their change notifications, all-or-nothing bulk
 * inserts, URI matching and types, and the package check. Rows carry _id, oid and data, the
 * columns GameDatabaseHelper creates for each table.
 */
package com.pelnenix.bearing.game.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameContentProviderTest {

   private final Application app = RuntimeEnvironment.getApplication();
   private final ContentResolver resolver = app.getContentResolver();
   /**
    * The list URI of the player table, used for every call and for the observer.
    */
   private final Uri players = GameContentProvider.getUri("player");

   /**
    * data is derived from oid, e.g. oid a gives data of a.
    */
   private static ContentValues row(long id, String oid) {
      ContentValues values = new ContentValues();
      values.put("_id", id);
      values.put("oid", oid);
      values.put("data", "data of " + oid);
      return values;
   }

   private String dataOf(Uri uri, String oid) {
      try (Cursor cursor = resolver.query(uri, new String[]{"data"}, "oid = ?", new String[]{oid}, null)) {
         // Null when no row has that oid, which is how the deletes are checked.
         return cursor.moveToFirst() ? cursor.getString(0) : null;
      }
   }

   @Test
   public void insertQueryUpdateDeleteNotifyTheListUri() {
      List<Uri> changes = new ArrayList<>();
      // false for notifyForDescendants, so a change notified on a row's own URI would not be
      // counted here.
      resolver.registerContentObserver(players, false, new ContentObserver(null) {
         @Override
         public void onChange(boolean selfChange, Uri uri) {
            changes.add(uri);
         }
      });

      // insert answers with the list URI plus the new _id, e.g. the player URI with /1 appended.
      assertEquals(ContentUris.withAppendedId(players, 1), resolver.insert(players, row(1, "a")));
      resolver.insert(players, row(2, "b"));
      try (Cursor cursor = resolver.query(players, null, null, null, "_id")) {
         assertEquals(2, cursor.getCount());
      }

      ContentValues update = new ContentValues();
      update.put("data", "new");
      assertEquals(1, resolver.update(players, update, "oid = ?", new String[]{"a"}));
      assertEquals("new", dataOf(players, "a"));

      // Both rows match the null selection, so 2 come back; the four notifications are two
      // inserts, one update and one delete.
      assertEquals(2, resolver.delete(players, null, null));
      assertNull(dataOf(players, "b"));
      assertEquals(4, changes.size());
   }

   @Test
   public void bulkInsertCommitsEveryRowOrNone() {
      Uri achievements = GameContentProvider.getUri("achievements");
      assertEquals(2, resolver.bulkInsert(achievements, new ContentValues[]{row(1, "a"), row(2, "b")}));

      try {
         // Row 3 is new, but row 1 repeats a taken _id; the exception must leave row 3 uncommitted
         // too, so the count stays 2.
         resolver.bulkInsert(achievements, new ContentValues[]{row(3, "c"), row(1, "duplicate")});
         fail("a row with a taken _id must fail the batch");
      } catch (SQLiteConstraintException expected) {
      }
      try (Cursor cursor = resolver.query(achievements, null, null, null, null)) {
         assertEquals(2, cursor.getCount());
      }
   }

   @Test
   public void unknownUriRefusedAndOnlyUpdateUrisTyped() {
      Uri unknown = Uri.parse("content://com.pelnenix.appULbJOm5wi0.game.provider/game/unknown/");
      // A path the provider does not know fails with IllegalArgumentException instead of returning
      // an empty cursor.
      assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));

      assertEquals("playerProgressUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player_progress")));
      assertEquals("playerUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player")));
      // The plain list URI has no type.
      assertNull(resolver.getType(players));
   }

   @Test
   public void packageCheckAllowsOnlyTheAppItself() {
      GameContentProvider provider = (GameContentProvider) resolver
         .acquireContentProviderClient(players).getLocalContentProvider();

      assertTrue(provider.verifyPackageIsAllowed(app.getPackageName(), "Test", "query"));
      // null stands for a caller inside the app's own process and passes; only a foreign package
      // is refused.
      assertTrue(provider.verifyPackageIsAllowed(null, "Test", "query"));
      assertFalse(provider.verifyPackageIsAllowed("com.example.other", "Test", "query"));
   }
}
