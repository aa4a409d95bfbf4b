// Stand-in for CameraX's Futures, under the name the code uses: g(input, function, executor) runs
// the function on the input on the executor and holds its result or failure; a(listener,
// executor) runs the listener once that is known.
package H;

import java.util.concurrent.Executor;

public final class i_2 {
  public interface Function {
    Object apply(Object input) throws Exception;
  }

  public Object value;
  public Throwable failure;

  public static i_2 g(Object input, Function function, Executor executor) {
    i_2 future = new i_2();
    executor.execute(() -> {
      try {
        future.value = function.apply(input);
      } catch (Throwable t) {
        future.failure = t;
      }
    });
    return future;
  }

  public void a(Runnable listener, Executor executor) {
    executor.execute(listener);
  }
}
