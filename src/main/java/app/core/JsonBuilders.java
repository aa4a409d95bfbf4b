package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// JSON object builders, and the registry of field bindings that the BindingRegistry classes fill.
public final class JsonBuilders {
  /** The bindings registered so far, in order. */
  public static final List<Object> bindings = new ArrayList<>();

  public static JSONObject jsonObjectOf(String key1, Object value1, String key2, Object value2) throws JSONException {
    return new JSONObject().put(key1, value1).put(key2, value2);
  }

  public static JSONObject objectOf(String key1, Object value1, String key2, Object value2) throws JSONException {
    return jsonObjectOf(key1, value1, key2, value2);
  }

  /** A binding of one field: the message type and its field spec. */
  public static Object createBinding(Class<?> type, FieldSpec spec) {
    return Collections.unmodifiableList(java.util.Arrays.asList(type, spec));
  }

  public static synchronized void register(Object binding) {
    bindings.add(binding);
  }

  public static RuntimeException unsupported(Object message) {
    return new UnsupportedOperationException("No handler for " + message);
  }

  public static String formatMessage(String prefix, int value) {
    return prefix + value;
  }
}
