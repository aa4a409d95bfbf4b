package app.provider;

import io.flutter.plugin.common.MethodChannel;
import MethodChannel.Result;

import R2.o;

import android.content.Intent;

import dev.fluttercommunity.plus.share.SharePlusPendingIntent;

import java.util.concurrent.atomic.AtomicBoolean;

/** Completes the pending share call once the share activity returns. */
public final class SharePendingHandler implements o {
    public AtomicBoolean pending;
    public s_2 shareCallback;

    @Override
    public final boolean a(int requestCode, int resultCode, Intent data) {
        // Request code of the share activity.
        if (requestCode != 22643) {
            return false;
        }

        // Only the first matching result completes the callback; later ones do nothing.
        if (this.pending.compareAndSet(false, true)) {
            s_2 callback = this.shareCallback;
            if (callback != null) {
                String subject = SharePlusPendingIntent.a;

                callback.d(subject);
                // Cleared so the callback is not held after it completes.
                this.shareCallback = null;
            }

        }

        return true;

    }
}
