package app.core

import E.Z0_2

object UseCaseMapper {
    /**
     * The session template a use case asks for: 5 (zero shutter lag) for an image capture in
     * capture mode 2, 3 (record) for video capture, 1 (preview) otherwise.
     */
    @JvmStatic
    fun streamUseCaseFor(useCase: Z0_2, captureMode: Int): Int = when (useCase) {
        Z0_2.IMAGE_CAPTURE -> if (captureMode == 2) 5 else 1
        Z0_2.VIDEO_CAPTURE -> 3
        else -> 1
    }
}
