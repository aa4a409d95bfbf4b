/*
 * Drives a native bridge obtained lazily from a factory by turning a profile file or string into
 * bridge config JSON: it parses options, normalizes outbounds and builds the config. That JSON is
 * then validated, used for a delay test through a short-lived instance, or packed with directories
 * and the VPN service into a ServiceConfig. Options parsed by setLogLevel, queryBridge or
 * startTunnel sit in a shared field that invokeBridge and createTunnel reuse. extractAssets should
 * run first, because until then the directory getters fall back to the current directory.
 */
package app.xray

import app.bridge.AppPrefs

import app.core.ConfigParser

import app.core.OutboundConverter

import app.provider.ServiceFactory

import com.syteto.vpn.mira_vpn.bg.XrayVpnService

import tunnel.ServiceConfig

import java.io.File

import java.io.OutputStream

import java.net.HttpURLConnection

import java.net.InetSocketAddress

import java.net.Proxy

import java.net.ServerSocket

import java.net.URL

import java.util.Locale

class XrayCoreController : XrayCore {
    /**
     * Shared parsed options; several methods replace them, and later calls build from whatever was
     * stored last.
     */
    private var options = XrayAndroidOptions()
    /**
     * Evaluated once on first use; a null result means no bridge, which requireBackend turns into
     * an exception and shutdown skips.
     */
    private val backendHolder = lazy { ServiceFactory(11).invoke() as LibXrayBridge? }

    /**
     * Set only by extractAssets; while null, the directory helpers fall through the other fields
     * and finally to the process's current directory.
     */
    private var assetsDir: File? = null
    private var workingDir: File? = null
    private var cacheDir: File? = null

    override fun prepare() {
        throw UnsupportedOperationException("libXray Android reload is not implemented yet")
    }

    override fun setLogLevel(optionsJson: String) {
        // Keeps the current session name and replaces every other option with the parsed ones.
        options = ConfigParser.parseConfig(optionsJson, options.sessionName)
    }

    override fun extractAssets(assetsDir: File, workingDir: File, cacheDir: File) {
        this.assetsDir = assetsDir
        this.workingDir = workingDir
        this.cacheDir = cacheDir
    }

    override fun startTunnel(
        timeoutMs: Int,
        configPath: String,
        optionsJson: String,
        url: String
    ): Int? {
        val bridge = requireBackend()
        // An instance that is already running makes this return null without testing, so the test
        // never starts a second instance over it.
        if (bridge.isXrayRunning()) {
            return null
        }

        // Overwrites the shared options with this session name, so later calls that carry
        // options.sessionName forward inherit it until options are parsed again.
        options = ConfigParser.parseConfig(optionsJson, "app-delay-test")
        // Reserve free local ports for the test instance.
        val httpPort = ServerSocket(0).use { socket ->
            socket.reuseAddress = true
            // Port 0 lets the OS pick a free port, and leaving use closes the socket so the test
            // instance can bind that number.
            socket.localPort
        }
        val dnsPort = ServerSocket(0).use { socket ->
            socket.reuseAddress = true
            socket.localPort
        }

        // The delay-test copy carries both reserved ports; httpPort is also the proxy port that
        // measureDelay targets.
        val delayOptions = XrayAndroidOptions.copy(options, httpPort, dnsPort, "app-delay-test", 0)
        val rawOutbound = File(configPath).readText()
        val normalized = OutboundConverter.normalizeOutbounds(rawOutbound, delayOptions)
        val built = XrayConfigBuilder.INSTANCE.buildDelayTestConfig(normalized, delayOptions, httpPort)

        return try {
            bridge.runXrayFromJson(
                getWorkingDir(),
                getMphPath(),
                built
            )
            measureDelay(httpPort, timeoutMs, url)
        } finally {
            // Cleanup runs whether the run or the measurement threw; each step is wrapped so a
            // failing stop neither skips resetDns nor hides the original exception.
            runCatching {
                if (bridge.isXrayRunning()) {
                    LibXrayBridge.checkResponseError(bridge.callLibXray("StopXray", "stopXray"))
                }
            }
            runCatching { bridge.resetDns() }
        }
    }

    override fun attachService(service: XrayVpnService) {
        val bridge = requireBackend()
        // The service is registered as both dialer and listener controller before DNS is
        // initialized.
        bridge.registerServiceCallback("RegisterDialerController", "registerDialerController", service)
        bridge.registerServiceCallback("RegisterListenerController", "registerListenerController", service)

        // If the DNS hook is missing or its first parameter is not an interface, attachment ends
        // quietly after the two registrations.
        val initDns = bridge.findMethod("InitDns", "initDns") ?: return
        val dialerClass = initDns.parameterTypes.firstOrNull()?.takeIf(Class<*>::isInterface) ?: return
        // The dynamic proxy implements the bridge's dialer interface and forwards each call to
        // DialerProxy along with the service and bridge.
        val controller = java.lang.reflect.Proxy.newProxyInstance(
            dialerClass.classLoader,
            arrayOf(dialerClass),
            DialerProxy(service, bridge)
        )
        // The null receiver means the looked-up method is invoked as a static method.
        initDns.invoke(null, controller, "1.1.1.1:53")
    }

    override fun queryBridge(path: String, optionsJson: String): String {
        // Only builds and returns the JSON and runs nothing, but it still updates the shared
        // options.
        options = ConfigParser.parseConfig(optionsJson, options.sessionName)
        val raw = File(path).readText()
        val normalized = OutboundConverter.normalizeOutbounds(raw, options)
        return XrayConfigBuilder.INSTANCE.buildConfig(normalized, false, options).configJson
    }

