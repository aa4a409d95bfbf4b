package app.bridge

import Q2.r_2
import Q2.s_2
import android.util.Log
import app.core.ErrorUtils
import app.core.SubscriptionFetcher

fun handleFetchSubscription(call: r_2, result: s_2) {
	try {
		val args = call.S as Map<*, *>
		val url = args["url"] as String
		val userAgent = args["userAgent"] as? String
		// The timeout defaults to 15000 ms. A missing or non-string url throws and becomes
		// FETCH_SUBSCRIPTION_ERROR.
		val timeoutMs = (args["timeoutMs"] as? Number)?.toInt() ?: 15000
		result.d(SubscriptionFetcher.fetchSubscription(timeoutMs, url, userAgent))
	} catch (exception: Exception) {
		Log.e("A/MethodHandler", "fetch_subscription failed", exception)
		result.a(
			"FETCH_SUBSCRIPTION_ERROR",
			exception.message,
			ErrorUtils.stackTraceOf(exception),
		)
	}
}
