/*
 * One Runnable class that does one of five unrelated jobs chosen by kind, with target cast to the
 * type that job needs. It can complete a pending camera option update, broadcast a service-close
 * intent to the app's own package, run a task at raised priority, hand a queued request to a
 * TaskQueue, or release a target. A kind that does not match the target's type fails with a
 * ClassCastException at run time.
 */
package camera2.control;

import callback.CallbackHandler;

import android.content.Intent;

import com.syteto.vpn.mira_vpn.Application;

import tasks.PendingRequest;
import tasks.Releasable;
import tasks.TaskQueue;

public final class DispatchRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                CameraControlState cameraControlState = (CameraControlState) this.target;
                // Completes the pending update with null, then clears it so the same handler
                // cannot be resolved twice. If no update is pending, this does nothing.
                CallbackHandler callbackHandler = cameraControlState.completer;
                if (callbackHandler != null) {
                    callbackHandler.onSuccess(null);
                    cameraControlState.completer = null;
                    break;
                }
                break;
            case 1:
                Application application = (Application) this.target;
                // setPackage limits delivery of the broadcast to this app's own package.
                application.sendBroadcast(new Intent("com.syteto.vpn.SERVICE_CLOSE").setPackage(application.getPackageName()));
                break;
            case 2:
                Runnable runnable = (Runnable) this.target;
                // On Android, lower values mean higher priority, so -3 raises the current thread
                // above the default before the wrapped task runs.
                android.os.Process.setThreadPriority(-3);
                runnable.run();
                break;
            case 3:
                TaskQueue taskQueue = (TaskQueue) this.target;
                // Under the queue lock, the finished future is cleared and at most one waiting
                // request is dispatched. pending is nulled before dispatch so the same request
                // cannot go out twice.
                synchronized (taskQueue.lock) {
                    taskQueue.pendingFuture = null;
                    PendingRequest pendingRequest = taskQueue.pending;
                    if (pendingRequest != null) {
                        taskQueue.pending = null;
                        taskQueue.dispatch(pendingRequest);
                    }
                }
                break;
            default:
                ((Releasable) this.target).release();
                break;
        }
    }
}