    override fun writeConfig(path: String, content: String) {
        throw UnsupportedOperationException("libXray Android outbound switching is not implemented yet")
    }

    override fun loadConfig(path: String) {
        throw UnsupportedOperationException("libXray Android url tests are not implemented yet")
    }

    override fun invokeBridge(configPath: String, validatePath: String) {
        val bridge = requireBackend()
        val inputFile = File(configPath)
        val raw = inputFile.readText()
        val normalized = OutboundConverter.normalizeOutbounds(raw, options)
        val built = XrayConfigBuilder.INSTANCE.buildConfig(normalized, false, options).configJson
        // The scratch location prefers cacheDir, the reverse of getWorkingDir's order.
        val root = cacheDir ?: workingDir ?: assetsDir ?: File(".")
        // A blank validate path, or one naming the input file itself, is redirected to
        // validate-xray.json so the source profile is not overwritten.
        val target = if (validatePath.isBlank() || File(validatePath).absolutePath == inputFile.absolutePath) {
            root.mkdirs()
            File(root, "validate-xray.json")
        } else {
            File(validatePath)
        }
        target.parentFile?.mkdirs()
        target.writeText(built)
        // Only IllegalStateException is inspected; other exception types propagate unchanged.
        try {
            bridge.testXray(getWorkingDir(), getMphPath(), target.path)
        } catch (error: IllegalStateException) {
            // Failures that only report deprecation warnings are ignored.
            val message = error.message.orEmpty().trim()
            val lower = message.lowercase(Locale.ROOT)
            // An error is ignored only if its message has a deprecation phrase and no error
            // phrase: "field X is deprecated" is ignored, "deprecated option, failed to parse" is
            // rethrown, and so is an empty message.
            val warningOnly = message.isNotBlank() &&
                listOf("deprecated", "not recommended for using", "please migrate", "will be removed soon", "will be removed")
                    .any(lower::contains) &&
                !listOf(
                    "[error]", "fatal", "panic", "invalid config", "invalid json", "failed to",
                    "no such file", "not found", "unsupported", "exception"
                ).any(lower::contains)
            if (!warningOnly) {
                throw error
            }
        }
    }

    override fun createTunnel(configContent: String, service: XrayVpnService): TunnelEngine {
        val bridge = requireBackend()
        val sessionName = AppPrefs.getActiveProfileName()
        // Port arguments are 0, and the session name is the active profile name, or the stored
        // name when that is blank.
        val runtimeOptions = XrayAndroidOptions.copy(
            options, 0, 0, if (sessionName.isBlank()) options.sessionName else sessionName, 24
        )
        val normalized = OutboundConverter.normalizeOutbounds(configContent, runtimeOptions)
        val configJson = XrayConfigBuilder.INSTANCE.buildConfig(normalized, true, runtimeOptions)
        // This only wires the bridge, directories, config and service into a ServiceConfig;
        // nothing here starts the bridge.
        return ServiceConfig().apply {
            this.bridge = bridge
            this.workingDir = getWorkingDir()
            this.mphPath = getMphPath()
            this.config = configJson
            this.service = service
        }
    }

    override fun shutdown() {
        // Reading value initializes the bridge if it was never requested; a null bridge makes this
        // a no-op.
        backendHolder.value?.resetDns()
    }

    // Measures the round trip through the local HTTP proxy, retrying on failure.
    private fun measureDelay(port: Int, timeoutMs: Int, url: String): Int? {
        // There are up to four attempts with a 200 ms pause between them; the first non-null
        // timing wins, and null means every attempt failed.
        repeat(4) { attempt ->
            val result = runCatching {
                // Timing covers connect, request and the fully drained response body.
                val started = System.nanoTime()
                val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port))
                val connection = (URL(url).openConnection(proxy) as HttpURLConnection).apply {
                    connectTimeout = timeoutMs
                    readTimeout = timeoutMs
                    // Redirects are not followed, so a 3xx reply counts as a completed round trip.
                    instanceFollowRedirects = false
                    setRequestProperty("Connection", "close")
                }
                try {
                    val code = connection.responseCode
                    connection.inputStream?.use { input ->
                        input.copyTo(OutputStream.nullOutputStream())
                    }
                    val success = code == 200 || code == 204 || code in 300..399
                    // Any other status, or any exception, gives null for this attempt; for
                    // example, 153_400_000 ns elapsed yields 153 ms.
                    if (success) ((System.nanoTime() - started) / 1_000_000L).toInt() else null
                } finally {
                    connection.disconnect()
                }
            }.getOrNull()
            if (result != null) {
                return result
            }
            if (attempt < 3) {
                Thread.sleep(200L)
            }
        }
        return null
    }

    /**
     * The order is workingDir, assetsDir, cacheDir, then the relative current directory; the
     * mkdirs result is ignored.
     */
    fun getWorkingDir(): String {
        val dir = workingDir ?: assetsDir ?: cacheDir ?: File(".")
        dir.mkdirs()
        return dir.path
    }

    fun getMphPath(): String {
        // Unlike getWorkingDir, this prefers cacheDir over assetsDir; only the directory is
        // created, not the file.
        val dir = workingDir ?: cacheDir ?: assetsDir ?: File(".")
        dir.mkdirs()
        return File(dir, "xray.mph").path
    }

    private fun requireBackend(): LibXrayBridge =
        backendHolder.value
            ?: throw UnsupportedOperationException(
                "libXray backend unavailable in this build. Add libXray AAR to android/app/libs and build with -PenableLibXrayAar=true before enabling this backend."
            )
}
