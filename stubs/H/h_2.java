// Stand-in for CameraX's Futures.CallbackListener, under the name the code uses: hands the
// future's result or failure to the callback.
package H;

import androidx.camera.core.impl.utils.futures.FutureCallback;

public final class h_2 implements Runnable {
  public final i_2 future;
  public final int kind;
  public final FutureCallback<Object> callback;

  public h_2(i_2 future, int kind, FutureCallback<Object> callback) {
    this.future = future;
    this.kind = kind;
    this.callback = callback;
  }

  @Override
  public void run() {
    if (future.failure != null) callback.onFailure(future.failure);
    else callback.onSuccess(future.value);
  }
}
