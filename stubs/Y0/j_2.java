// Stand-in for a plugin completion holder, under the name the code uses: a(value) completes it,
// h(error) fails it, get() returns the value it was completed with.
package Y0;

public class j_2 implements r2.j_2 {
  private Object value;
  public Exception error;

  @Override
  public void a(Object value) {
    this.value = value;
  }

  @Override
  public void h(Exception error) {
    this.error = error;
  }

  public Object get() {
    return value;
  }
}
