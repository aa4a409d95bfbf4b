package app.core

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.Display
import android.view.WindowManager
import androidx.core.content.FileProvider
import com.syteto.vpn.mira_vpn.bg.XrayVpnService
import dev.fluttercommunity.plus.share.SharePlusPendingIntent
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipFile
import javax.crypto.Cipher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.provider.SharePendingHandler
import app.xray.ProcessWaiter
import app.xray.Tun2SocksOptions
import app.xray.TunFdSender
import app.xray.TunLogReader
import io.flutter.plugin.common.EventChannel

/**
 * Which fields hold what depends on kind, which each constructor sets. Every method casts the
 * fields for one kind only, so a call made under another kind fails with a ClassCastException.
 */
class ShareTunHelper : R2.h_2, a1.b_2, r2.j_2 {
    val kind: Int
    @JvmField
    var host: Any? = null
    @JvmField
    var activity: Any? = null
    @JvmField
    var state: Any? = null
    @JvmField
    var process: Any? = null
    @JvmField
    var job: Any? = null

    constructor(kind: Int) {
        this.kind = kind
    }
    constructor(
        job: r2.f_2?,
        host: Any?,
        activity: Any?,
        state: Any?,
        process: r2.j_2?,
        kind: Int
    ) {
        this.kind = kind
        this.job = job
        this.host = host
        this.activity = activity
        this.state = state
        this.process = process
    }
    /**
     * Both lazies use activity first and host second, so the authority and the cipher flags follow
     * whichever context is attached when they are first read.
     */
    constructor(context: Context, manager: SharePendingHandler) {
        this.kind = 4
        this.host = context
        this.activity = null
        this.state = manager
        // Authority used for FileProvider URIs
        this.process = lazy { "${((activity as Activity?) ?: (host as Context)).packageName}.flutter.share_provider" }
        // Extra flags for the chooser's PendingIntent
        this.job = lazy { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0 }
    }
    constructor(activity: Activity) {
        this.kind = 5
        this.host = activity
        this.job = B2.g(this)
    }
    constructor(
        context: Z2.a_2?,
        signalEvent: Z2.a_2?,
        executorProvider: Y0.j_2?,
        targetFrameRateProvider: Z2.a_2?,
        useCaseConfigProvider: Z2.a_2?
    ) {
        this.kind = 8
        this.host = context
        this.activity = signalEvent
        this.state = executorProvider
        this.process = targetFrameRateProvider
        this.job = useCaseConfigProvider
    }
    /**
     * SupervisorJob keeps one failing child from cancelling the other coroutines in this scope.
     * state is true only while a tun2socks process is meant to be running.
     */
    constructor(service: XrayVpnService) {
        this.kind = 11
        this.host = service
        this.activity = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        this.state = AtomicBoolean(false)
    }
    constructor(context: E.E_2, surface: E.E_2, surfaceRequest: N.e_2) {
        this.kind = 7
        this.activity = context
        this.state = surface
        this.host = surfaceRequest
    }

    override fun a(result: Any?) {
        when (kind) {
            9 -> {
                val target = result as Void?
                val addCallback = process as Y0.j_2
                val legacyStorage = activity as SharedPreferences
                val options = host as s2.e_2
                val secureStorage = job as r2.f_2
                try {
                    // c is switched to legacyStorage only after s returns. If s throws, the catch
                    // sets c to options instead.
                    secureStorage.s(options, legacyStorage, secureStorage.d)

                    secureStorage.c = legacyStorage

                    Log.i(
                        "FlutterSecureStorage",
                        "Migration completed successfully. Now using custom cipher storage."
                    )
                    val migrationState = state as n1.n_2
                    r2.f_2.y(migrationState)
                    addCallback.a(null)
                } catch (e: Exception) {
                    Log.e(
                        "FlutterSecureStorage",
                        "Migration failed. Falling back to EncryptedSharedPreferences.",
                        e
                    )
                    secureStorage.c = options
                    // Both outcomes complete addCallback with null, so the caller goes on either
                    // way. Only the chosen storage differs.
                    addCallback.a(null)
                }
            }
            else -> {
                i0.b_2.v(result)
                val callback = process as D.f_2
                val radiusInDp = job as r2.f_2
                try {
                    Log.d("FlutterSecureStorage", "Step 5/6: Initializing current biometric cipher...")
                    val r = (host as Cipher)
                    val key = radiusInDp.e.d(radiusInDp.b, r)
                    Log.d("FlutterSecureStorage", "Step 6/6: Encrypting all data with current biometric cipher...")
                    @Suppress("UNCHECKED_CAST")
                    val data = activity as HashMap<String, Any?>
                    val legacyStorage = (state as SharedPreferences)
                    r2.f_2.e(data, legacyStorage, key)
                    // d takes the new key only after all data is encrypted with it. A failure
                    // leaves the old d in place and reports through callback.h.
                    radiusInDp.d = key
                    Log.i(
                        "FlutterSecureStorage",
                        "Non-biometric→Biometric migration completed! Data now requires biometric authentication."
                    )
                    callback.a(null)
                } catch (e: Exception) {
                    Log.e("FlutterSecureStorage", "Failed to complete migration after authentication", e)
                    callback.h(e)
                }
            }
        }
    }

