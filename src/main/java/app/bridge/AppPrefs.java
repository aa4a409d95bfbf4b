/*
 * Reads and writes string settings in one SharedPreferences store. Each key is checked both plain
 * and with a "flutter." prefix, so values saved by either the Flutter side or native code are
 * found. The service mode is also cached in a static field that resetServiceMode consults and
 * updates.
 */
package app.bridge;

import android.content.SharedPreferences;

import app.provider.ServiceFactory;
import app.util.BackendHolder;

public abstract class AppPrefs {
   public static final BackendHolder store = new BackendHolder(new ServiceFactory(4));
   /**
    * Read once when the class loads, so a later setPref call does not refresh it; within this
    * class only resetServiceMode assigns it again.
    */
   public static String cachedServiceMode = getPrefOrDefault("service_mode", "vpn");

   public static String getActiveProfileName() {
      return getPrefOrDefault("active_profile_name", "");
   }

   public static String getActiveTransportType() {
      return getPrefOrDefault("active_transport_type", "xray");
   }

   public static SharedPreferences getPreferences() {
      return (SharedPreferences)store.get();
   }

   public static String getRuntimeBackend() {
      String backend = getPreferences().getString("runtime_backend", "libxray");
      if (backend == null) {
         backend = "libxray";
      }

      // The legacy backend value is migrated to the default one.
      if (backend.equals("legacy_hiddify")) {
         // The replacement is written back so later reads get the default value directly.
         getPreferences().edit().putString("runtime_backend", "libxray").apply();
         return "libxray";
      } else {
         return backend;
      }
   }

   // Falls back to the "flutter."-prefixed key before using the default.
   public static String getPrefOrDefault(String key, String defaultValue) {
      String value = getPreferences().getString(key, null);
      if (value == null) {
         // Example: with no "service_mode" key but "flutter.service_mode" set to "x", the call
         // returns "x"; with neither key present, it returns the default.
         String flutterValue = getPreferences().getString("flutter.".concat(key), null);
         if (flutterValue == null) {
            return defaultValue;
         }
         return flutterValue;
      }
      return value;
   }

   public static void setPref(String key, String value) {
      // Both spellings of the key are written so that either reader sees the new value.
      getPreferences().edit().putString(key, value).putString("flutter.".concat(key), value).apply();
   }

   // Forces the service mode to "vpn"; returns whether it was changed.
   public static Boolean resetServiceMode() {
      String mode = cachedServiceMode;
      // A null cache falls back to the stored value; a cached "x" makes isVpn false, so both keys
      // are rewritten and true is returned.
      boolean isVpn = (mode == null ? getPrefOrDefault("service_mode", "vpn") : mode).equals("vpn");
      boolean changed = !isVpn;
      if (!isVpn) {
         setPref("service_mode", "vpn");
      }
      cachedServiceMode = "vpn";
      return changed;
   }
}
