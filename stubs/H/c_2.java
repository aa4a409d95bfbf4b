// Stand-in for CameraX's FutureCallback, under the name the code uses: a on success, q on failure.
package H;

public interface c_2 {
  void a(Object value);

  void q(Throwable throwable);
}
