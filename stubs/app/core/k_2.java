// Stand-in for CameraX's surface-link callback, under the name the code uses: keeps the outcome of
// linking the edge.
package app.core;

import androidx.camera.core.impl.utils.futures.FutureCallback;

public final class k_2 implements FutureCallback<Object> {
  public final Object owner;
  public final Object edge;
  public final int kind;
  public Object result;
  public Throwable failure;

  public k_2(Object owner, Object edge, int kind) {
    this.owner = owner;
    this.edge = edge;
    this.kind = kind;
  }

  @Override
  public void onSuccess(Object value) {
    result = value;
  }

  @Override
  public void onFailure(Throwable throwable) {
    failure = throwable;
  }
}
