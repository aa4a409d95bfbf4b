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
        // Kind 0 queues an add-options task (task kind 1) and any other kind queues a clear (task
        // kind 0). The returned string is only a label.
        switch (this.kind) {
            case 0:
                CameraControlState cameraControlState = this.state;
                cameraControlState.executor.execute(new UpdateOptionsTask(cameraControlState, callbackHandler, 1));
                return "addCaptureRequestOptions";
            default:
                CameraControlState cameraControlState2 = this.state;
                cameraControlState2.executor.execute(new UpdateOptionsTask(cameraControlState2, callbackHandler, 0));
                return "clearCaptureRequestOptions";
        }
    }
}
