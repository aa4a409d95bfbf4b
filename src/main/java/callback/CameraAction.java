package callback;

/** Work attached to a future: starts it, completes it through the handler, returns a label. */
public interface CameraAction {
    Object applyOptions(CallbackHandler callbackHandler);
}
