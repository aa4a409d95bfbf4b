/*
 * Downloads a text body over HTTP(S) and follows at most two redirects itself. fetchSubscription
 * runs a loop that opens one connection per hop. resolveRedirect turns a Location header into an
 * absolute URL. The toAsciiUrl extension punycodes the host of the starting URL and of each
 * redirect target. Credentials embedded in a URL are sent as a Basic Authorization header on that
 * hop only, and each connection is disconnected after its attempt, whether it returned, redirected
 * or threw.
 */
package app.core

import android.util.Base64
import android.util.Log

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.IDN
import java.net.MalformedURLException
import java.net.URI
import java.net.URL
import java.net.URLDecoder

object SubscriptionFetcher {

    // Redirects are followed by hand so that each hop gets its host converted to ASCII.
    fun fetchSubscription(
        connectTimeoutMS: Int,
        finalUrl: String,
        userAgentModifiable: String?
    ): String {
        // The post-increment check passes for counts 0, 1 and 2, so at most three requests go out;
        // a third redirect response brings the count to 3 on the next pass and throws.
        val MAX_REDIRECTS = 3
        val sanitized = finalUrl.trim().toAsciiUrl
        var current = sanitized
        // A null or blank user agent falls back to the built-in default string.
        val userAgent = userAgentModifiable?.takeIf { it.isNotBlank() } ?: "v2rayNG/0.11.6"
        var redirectCount = 0
        while (true) {
            if (redirectCount++ >= MAX_REDIRECTS) {
                throw IOException("Too many redirects")
            }
            val url = URL(current)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = connectTimeoutMS
                readTimeout = connectTimeoutMS
                // Automatic following is off so that the loop below sees every 3xx response
                // itself.
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("Connection", "close")
                setRequestProperty("User-agent", userAgent)

                val userInfo = url.userInfo
                if (userInfo != null) {
                    try {
                        // Percent-escapes in the user info are decoded first, so "user:p%40ss" is
                        // sent as the Base64 of "user:p@ss"; if this fails, the failure is logged
                        // and the request goes out without the header.
                        val creds = URLDecoder.decode(userInfo, Charsets.UTF_8.name())
                        val auth = Base64.encodeToString(creds.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                        setRequestProperty("Authorization", "Basic $auth")
                    } catch (e: Exception) {
                        Log.w("A/V2raySubFetch", "Basic auth from URL failed", e)
                    }
                }
            }

            try {
                conn.connect()
                val code = conn.responseCode
                if (code in 300..399) {
                    val next = resolveRedirect(conn)
                    // A missing or blank Location ends the fetch with an IOException instead of
                    // looping again.
                    current = next?.takeIf { it.isNotEmpty() }?.toAsciiUrl ?: throw IOException(
                        "Redirect ($code) but Location header missing"
                    )
                    continue
                }
                if (code != 200) {
                    val body = try {
                        conn.errorStream?.bufferedReader(Charsets.UTF_8)?.readText()
                    } catch (e: Exception) {
                        null
                    }
                    // The error body, read as UTF-8, is appended to the message only when it is
                    // non-blank; a failure to read it is ignored.
                    throw IOException("HTTP $code" + (body?.takeIf { it.isBlank() == false }?.let { ": $it" } ?: ""))
                }
                return BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { br ->
                    br.readText()
                }
            } finally {
                conn.disconnect()
            }
        }
    }

    fun resolveRedirect(conn: HttpURLConnection): String? {
        val header = conn.getHeaderField("Location") ?: return null
        val location = header.trim()
        if (location.isEmpty()) return null
        return try {
            var next = URI(location)
            val base = conn.url.toURI()
            if (!next.isAbsolute) {
                next = base.resolve(next)
            }
            next.toURL().toString()
        } catch (e: Exception) {
            try {
                URL(location).toString()
            } catch (e1: MalformedURLException) {
                try {
                    URL(conn.url, location).toString()
                } catch (e2: MalformedURLException) {
                    null
                }
            }
        }
    }

    /**
     * Recomputed on each access; any parse or IDN failure returns the string unchanged.
     */
    val String.toAsciiUrl get() =
        run {
            try {
                val url = URL(this)
                val host = url.host
                val punycodeHost = IDN.toASCII(host, IDN.ALLOW_UNASSIGNED)
                if (host != punycodeHost) this.replace(host, punycodeHost) else this
            } catch (e: Exception) {
                this
            }
        }
}
