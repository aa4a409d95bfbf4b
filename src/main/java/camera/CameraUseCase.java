package camera;

/** The camera whose capture options CameraTask applies. */
public class CameraUseCase {}
