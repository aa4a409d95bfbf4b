// Stand-in for androidx.fragment's FragmentActivity internals (package-private there): T is the
// fragment controller, whose P() runs the pending fragment transactions.
package w0;

public final class x_2 {
  public static final class Controller {
    public int runs;

    public void P() {
      runs++;
    }
  }

  public final Controller T = new Controller();
}
