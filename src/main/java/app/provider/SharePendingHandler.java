/*
 * Finishes a pending share call when the share activity returns. pending starts as true, so a
 * result completes the stored callback only after other code has set pending to false, and at most
 * once per such reset.
 */
package app.provider;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import android.content.Intent;

import dev.fluttercommunity.plus.share.SharePlusPendingIntent;

import java.util.concurrent.atomic.AtomicBoolean;

/** Completes the pending share call once the share activity returns. */
public final class SharePendingHandler implements PluginRegistry.ActivityResultListener {
    /**
     * Flipped back to true atomically, so concurrent results cannot complete the callback twice.
     */
    public AtomicBoolean pending = new AtomicBoolean(true);
    public MethodChannel.Result shareCallback;

    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code of the share activity.
        if (requestCode != 22643) {
            return false;
        }

        // If pending is already true the result is still consumed, returning true, but the
        // callback is left alone.
        if (this.pending.compareAndSet(false, true)) {
            MethodChannel.Result callback = this.shareCallback;
            if (callback != null) {
                String subject = SharePlusPendingIntent.a;

                callback.success(subject);
                // Cleared so a later result cannot call the same callback again.
                this.shareCallback = null;
            }

        }

        return true;

    }
}
