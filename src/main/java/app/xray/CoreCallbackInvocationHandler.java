/*
 * Answers reflective calls from gomobile callback proxies: every call returns 0L, and only a
 * method named shutdown, in any letter case, acts, by posting a DispatchRunnable to the main
 * thread.
 */
package app.xray;

import com.syteto.vpn.mira_vpn.Application;

import android.os.Handler;
import android.os.Looper;

import camera2.control.DispatchRunnable;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Handler for gomobile callback interfaces; a "shutdown" callback is dispatched on the main looper.
 * Every call returns 0L.
 */
public final class CoreCallbackInvocationHandler implements InvocationHandler {
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        // Lowercasing with Locale.ROOT makes "Shutdown" and "shutdown" match alike; a null method
        // leaves name null and skips the switch.
        String name = method == null ? null : method.getName().toLowerCase(Locale.ROOT);
        if (name != null) {
            switch (name) {
                case "startup":
                case "onemitstatus":
                    break;
                case "shutdown":
                    // Posting means the runnable runs on the main looper whichever thread delivers
                    // the callback.
                    new Handler(Looper.getMainLooper()).post(
                      new DispatchRunnable(
                        1, Application.instance
                      )
                    );
                    break;
                default:
                    break;
            }
        }
        return 0L;
    }
}
