package app.core

import androidx.camera.core.impl.UseCaseConfigFactory.CaptureType

object UseCaseMapper {
    /**
     * The session template a use case asks for: 5 (zero shutter lag) for an image capture in
     * capture mode 2, 3 (record) for video capture, 1 (preview) otherwise.
     */
    @JvmStatic
    fun streamUseCaseFor(useCase: CaptureType, captureMode: Int): Int = when (useCase) {
        CaptureType.IMAGE_CAPTURE -> if (captureMode == 2) 5 else 1
        CaptureType.VIDEO_CAPTURE -> 3
        else -> 1
    }
}
