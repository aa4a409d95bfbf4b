// Stand-in for a plugin completion holder, under the name the code uses: a(value) completes it,
// get() returns the value it was completed with.
package Y0;

public class j_2 {
  private Object value;

  public void a(Object value) {
    this.value = value;
  }

  public Object get() {
    return value;
  }
}
