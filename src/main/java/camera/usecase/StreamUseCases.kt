/*
 * Decides which camera capture types a stream use case value supports, detects when a config's
 * image capture mode maps to stream use case 5, and builds a new options bundle carrying a stream
 * use case. Two lookup tables, filled only on Android 13 (API 33) and later, drive
 * supportsUseCase: one for STREAM_SHARING and one for single use cases.
 */
package camera.usecase

import android.os.Build
import androidx.camera.core.impl.Config
import androidx.camera.core.impl.ImageCaptureConfig
import androidx.camera.core.impl.MutableOptionsBundle
import androidx.camera.core.impl.UseCaseConfig
import androidx.camera.core.impl.UseCaseConfigFactory.CaptureType
import app.core.UseCaseMapper
import q.b_2
import java.util.Collections

/** Maps camera stream use case values to the capture types they support. */
object StreamUseCases {

    /**
     * Keys are stream use case values; each set lists exactly the capture types a STREAM_SHARING
     * use case must be shared with for that value.
     */
    val streamSharingSets: Map<Long, Set<CaptureType>> =
        buildMap<Long, Set<CaptureType>> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this[4L] =
                    linkedSetOf<CaptureType>(
                        CaptureType.PREVIEW,
                        CaptureType.IMAGE_CAPTURE,
                        CaptureType.VIDEO_CAPTURE,
                    )
                this[3L] =
                    linkedSetOf<CaptureType>(CaptureType.PREVIEW, CaptureType.VIDEO_CAPTURE)
            }
        }

    /**
     * Option keyed by the camera2 stream use case name, with a primitive long value type;
     * withStreamUseCase reads and writes it.
     */
    val streamUseCaseKey =
        Config.Option.create<Long>(
            "camera2.streamSpec.streamUseCase",
            Long::class.javaPrimitiveType!!,
            null,
        )

    /**
     * Lists, for each stream use case value, the capture types that may use it on their own; 1 and
     * 4 share the same three types.
     */
    val streamUseCaseSets: Map<Long, Set<CaptureType>> =
        buildMap<Long, Set<CaptureType>> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this[4L] =
                    linkedSetOf<CaptureType>(
                        CaptureType.PREVIEW,
                        CaptureType.METERING_REPEATING,
                        CaptureType.IMAGE_ANALYSIS,
                    )
                this[1L] =
                    linkedSetOf<CaptureType>(
                        CaptureType.PREVIEW,
                        CaptureType.METERING_REPEATING,
                        CaptureType.IMAGE_ANALYSIS,
                    )
                this[2L] =
                    Collections.singleton(CaptureType.IMAGE_CAPTURE)
                this[3L] =
                    Collections.singleton(CaptureType.VIDEO_CAPTURE)
            }
        }

    /**
     * True only when OPTION_ZSL_DISABLED is false or unset, the capture mode is present, and UseCaseMapper maps that
     * value for this use case to 5.
     */
    fun isCameraStreamOverridden(newConfig: Config, useCase: CaptureType): Boolean {
        // && short-circuits, so the capture mode is read only when ZSL is not disabled; a missing
        // ZSL option counts as false.
        val isForegroundExtensionActive =
            !newConfig.retrieveOption(UseCaseConfig.OPTION_ZSL_DISABLED, false)!! &&
                if (newConfig.containsOption(ImageCaptureConfig.OPTION_IMAGE_CAPTURE_MODE)) {
                    UseCaseMapper.streamUseCaseFor(
                        useCase,
                        newConfig.retrieveOption(ImageCaptureConfig.OPTION_IMAGE_CAPTURE_MODE)!!.toInt(),
                    ) == 5
                } else {
                    false
                }
        return isForegroundExtensionActive
    }

    fun withStreamUseCase(config: Config, streamUseCase: Long?): b_2? {
        // Returns null when the key already holds the requested value, including when the stored
        // and requested values are both null.
        if (config.containsOption(streamUseCaseKey) && config.retrieveOption(streamUseCaseKey) == streamUseCase) {
            return null
        }
        // Otherwise wraps 5 with a mutable bundle built from config, in which the key is set to
        // streamUseCase.
        return b_2(
            5,
            MutableOptionsBundle.from(config).apply { insertOption(streamUseCaseKey, streamUseCase) },
        )
    }

    fun supportsUseCase(
        useCase: CaptureType,
        streamUseCase: Long,
        otherUseCases: List<CaptureType>,
    ): Boolean {
        // Below Android 13 both tables are empty, so this early return agrees with them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        if (useCase == CaptureType.STREAM_SHARING) {
            if (!streamSharingSets.containsKey(streamUseCase)) return false
            val supported = streamSharingSets[streamUseCase]!!
            // The other use cases must match the set in size and membership. For 3L, [PREVIEW,
            // VIDEO_CAPTURE] passes, while [PREVIEW] fails on size.
            if (otherUseCases.size != supported.size) return false
            for (useCaseForSharingTo in otherUseCases) {
                if (!supported.contains(useCaseForSharingTo)) return false
            }
            return true
        }
        // A non-sharing use case only needs to appear in that value's set: IMAGE_CAPTURE passes
        // for 2L but fails for 1L.
        if (!streamUseCaseSets.containsKey(streamUseCase)) return false
        val supported = streamUseCaseSets[streamUseCase]!!
        return supported.contains(useCase)
    }
}
