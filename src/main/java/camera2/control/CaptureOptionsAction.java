/*
 * Camera action that schedules a capture-option update on the control state's executor. It returns
 * a descriptive label at once, while the callback handler is resolved later by the scheduled task.
 */
package camera2.control;

import callback.CallbackHandler;
import callback.CameraAction;

public final class CaptureOptionsAction implements CameraAction {
    public final int kind;
    public final CameraControlState state;

    public CaptureOptionsAction(CameraControlState cameraControlState, int kind) {
        this.kind = kind;
        this.state = cameraControlState;
    }

    @Override // callback.CameraAction
    public final Object applyOptions(CallbackHandler callbackHandler) {
        // The kinds are mapped inversely: kind 0 runs UpdateOptionsTask kind 1, and any other kind
        // runs kind 0. Both task kinds perform the same steps.
        switch (this.kind) {
            case 0:
                this.state.executor.execute(new UpdateOptionsTask(this.state, callbackHandler, 1));
                return "addCaptureRequestOptions";
            default:
                this.state.executor.execute(new UpdateOptionsTask(this.state, callbackHandler, 0));
                return "clearCaptureRequestOptions";
        }
    }
}
