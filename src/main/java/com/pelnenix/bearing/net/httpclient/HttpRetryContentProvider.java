/*
 * Points the event-based provider at the http_retry table with oid as its id column, and builds
 * per-event URIs under this class's own authority using the httpRetry path.
 */
package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

public final class HttpRetryContentProvider extends EventBasedContentProvider {

   public static Uri.Builder getUri(@NonNull String eventOid) {
      return EventBasedContentProvider.getUri("com.pelnenix.appULbJOm5wi0.httpretry.provider", eventOid, "httpRetry");
   }

   @Override
   public String getOidColumn() {
      return "oid";
   }

   @Override
   public String getTableName() {
      return "http_retry";
   }
}
