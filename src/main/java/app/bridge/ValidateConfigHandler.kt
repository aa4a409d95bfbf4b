package app.bridge

import Q2.r_2
import Q2.s_2
import android.util.Log
import app.core.ErrorUtils
import app.xray.RuntimeBackend
import kotlinx.coroutines.CoroutineScope

fun handleValidateConfig(
	scope: CoroutineScope,
	call: r_2,
	methodHandler: MethodHandler,
	result: s_2,
) {
	try {
		val args = call.S as Map<*, *>
		val path = args["path"] as String
		val tempPath = args["tempPath"] as String
		val debug = args["debug"] as Boolean

		RuntimeBackend.setRuntimeBackend(AppPrefs.getActiveTransportType())
		methodHandler.initDirs()
		// A rejected config comes back as a message, not an error. Only argument or setup failures
		// reach CONFIG_VALIDATE_ERROR. A missing or non-Boolean debug throws too.
		val validationError = runCatching { RuntimeBackend.currentBackend().validateConfig(path, tempPath) }
		// An empty string reports a valid config
		result.d(validationError.exceptionOrNull()?.let { it.message ?: "invalid config" } ?: "")
	} catch (exception: Exception) {
		Log.e("A/MethodHandler", "ValidateConfig failed", exception)
		result.a("CONFIG_VALIDATE_ERROR", exception.message, ErrorUtils.stackTraceOf(exception))
	}
}
