/*
 * Applies a capture-option update on the control state's executor. Both kinds run identical steps.
 * Each marks the state as updating, fails any still-pending callback with a ControlException, and
 * stores the new callback as the pending one. When the control is attached, it wraps a CameraTask
 * future and, once that completes, runs DispatchRunnable kind 0 on the executor to resolve the
 * callback with null. When not attached, the callback stays pending and updating stays true until
 * a later run.
 */
package camera2.control;

import futures.Futures;

import errors.ControlException;

import callback.CallbackHandler;

import common.FutureAdapter;

import camera.CameraTask;

public final class UpdateOptionsTask implements Runnable {
    public final CallbackHandler callback;
    public final int kind;
    public final CameraControlState state;

    public UpdateOptionsTask(CameraControlState state, CallbackHandler callbackHandler, int kind) {
        this.kind = kind;
        this.state = state;
        this.callback = callbackHandler;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                state.updating = true;
                ControlException cancelPrevious = new ControlException("Camera2CameraControl was updated with new options.");
                CallbackHandler previousUpdate = state.completer;
                if (previousUpdate != null) {
                    // Fails the superseded callback before the new one is stored. At any moment
                    // only the newest update can still succeed.
                    previousUpdate.onError(cancelPrevious);
                    state.completer = null;
                }
                state.completer = this.callback;
                if (state.attached) {
                    // The listener runs on the executor, so the callback is completed on that
                    // executor rather than on the camera task's thread.
                    Futures.wrap(FutureAdapter.create(new CameraTask(state.camera, 0))).addListener(new DispatchRunnable(0, state), state.executor);
                    state.updating = false;
                    break;
                }
                break;
            }
            default: {
                state.updating = true;
                ControlException cancelPrevious = new ControlException("Camera2CameraControl was updated with new options.");
                CallbackHandler previousUpdate = state.completer;
                if (previousUpdate != null) {
                    previousUpdate.onError(cancelPrevious);
                    state.completer = null;
                }
                state.completer = this.callback;
                if (state.attached) {
                    Futures.wrap(FutureAdapter.create(new CameraTask(state.camera, 0))).addListener(new DispatchRunnable(0, state), state.executor);
                    state.updating = false;
                    break;
                }
                break;
            }
        }
    }
}
