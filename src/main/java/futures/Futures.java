/*
 * Wraps one future in another that copies its value, failure or cancellation.
 */
package futures;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public final class Futures {
    /** A future with the outcome of future, whose cancellation does not cancel future. */
    public static ListenableFuture<Object> wrap(ListenableFuture<?> future) {
        return CallbackToFutureAdapter.getFuture(completer -> {
            // Runnable::run makes the listener run on whichever thread completes future, with no
            // executor hop.
            future.addListener(() -> {
                try {
                    completer.set(future.get());
                } catch (ExecutionException e) {
                    // The ExecutionException wrapper is removed so the new future fails with the
                    // same cause.
                    completer.setException(e.getCause());
                } catch (CancellationException | InterruptedException e) {
                    // An interrupted get is reported as cancellation too.
                    completer.setCancelled();
                }
            }, Runnable::run);
            return "nonCancellationPropagating[" + future + "]";
        });
    }
}
