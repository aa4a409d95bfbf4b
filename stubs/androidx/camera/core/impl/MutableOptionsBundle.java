// Stand-in for CameraX's MutableOptionsBundle: a Config whose options can be inserted; from()
// copies another bundle's options.
package androidx.camera.core.impl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * from() copies only another MutableOptionsBundle's options, giving an empty bundle for any other
 * Config; CameraX's copies every Config's options.
 */
public final class MutableOptionsBundle implements Config {
  private final Map<Option<?>, Object> options = new LinkedHashMap<>();

  private MutableOptionsBundle() {}

  public static MutableOptionsBundle create() {
    return new MutableOptionsBundle();
  }

  public static MutableOptionsBundle from(Config config) {
    MutableOptionsBundle copy = new MutableOptionsBundle();
    if (config instanceof MutableOptionsBundle) copy.options.putAll(((MutableOptionsBundle) config).options);
    return copy;
  }

  public <ValueT> void insertOption(Option<ValueT> id, ValueT value) {
    options.put(id, value);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <ValueT> ValueT retrieveOption(Option<ValueT> id) {
    if (!options.containsKey(id)) throw new IllegalArgumentException("Option does not exist: " + id.getId());
    return (ValueT) options.get(id);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <ValueT> ValueT retrieveOption(Option<ValueT> id, ValueT valueIfMissing) {
    return options.containsKey(id) ? (ValueT) options.get(id) : valueIfMissing;
  }

  @Override
  public boolean containsOption(Option<?> id) {
    return options.containsKey(id);
  }
}
