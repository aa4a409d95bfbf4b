/*
 * Reads url, optional userAgent and timeoutMs from the call map and returns what
 * SubscriptionFetcher fetches, or FETCH_SUBSCRIPTION_ERROR with the stack trace if any step
 * throws.
 */
package app.bridge

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import android.util.Log
import app.core.SubscriptionFetcher

fun handleFetchSubscription(call: MethodCall, result: MethodChannel.Result) {
	try {
		val args = call.arguments as Map<*, *>
		val url = args["url"] as String
		val userAgent = args["userAgent"] as? String
		// Defaults to 15000 ms when timeoutMs is absent or not a number.
		val timeoutMs = (args["timeoutMs"] as? Number)?.toInt() ?: 15000
		result.success(SubscriptionFetcher.fetchSubscription(timeoutMs, url, userAgent))
	} catch (exception: Exception) {
		Log.e("A/MethodHandler", "fetch_subscription failed", exception)
		result.error(
			"FETCH_SUBSCRIPTION_ERROR",
			exception.message,
			exception.stackTraceToString(),
		)
	}
}
