/*
 * Checks the per-event retry store under Robolectric. Rows inserted for one event are not seen
 * through another event's URI. A row can be read, updated and deleted through the oid URI that
 * insert returns, and a URI with no event segment is refused.
 */
package com.pelnenix.bearing.net.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRetryContentProviderTest {

   private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
   /**
    * getUri returns a builder, so callers can still append a row oid before build.
    */
   private final Uri event = HttpRetryContentProvider.getUri("event-1").build();

   private Uri insert(Uri uri, String oid, String data) {
      ContentValues values = new ContentValues();
      values.put("oid", oid);
      values.put("data", data);
      return resolver.insert(uri, values);
   }

   private String dataOf(Uri uri) {
      try (Cursor cursor = resolver.query(uri, new String[]{"data"}, null, null, "oid")) {
         // Gives the first row's data, ordered by oid, with the row count after a slash, e.g.
         // first/1; null when nothing matches.
         return cursor.moveToFirst() ? cursor.getString(0) + "/" + cursor.getCount() : null;
      }
   }

   @Test
   public void rowsOfTwoEventsStayApart() {
      insert(event, "request-1", "first");
      insert(HttpRetryContentProvider.getUri("event-2").build(), "request-2", "second");

      // One row, not two, shows that event-2's insert went to a different store.
      assertEquals("first/1", dataOf(event));
   }

   @Test
   public void oneRowByItsOidUri() {
      Uri row = insert(event, "request-1", "first");
      insert(event, "request-2", "second");
      // The returned URI is the event URI with the oid appended.
      assertEquals(HttpRetryContentProvider.getUri("event-1").appendPath("request-1").build(), row);
      assertEquals("first/1", dataOf(row));

      ContentValues update = new ContentValues();
      update.put("data", "retried");
      assertEquals(1, resolver.update(row, update, null, null));
      assertEquals("retried/1", dataOf(row));

      assertEquals(1, resolver.delete(row, null, null));
      // After the delete, only request-2 remains under the event.
      assertEquals("second/1", dataOf(event));
   }

   @Test
   public void uriWithoutEventRefused() {
      Uri noEvent = Uri.parse("content://com.pelnenix.appULbJOm5wi0.httpretry.provider/httpRetry");
      // Only the path segment is present, so no event can be resolved.
      assertThrows(IllegalArgumentException.class, () -> resolver.query(noEvent, null, null, null, null));
   }
}
