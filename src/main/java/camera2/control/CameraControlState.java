/*
 * Mutable state shared by the capture-option update tasks and the completion runnable. It tracks
 * the single pending completer, whether the control is attached, whether an update is in progress,
 * and the current options.
 */
package camera2.control;

import executors.TaskExecutor;

import callback.CallbackHandler;

import camera.CameraUseCase;

import options.OptionsHolder;

public final class CameraControlState {
    public final CameraUseCase camera;
    /**
     * At most one update waits here. A new update fails the old one before replacing it, and
     * completion clears it.
     */
    public CallbackHandler completer;
    public final TaskExecutor executor;
    public boolean attached = false;
    public boolean updating = false;
    public final Object lock = new Object();
    public OptionsHolder captureOptions = new OptionsHolder(0);

    public CameraControlState(CameraUseCase camera, TaskExecutor taskProcessor) {
        this.camera = camera;
        this.executor = taskProcessor;
    }
}
