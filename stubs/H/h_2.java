// Stand-in for CameraX's Futures.CallbackListener, under the name the code uses: hands the
// future's result or failure to the callback.
package H;

public final class h_2 implements Runnable {
  public final i_2 future;
  public final int kind;
  public final c_2 callback;

  public h_2(i_2 future, int kind, c_2 callback) {
    this.future = future;
    this.kind = kind;
    this.callback = callback;
  }

  @Override
  public void run() {
    if (future.failure != null) callback.q(future.failure);
    else callback.a(future.value);
  }
}
