package camera.usecase

import E.V_2
import E.X0_2
import E.Z0_2
import E.g0_2
import E.h_2
import E.p0_2
import android.os.Build
import app.core.UseCaseMapper
import q.b_2
import java.util.Collections

/** Maps camera stream use case values to the capture types they support. */
object StreamUseCases {

    /**
     * Keys are stream use case values. Below API 33 (TIRAMISU) this map and streamUseCaseSets stay
     * empty, so every lookup misses.
     */
    val streamSharingSets: Map<Long, Set<Z0_2>> =
        buildMap<Long, Set<Z0_2>> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this[4L] =
                    linkedSetOf<Z0_2>(
                        Z0_2.PREVIEW,
                        Z0_2.IMAGE_CAPTURE,
                        Z0_2.VIDEO_CAPTURE,
                    )
                this[3L] =
                    linkedSetOf<Z0_2>(Z0_2.PREVIEW, Z0_2.VIDEO_CAPTURE)
            }
        }

    val streamUseCaseKey =
        h_2(
            "camera2.streamSpec.streamUseCase",
            Long::class.javaPrimitiveType!!,
            null,
        )

    val streamUseCaseSets: Map<Long, Set<Z0_2>> =
        buildMap<Long, Set<Z0_2>> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this[4L] =
                    linkedSetOf<Z0_2>(
                        Z0_2.PREVIEW,
                        Z0_2.METERING_REPEATING,
                        Z0_2.IMAGE_ANALYSIS,
                    )
                this[1L] =
                    linkedSetOf<Z0_2>(
                        Z0_2.PREVIEW,
                        Z0_2.METERING_REPEATING,
                        Z0_2.IMAGE_ANALYSIS,
                    )
                this[2L] =
                    Collections.singleton(Z0_2.IMAGE_CAPTURE)
                this[3L] =
                    Collections.singleton(Z0_2.VIDEO_CAPTURE)
            }
        }

    /**
     * True only when X0_2.B is false or unset, g0_2.R is present, and UseCaseMapper maps that
     * value for this use case to 5.
     */
    fun isCameraStreamOverridden(newConfig: V_2, useCase: Z0_2): Boolean {
        val isForegroundExtensionActive =
            !newConfig.d(X0_2.B, false)!! &&
                if (newConfig.c(g0_2.R)) {
                    UseCaseMapper.streamUseCaseFor(
                        useCase,
                        newConfig.b(g0_2.R)!!.toInt(),
                    ) == 5
                } else {
                    false
                }
        return isForegroundExtensionActive
    }

    fun withStreamUseCase(config: V_2, streamUseCase: Long?): b_2? {
        // Returns null when the config already holds an equal value, so no new config is built. A
        // null streamUseCase is compared and stored as given.
        if (config.c(streamUseCaseKey) && config.b(streamUseCaseKey) == streamUseCase) {
            return null
        }
        return b_2(
            5,
            p0_2.q(config).apply { w(streamUseCaseKey, streamUseCase) },
        )
    }

    fun supportsUseCase(
        useCase: Z0_2,
        streamUseCase: Long,
        otherUseCases: List<Z0_2>,
    ): Boolean {
        // This matches the empty maps on older releases, so nothing is supported there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        if (useCase == Z0_2.STREAM_SHARING) {
            if (!streamSharingSets.containsKey(streamUseCase)) return false
            val supported = streamSharingSets[streamUseCase]!!
            // Sharing must match exactly. The list must be the same size as the set and each entry
            // must be in it. For 3 that means two items, PREVIEW and VIDEO_CAPTURE.
            if (otherUseCases.size != supported.size) return false
            for (useCaseForSharingTo in otherUseCases) {
                if (!supported.contains(useCaseForSharingTo)) return false
            }
            return true
        }
        if (!streamUseCaseSets.containsKey(streamUseCase)) return false
        val supported2 = streamUseCaseSets[streamUseCase]!!
        return supported2.contains(useCase)
    }
}
