// Stand-in for CameraX's surface-request transform, under the name the code uses: gives the two
// requests it was built with.
package M;

public final class j_2 implements H.i_2.Function {
  public final Object[] parts;

  public j_2(Object edge, Object provider, Object format, Object primary, Object secondary) {
    this.parts = new Object[] {edge, provider, format, primary, secondary};
  }

  @Override
  public Object apply(Object input) {
    return parts;
  }
}
