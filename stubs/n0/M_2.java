// Stand-in for DataStore's DataStoreImpl, under the name the code uses: X is its in-memory cache,
// whose B() is the current state; d(store, requireLock, continuation) reads the data again and
// counts the reads.
package n0;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public class M_2 {
  public static final class Cache {
    public Object state;

    public Object B() {
      return state;
    }
  }

  public final Cache X = new Cache();
  public int reads;

  public static Object d(M_2 store, boolean requireLock, Continuation completion) {
    store.reads++;
    return Unit.INSTANCE;
  }
}