    fun b(): E.j_2 {
        // All missing names are collected before throwing. With surface and mirrorMode null, the
        // message is "Missing required properties: surface mirrorMode".
        var missingProperty = ""
        if ((host as E.Z_2?) == null) missingProperty += " surface"
        if ((activity as List<*>?) == null) missingProperty += " sharedSurfaces"
        if ((state as Int?) == null) missingProperty += " mirrorMode"
        if ((process as Int?) == null) missingProperty += " surfaceGroupId"
        if ((job as y.A_2?) == null) missingProperty += " dynamicRange"
        if (missingProperty.isNotEmpty()) {
            throw IllegalStateException("Missing required properties:" + missingProperty)
        }
        return E.j_2(
            host as E.Z_2,
            activity as List<*>,
            state as Int,
            process as Int,
            job as y.A_2
        )
    }

    fun c(
        requestGraph: E.E_2,
        secondRequestGraph: E.E_2,
        context: M.m_2,
        surface: M.m_2,
        pair: Map.Entry<*, *>
    ) {
        val context2 = pair.value as M.m_2
        I7.a("DualSurfaceProcessorNode", "     -> outputEdge = $context2")
        val context1 = context.g.a
        val key = (pair.key as N.a_2).a.d
        val primaryCamera = if (context.c) requestGraph else null
        val frameRateRange = (pair.key as N.a_2).a.f
        val bufferAllocator = (pair.key as N.a_2).a.g
        val primaryInfo = y.i_2(context1, key, primaryCamera, frameRateRange, bufferAllocator)
        val secondarySize = surface.g.a
        val key2 = (pair.key as N.a_2).b.d
        val secondaryCamera = if (surface.c) secondRequestGraph else null
        val secondaryRotation = (pair.key as N.a_2).b.f
        val secondaryMirroring = (pair.key as N.a_2).b.g
        val y2 = y.i_2(secondarySize, key2, secondaryCamera, secondaryRotation, secondaryMirroring)

        val primaryFormat = (pair.key as N.a_2).a.c

        g1_2.a()
        context2.a()
        // j is checked before it is set, so a second link of the same consumer hits this check.
        E6.e("Consumer can only be linked once.", !context2.j)
        context2.j = true
        val linkTarget = context2.l
        val future = H.i_2.g(linkTarget.c(), M.j_2(context2, linkTarget, primaryFormat, primaryInfo, y2), i1.d())

        val callback = k_2(this, context2, 21)
        val frame = i1.d()
        val handler = H.h_2(future, 0, callback)

        future.a(handler, frame)
    }

