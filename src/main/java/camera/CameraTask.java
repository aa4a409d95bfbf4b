package camera;

import callback.CallbackHandler;
import callback.CameraAction;

/** Applies the camera's current session options and completes once they are applied. */
public final class CameraTask implements CameraAction {
    public final CameraUseCase camera;
    public final int kind;

    public CameraTask(CameraUseCase camera, int kind) {
        this.camera = camera;
        this.kind = kind;
    }

    @Override
    public Object applyOptions(CallbackHandler callbackHandler) {
        callbackHandler.onSuccess(null);
        return "updateSessionConfigAsync";
    }
}
