// Stand-in for datatransport's DefaultScheduler, under the name the code uses: holds its parts.
package c1;

import java.util.concurrent.Executor;

public final class b_2 {
  public final Executor executor;
  public final Z0.f_2 backendRegistry;
  public final d1.d_2 workScheduler;
  public final e1.c_2 eventStore;
  public final f1.c_2 guard;

  public b_2(Executor executor, Z0.f_2 backendRegistry, d1.d_2 workScheduler, e1.c_2 eventStore, f1.c_2 guard) {
    this.executor = executor;
    this.backendRegistry = backendRegistry;
    this.workScheduler = workScheduler;
    this.eventStore = eventStore;
    this.guard = guard;
  }
}
