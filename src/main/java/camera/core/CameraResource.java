package camera.core;

/** A camera resource that TypedHolder closes when its future fails. */
public interface CameraResource extends AutoCloseable {}
