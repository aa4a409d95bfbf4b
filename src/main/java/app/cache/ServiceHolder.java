/*
 * Holds one process-wide c_2 instance, created on the first request and returned unchanged
 * afterwards.
 */
package app.cache;

import Y0.c_2;

import android.content.Context;

public final class ServiceHolder {
   public static final ServiceHolder INSTANCE;
   public c_2 cache;

   static {
      ServiceHolder holder = new ServiceHolder();
      holder.cache = null;
      INSTANCE = holder;
   }

   // Lazily creates the shared instance, bound to the application context when one is available.
   public static c_2 getCache(Context context) {
      ServiceHolder holder = INSTANCE;
      c_2 cache;
      // Locking the singleton makes concurrent first calls create only one instance; once it is
      // set, the context argument is ignored.
      synchronized (holder) {
         if (holder.cache == null) {
            // The application context is preferred so that the cached object does not keep an
            // activity alive.
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            holder.cache = new c_2(appContext, 3);
         }
         cache = holder.cache;
      }
      return cache;
   }
}
