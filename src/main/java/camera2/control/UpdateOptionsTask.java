package camera2.control;

import futures.Futures;

import errors.ControlException;

import callback.CallbackHandler;

import common.FutureAdapter;

import camera.CameraTask;
import camera.CameraUseCase;

/**
 * Installs the callback as the single pending options update. It runs on the state's executor.
 */
public final class UpdateOptionsTask implements Runnable {
    public final CallbackHandler callback;
    public final int kind;
    public final CameraControlState state;

    public UpdateOptionsTask(CameraControlState cameraControlState, CallbackHandler callbackHandler, int kind) {
        this.kind = kind;
        this.state = cameraControlState;
        this.callback = callbackHandler;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Both kinds run the same steps: fail any earlier pending callback, store this one, and,
        // when attached, complete it after the camera task finishes.
        switch (this.kind) {
            case 0:
                CameraControlState cameraControlState = this.state;
                cameraControlState.updating = true;
                ControlException cancelPrevious = new ControlException("Camera2CameraControl was updated with new options.");
                CallbackHandler previousUpdate = cameraControlState.completer;
                // Only one update may be pending, so the superseded callback is failed instead of
                // being left unresolved.
                if (previousUpdate != null) {
                    previousUpdate.onError(cancelPrevious);
                    cameraControlState.completer = null;
                }
                cameraControlState.completer = this.callback;
                // When not attached, the callback stays pending and updating stays true.
                if (cameraControlState.attached) {
                    CameraUseCase cameraUseCase = cameraControlState.camera;
                    // DispatchRunnable kind 0 completes whichever callback is stored once the
                    // camera task finishes, on the executor.
                    Futures.wrap(FutureAdapter.create(new CameraTask(cameraUseCase, 0))).addListener(new DispatchRunnable(0, cameraControlState), cameraControlState.executor);
                    cameraControlState.updating = false;
                    break;
                }
                break;
            default:
                CameraControlState cameraControlState2 = this.state;
                cameraControlState2.updating = true;
                ControlException cancelPrevious2 = new ControlException("Camera2CameraControl was updated with new options.");
                CallbackHandler previousUpdate2 = cameraControlState2.completer;
                if (previousUpdate2 != null) {
                    previousUpdate2.onError(cancelPrevious2);
                    cameraControlState2.completer = null;
                }
                cameraControlState2.completer = this.callback;
                if (cameraControlState2.attached) {
                    CameraUseCase cameraUseCase2 = cameraControlState2.camera;
                    Futures.wrap(FutureAdapter.create(new CameraTask(cameraUseCase2, 0))).addListener(new DispatchRunnable(0, cameraControlState2), cameraControlState2.executor);
                    cameraControlState2.updating = false;
                    break;
                }
                break;
        }
    }
}
