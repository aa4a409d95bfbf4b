// Stand-in for CameraX's FutureCallback: onSuccess with the result, onFailure with the error.
package androidx.camera.core.impl.utils.futures;

public interface FutureCallback<V> {
  void onSuccess(V result);

  void onFailure(Throwable t);
}
