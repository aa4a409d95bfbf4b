// Stand-in for androidx.fragment's FragmentManager.LaunchedFragmentInfo (package-private there):
// Q is the fragment's who, R the request code.
package w0;

public final class H_2 {
  public final String Q;
  public final int R;

  public H_2(String who, int requestCode) {
    this.Q = who;
    this.R = requestCode;
  }
}
