// Stand-in for the secure-storage plugin's callback, under the name the code uses: a(result) on success, h(error) on failure.
package r2;

public interface j_2 {
  void a(Object result);

  void h(Exception error);
}
