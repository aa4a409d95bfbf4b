// Stand-in for the secure-storage plugin's storage object, under the name the code uses: c is the
// storage in use, d the current key, e the cipher factory, b the cipher's alias. s() re-encrypts
// the old storage's entries into the new one; e() writes the given entries encrypted with key.
package r2;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class f_2 {
  public interface CipherFactory {
    Object d(Object alias, Object cipher);
  }

  public Object b;
  public Object c;
  public Object d;
  public CipherFactory e;
  public static Object migrated;

  /** Copies every entry of the old storage into target, as the key d would encrypt them. */
  public void s(Object oldStorage, SharedPreferences target, Object key) {
    Map<String, ?> entries = oldStorage instanceof SharedPreferences ? ((SharedPreferences) oldStorage).getAll() : new HashMap<>();
    e(new HashMap<>(entries), target, key);
  }

  public static void e(HashMap<String, ?> entries, SharedPreferences target, Object key) {
    SharedPreferences.Editor editor = target.edit();
    for (Map.Entry<String, ?> entry : entries.entrySet()) {
      editor.putString(entry.getKey(), String.valueOf(entry.getValue()));
    }
    editor.apply();
  }

  /** Records that the migration state finished. */
  public static void y(Object state) {
    migrated = state;
  }
}
