package com.pelnenix.util;

import androidx.core.content.FileProvider;

import java.util.Map;

/**
 * FileProvider keeps its parsed paths in a static map, while Robolectric gives each test a new data
 * dir: tests that reach FileProvider empty that map first.
 */
final class FileProviderCache {

   static void clear() throws ReflectiveOperationException {
      java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
      cache.setAccessible(true);
      ((Map<?, ?>) cache.get(null)).clear();
   }
}
