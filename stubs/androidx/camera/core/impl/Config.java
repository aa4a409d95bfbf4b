// Stand-in for CameraX's Config: retrieveOption reads an option (or a default), containsOption
// tells whether it is set; Option is a key, equal to another by id.
package androidx.camera.core.impl;

public interface Config {
  <ValueT> ValueT retrieveOption(Option<ValueT> id);

  <ValueT> ValueT retrieveOption(Option<ValueT> id, ValueT valueIfMissing);

  boolean containsOption(Option<?> id);

  final class Option<T> {
    private final String id;

    private Option(String id) {
      this.id = id;
    }

    /** Only the id is kept: options are told apart by it. */
    public static <T> Option<T> create(String id, Class<?> valueClass, Object token) {
      return new Option<>(id);
    }

    public String getId() {
      return id;
    }

    @Override
    public boolean equals(Object other) {
      return other instanceof Option && ((Option<?>) other).id.equals(id);
    }

    @Override
    public int hashCode() {
      return id.hashCode();
    }
  }
}
