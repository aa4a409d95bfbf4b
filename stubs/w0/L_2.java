// Stand-in for androidx.fragment's FragmentManager internals (package-private there): E is the
// queue of launched requests, c the fragment store that v(who) looks a fragment up in.
package w0;

import androidx.fragment.app.Fragment;

import java.util.ArrayDeque;
import java.util.HashMap;

public final class L_2 {
  public static final class Store {
    public final HashMap<String, Fragment> byWho = new HashMap<>();

    public Fragment v(String who) {
      return byWho.get(who);
    }
  }

  public final ArrayDeque<H_2> E = new ArrayDeque<>();
  public final Store c = new Store();
}
