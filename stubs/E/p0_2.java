// Stand-in for CameraX's MutableOptionsBundle, under the name the code uses: q copies a config,
// w inserts an option.
package E;

import java.util.LinkedHashMap;
import java.util.Map;

public final class p0_2 implements V_2 {
  private final Map<h_2<?>, Object> options = new LinkedHashMap<>();

  public static p0_2 q(V_2 config) {
    p0_2 copy = new p0_2();
    if (config instanceof p0_2) copy.options.putAll(((p0_2) config).options);
    return copy;
  }

  public <T> void w(h_2<T> option, T value) {
    options.put(option, value);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T b(h_2<T> option) {
    if (!options.containsKey(option)) throw new IllegalArgumentException("Option does not exist: " + option.id);
    return (T) options.get(option);
  }

  @Override
  public boolean c(h_2<?> option) {
    return options.containsKey(option);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T d(h_2<T> option, T valueIfMissing) {
    return options.containsKey(option) ? (T) options.get(option) : valueIfMissing;
  }
}