    @Suppress("deprecation")
    fun d(): Display {
        val context = host as Activity

        // On R and later, Activity.display can be null. In that case the deprecated defaultDisplay
        // is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.display?.let {
                return it
            }
        }
        val windowManager =
            context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return windowManager.defaultDisplay
    }

    fun f(): File {
        val context = (activity as Activity?) ?: (host as Context)
        val cacheDir = context.cacheDir
        return File(cacheDir, "share_plus")
    }

    fun g(): Q2.g {
        // 1, 2 and 3 are Surface.ROTATION_90, 180 and 270. 0 and any other value map to
        // PORTRAIT_UP.
        return when (d().rotation) {
            1 -> Q2.g.LANDSCAPE_LEFT
            2 -> Q2.g.PORTRAIT_DOWN
            3 -> Q2.g.LANDSCAPE_RIGHT
            else -> Q2.g.PORTRAIT_UP
        }
    }

    /**
     * Each provider is resolved again on every call.
     */
    override fun get(): Any? {
        val executor = (host as Z2.a_2).get() as Executor
        val backendRegistry = (activity as Z2.a_2).get() as Z0.f_2
        val workScheduler = (state as Y0.j_2).get() as d1.d_2
        val eventStore = (process as Z2.a_2).get() as e1.c_2
        val guard = (job as Z2.a_2).get() as f1.c_2
        return c1.b_2(executor, backendRegistry, workScheduler, eventStore, guard)
    }

    override fun h(exception: Exception) {
        when (kind) {
            9 -> {
                // Fallback: keep using EncryptedSharedPreferences
                Log.e(
                    "FlutterSecureStorage",
                    "Cipher initialization failed during migration. Using EncryptedSharedPreferences.",
                    exception
                )
                val radiusInDp = job as r2.f_2
                val legacyStorage = host as s2.e_2
                // If the cipher fails, the legacy storage stays in use and the caller is still
                // completed with null.
                radiusInDp.c = legacyStorage
                val addCallback = process as Y0.j_2
                addCallback.a(null)
            }
            else -> {
                Log.e("FlutterSecureStorage", "Biometric authentication failed for migration", exception)
                val callback = process as D.f_2
                callback.h(Exception("Migration cancelled: Biometric authentication failed", exception))
            }
        }
    }

    fun i(text: String, subject: String?) {
        val context = host as Context
        val shareIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            if (subject != null) putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        // The same request code 0 with FLAG_UPDATE_CURRENT reuses and updates one PendingIntent.
        val newInstance: PendingIntent = PendingIntent.getBroadcast(
            context, 0, Intent(context, SharePlusPendingIntent::class.java),
            ((job as Lazy<*>).value as Number).toInt() or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val chooserIntent: Intent =
            Intent.createChooser(shareIntent, null, newInstance.intentSender)
        l(chooserIntent)
    }

    @Throws(IOException::class)
    fun j(paths: List<String>, mimeTypes: List<String>?, message: String?, subject: String?) {

        val context = host as Context
        val mainThread = f()
        val children = mainThread.listFiles()
        // The share folder is cleared before each share. An existing but empty folder is left as
        // it is.
        if (mainThread.exists() && children != null && children.isNotEmpty()) {
            for (child in children) {
                child.delete()
            }
            mainThread.delete()
        }

        val uris = paths.map { path ->
            val file = File(path)
            var duplicate = false
            try {
                val canonicalPath = file.canonicalPath
                // A path whose canonical form starts with the share folder's path is rejected. If
                // canonicalPath throws, the path counts as outside.
                duplicate = canonicalPath.startsWith(f().canonicalPath)
            } catch (e: IOException) {
                // Treated as not located in the share folder
            }
            if (duplicate) {
                throw IOException("Shared file can not be located in '${f().canonicalPath}'")
            } else {
                val shareFolder = f()
                if (!shareFolder.exists()) {
                    shareFolder.mkdirs()
                }
                // Only the file name is kept. Two paths with the same name map to one target, and
                // the later copy replaces the earlier.
                val targetFile = File(shareFolder, file.name).also {
                    file.copyTo(it, true)
                }
                val primaryResult = (activity as Activity?) ?: context
                return@map FileProvider.getUriForFile(primaryResult, (process as Lazy<*>).value as String, targetFile)
            }
        }

        val shareIntent: Intent = Intent()
        // No files plus a non-blank message sends plain text. No files with a blank message takes
        // the multiple-file branch with an empty list.
        if (uris.isEmpty() && !message.isNullOrBlank()) {
            i(message, subject)
        } else {
            if (uris.size == 1) {
                // With one file, only the first MIME type is used, even if more are given.
                val type = if (!mimeTypes.isNullOrEmpty()) mimeTypes.first() else "*/*"
                shareIntent.setAction("android.intent.action.SEND")
                shareIntent.setType(type)
                shareIntent.putExtra("android.intent.extra.STREAM", uris.first())
            } else {
                shareIntent.setAction("android.intent.action.SEND_MULTIPLE")
                val mimeType = mimeTypes
                var type: String = "*/*"
                val typeDivider: String = "/*"
                if (mimeType != null && mimeType.isNotEmpty()) {
                    if (mimeType.size == 1) {
                        type = mimeType.first()
                    } else {
                        // Narrow to a common type, or to "group/*" when only the group matches
                        var commonType = mimeType.first()
                        var matched = true
                        if (mimeType.lastIndex >= 1) {
                            var i = 1
                            while (true) {
                                if (commonType != mimeType[i]) {
                                    if (e(commonType) != e(mimeType[i])) {
                                        matched = false
                                        break
                                    }
                                    commonType = e(mimeType[i]) + typeDivider
                                }
                                if (i == mimeType.lastIndex) break
                                i++
                            }
                        }
                        if (matched) {
                            type = commonType
                        }
                    }
                }
                shareIntent.setType(type)
                shareIntent.putParcelableArrayListExtra("android.intent.extra.STREAM", ArrayList(uris))
            }
            message?.let {
                shareIntent.putExtra("android.intent.extra.TEXT", it)
            }
            subject?.let {
                shareIntent.putExtra("android.intent.extra.SUBJECT", it)
            }
            // 1 is FLAG_GRANT_READ_URI_PERMISSION.
            shareIntent.addFlags(1)
            val newInstance = PendingIntent.getBroadcast(
                context, 0, Intent(context, SharePlusPendingIntent::class.java),
                ((job as Lazy<*>).value as Number).toInt() or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val chooserIntent = Intent.createChooser(shareIntent, null, newInstance.intentSender)
            val result = (activity as Activity?) ?: context

            // Read and write are also granted to every package that resolves the chooser intent.
            val resInfoList =
                result.packageManager.queryIntentActivities(
                    chooserIntent,
                    PackageManager.MATCH_DEFAULT_ONLY
                )

            resInfoList.forEach { resolveInfo ->
                val packageName = resolveInfo.activityInfo.packageName
                uris.forEach { uri ->
                    val primaryResult = (activity as Activity?) ?: context
                    // 2 is write and 1 is read, so the combined value is 3.
                    val grantFlags = 2 or 1
                    primaryResult.grantUriPermission(packageName, uri, grantFlags)
                }
            }

            l(chooserIntent)
        }
    }

    @Throws(IOException::class)
    fun startTun2Socks(
        vpnInterface: ParcelFileDescriptor,
        options: Tun2SocksOptions
    ) {
        val processScope = activity as CoroutineScope
        val socketAbsolutePath: String = options.unixSocketName
        // Any earlier process, reader and sender are stopped first, so only one tun2socks runs per
        // helper.
        stopTun2Socks()
        val service = host as XrayVpnService
        val filesDir: File = service.filesDir
        filesDir.mkdirs()
        val pkgInfo = service.applicationInfo
        // A binary in nativeLibraryDir is used as is. Otherwise a copy is extracted into filesDir.
        var tun2socksFile = File(pkgInfo.nativeLibraryDir, "libtun2socks.so")
        if (tun2socksFile.exists()) {
            Log.d("A/Tun2Socks", "Using nativeLibraryDir tun2socks binary at ${tun2socksFile.absolutePath}")
        } else {
            val tun2socksDir = File(filesDir, "tun2socks")
            tun2socksDir.mkdirs()
            val tun2socksBin = File(tun2socksDir, "libtun2socks.so")
            tun2socksFile = tun2socksBin
            // The copy is extracted again if it is missing or zero bytes long.
            if (!tun2socksBin.exists() || tun2socksFile.length() <= 0L) {
                // Extract the binary from the base APK or one of its splits
                val baseApkPath = pkgInfo.sourceDir
                val apkCandidates = ArrayList<String>()
                if (baseApkPath != null && !baseApkPath.isBlank()) {
                    apkCandidates.add(pkgInfo.sourceDir)
                }
                val splitPaths = pkgInfo.splitSourceDirs
                if (splitPaths != null) {
                    for (splitPath in splitPaths) {
                        if (splitPath != null && !splitPath.isBlank()) {
                            apkCandidates.add(splitPath)
                        }
                    }
                }
                // distinct keeps a split that repeats the base path from being searched twice.
                val apkPaths = apkCandidates.distinct()
                Log.d(
                    "A/Tun2Socks",
                    "Searching tun2socks in APK splits. sourceDir=${service.applicationInfo.sourceDir}, splitSourceDirs=${service.applicationInfo.splitSourceDirs?.joinToString() ?: "[]"}, supportedAbis=${Build.SUPPORTED_ABIS.joinToString()}"
                )
                // ABIs are tried in the device's order of preference. The first ABI with an entry
                // in any APK wins.
                val binaryEntry = Build.SUPPORTED_ABIS.asSequence()
                    .mapNotNull { abi -> abi?.trim()?.takeIf { it.isNotEmpty() } }
                    .map { abi -> "lib/$abi/libtun2socks.so" }
                    .mapNotNull { entryName ->
                        apkPaths.firstOrNull { apkPath ->
                            runCatching { ZipFile(apkPath).use { it.getEntry(entryName) != null } }.getOrDefault(false)
                        }?.let { apkPath -> apkPath to entryName }
                    }
                    .firstOrNull()
                if (binaryEntry == null) {
                    throw IllegalStateException("tun2socks binary not found in APK for supported ABIs")
                }

                val apkPath = binaryEntry.first
                val entryName = binaryEntry.second
                ZipFile(apkPath).use { zipFile ->
                    val zipEntry = zipFile.getEntry(entryName)
                        ?: throw IllegalStateException("APK entry $entryName not found")
                    zipFile.getInputStream(zipEntry).use { input ->
                        FileOutputStream(tun2socksFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                }
                // The passing true limits read, execute and write to the owner.
                tun2socksFile.setReadable(true, true)
                tun2socksFile.setExecutable(true, true)
                tun2socksFile.setWritable(true, true)
                Log.d(
                    "A/Tun2Socks",
                    "Extracted tun2socks binary to ${tun2socksFile.absolutePath} from $apkPath::$entryName"
                )
            } else {
                tun2socksFile.setExecutable(true, true)
            }
        }

        val netifAddress: String = options.ipv4Router
        val socksAddress: String = "${options.socksServerHost}:${options.socksServerPort}"
        val mtu: String = options.mtu.toString()
        val level: String = options.logLevel
        val command = buildList<String> {
            add(tun2socksFile.absolutePath)
            add("--netif-ipaddr")
            add(netifAddress)
            add("--netif-netmask")
            // This is a /30 mask.
            add("255.255.255.252")
            add("--socks-server-addr")
            add(socksAddress)
            add("--tunmtu")
            add(mtu)
            add("--sock-path")
            add(socketAbsolutePath)
            add("--enable-udprelay")
            add("--loglevel")
            add(level)

            if (options.enableIpv6) {
                add("--netif-ip6addr")
                add(options.ipv6Router)
            }
            val dnsPort = options.dnsGatewayPort
            if (dnsPort != null) {
                add("--dnsgw")
                add("127.0.0.1:${dnsPort}")
            }
        }
        Log.d("A/Tun2Socks", "Starting tun2socks: ${command.joinToString(" ")}")
        // Merging stderr into stdout lets the one reader below drain both streams.
        val process = ProcessBuilder(command)
            .directory(filesDir)
            .redirectErrorStream(true)
            .start()
        this.process = process
        (this.state as AtomicBoolean).set(true)
        this.job = processScope.launch(block = TunLogReader(this, null, process) as suspend CoroutineScope.() -> Unit)
        val fileDescriptor = vpnInterface.fileDescriptor
        val socketFile = File(filesDir, socketAbsolutePath)

        // Hand the TUN file descriptor to tun2socks over its control socket
        processScope.launch(block = TunFdSender(this, socketFile, fileDescriptor, null) as suspend CoroutineScope.() -> Unit)
        processScope.launch(block = ProcessWaiter(this, null, process) as suspend CoroutineScope.() -> Unit)
    }

    fun l(intent: Intent) {
        val mainThread = activity as Activity?
        if (mainThread != null) {
            // A launch from an Activity goes through startActivityForResult.
            mainThread.startActivityForResult(intent, 22643)
        } else {
            // 268435456 is FLAG_ACTIVITY_NEW_TASK. A non-Activity context needs it to start an
            // activity.
            intent.addFlags(268435456)
            val shareIntentManager = this.state as SharePendingHandler
            // compareAndSet lets only the first launch without an activity answer the pending
            // event with "unavailable".
            if (shareIntentManager.pending.compareAndSet(false, true)) {
                val pendingEvent = shareIntentManager.shareCallback
                if (pendingEvent != null) {
                    pendingEvent.success("dev.fluttercommunity.plus/share/unavailable")
                    shareIntentManager.shareCallback = null
                }
            }
            (host as Context).startActivity(intent)
        }
    }

    fun stopTun2Socks() {
        (this.state as AtomicBoolean).set(false)
        val readerJob = this.job as Job?
        readerJob?.cancel()
        this.job = null

        // Closing the input stream ends the reader. Each step is wrapped separately so a failure
        // in one still runs the other.
        runCatching {
            val process = this.process as Process?
            val inputStream = process?.inputStream

            inputStream?.close()
        }
        runCatching {
            val process = this.process as Process?
            process?.destroy()
        }
        // This is safe to call when nothing runs, since each reference is null-checked.
        this.process = null
    }

    override fun onCancel() {
        // With activity cleared, sharing falls back to the host context and the new-task launch.
        this.activity = null
    }

    override fun s(g1: EventChannel.EventSink) {
        val generatedPluginRegistrant = g1
        activity = generatedPluginRegistrant
    }

    companion object {
        @JvmStatic
        fun e(contentUriString: String?): String {
            if (contentUriString?.contains("/") == true) {
                val index: Int = contentUriString.indexOf("/")
                return contentUriString.substring(0, index)
            }
            return "*"
        }
    }
}
