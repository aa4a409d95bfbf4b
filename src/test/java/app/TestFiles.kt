/*
 * Gives the tests sample share links and options as constants, temporary files holding given text,
 * and a local HTTP server whose every answer comes from one handler.
 */
package app

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

/** Files and a local HTTP server for the tests. */
object TestFiles {
    const val VLESS = "vless://a3482e88-686a-4a58-8126-99c9df64b7bf@example.com:443?security=tls&sni=example.com&type=ws&path=%2Fws#Example"
    const val TROJAN = "trojan://secret@trojan.example.org:8443?sni=trojan.example.org#Second"
    const val OPTIONS = "{\"log-level\":\"warning\",\"mixed-port\":2334}"

    /**
     * The name becomes the file's suffix, so file("c.json", text) gives a path ending in c.json,
     * and the file is removed when the JVM exits.
     */
    fun file(name: String, text: String): String =
        File.createTempFile("test", name).apply { writeText(text); deleteOnExit() }.absolutePath

    /** An HTTP server on 127.0.0.1 whose handler gets (path, Authorization header). */
    fun server(handler: (path: String, auth: String?) -> Triple<Int, Map<String, String>, String>): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val (code, headers, body) = handler(exchange.requestURI.path, exchange.requestHeaders.getFirst("Authorization"))
                headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
                val bytes = body.toByteArray()
                // A length of -1 means no body, yet the body stream is still closed to end the
                // exchange.
                exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
}
