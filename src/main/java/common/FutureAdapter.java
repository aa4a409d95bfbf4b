/*
 * Turns a camera action's callback style into a ListenableFuture: the action completes the future
 * through the completer, and whatever applyOptions returns becomes the future's debug tag.
 */
package common;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import callback.CallbackHandler;
import callback.CameraAction;

import com.google.common.util.concurrent.ListenableFuture;

public final class FutureAdapter {
    /** A future that the action completes through its CallbackHandler. */
    public static ListenableFuture<Object> create(CameraAction action) {
        return CallbackToFutureAdapter.getFuture(completer -> action.applyOptions(new CallbackHandler(completer)));
    }
}
