/*
 * Wraps a CallbackToFutureAdapter completer, so a CameraAction can finish its future with a value
 * or an error. The future keeps only the first completion.
 */
package callback;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/** Completes the future that a CameraAction was attached to. */
public final class CallbackHandler {
    private final CallbackToFutureAdapter.Completer<Object> completer;

    public CallbackHandler(CallbackToFutureAdapter.Completer<Object> completer) {
        this.completer = completer;
    }

    public void onSuccess(Object value) {
        completer.set(value);
    }

    public void onError(Throwable error) {
        completer.setException(error);
    }
}
