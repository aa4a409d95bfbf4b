// Stand-in for CameraX's DualOutConfig, under the name the code uses: a and b are the two outputs.
package N;

public final class a_2 {
  public static final class Out {
    public Object c;
    public Object d;
    public Object f;
    public Object g;
  }

  public final Out a = new Out();
  public final Out b = new Out();
}
