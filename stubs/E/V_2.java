// Stand-in for CameraX's Config, under the name the code uses: b retrieves an option, c tells
// whether it is set, d retrieves it or a default.
package E;

public interface V_2 {
  <T> T b(h_2<T> option);

  boolean c(h_2<?> option);

  <T> T d(h_2<T> option, T valueIfMissing);
}
