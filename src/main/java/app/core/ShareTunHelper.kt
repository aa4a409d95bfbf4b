/*
 * One class serves several unrelated jobs: each constructor sets kind and fills the five untyped
 * slots host, activity, state, process and job with different objects. Only a and h branch on
 * kind; every other method casts the slots directly, so it works only on an instance from the
 * matching constructor. The share constructor feeds shareText, shareFiles and startChooser. The
 * VPN-service constructor feeds startTun2Socks and stopTun2Socks, which share the running flag,
 * the Process and the log-reader Job through the slots. Other constructors serve display lookups,
 * DefaultScheduler creation through get, and camera output linking.
 */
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
import android.view.Surface
import android.view.WindowManager
import androidx.camera.core.DynamicRange
import androidx.camera.core.Logger
import androidx.camera.core.impl.CameraInternal
import androidx.camera.core.impl.DeferrableSurface
import androidx.camera.core.impl.SessionConfig
import androidx.camera.core.impl.utils.Threads
import androidx.camera.core.impl.utils.executor.CameraXExecutors
import androidx.core.content.FileProvider
import androidx.core.util.Preconditions
import com.syteto.vpn.mira_vpn.bg.XrayVpnService
import com.google.android.datatransport.runtime.backends.BackendRegistry
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import dev.fluttercommunity.plus.share.SharePlusPendingIntent
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipFile
import javax.crypto.Cipher
import javax.inject.Provider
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
import io.flutter.embedding.engine.systemchannels.PlatformChannel
import io.flutter.plugin.common.EventChannel

class ShareTunHelper : R2.h_2, Provider<Any?>, r2.j_2 {
    /**
     * Picks the meaning of the slots and the branch taken in a and h: 9 selects the migration
     * fallback branch, and any other value takes the biometric branch.
     */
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

    /**
     * Sets only kind and leaves every slot null. The fields must be assigned before calling a
     * method that casts them; build reports the ones still null.
     */
    constructor(kind: Int) {
        this.kind = kind
    }
    /**
     * Stores the context needed later by the a and h callbacks; kind decides which branch reads
     * the slots.
     */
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
     * activity starts null, so file contexts fall back to host and startChooser takes the new-task
     * path until an Activity is assigned. Both lazies are evaluated on first use, so the authority
     * uses whichever Activity is set at that moment.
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
    /**
     * display and deviceOrientation need this constructor, because they cast host to Activity.
     */
    constructor(activity: Activity) {
        this.kind = 5
        this.host = activity
        this.job = B2.g(this)
    }
    /**
     * The providers are resolved only inside get, so each call builds a new DefaultScheduler from
     * fresh provider results.
     */
    constructor(
        executorProvider: Provider<*>?,
        backendRegistryProvider: Provider<*>?,
        workSchedulerProvider: Y0.j_2?,
        eventStoreProvider: Provider<*>?,
        guardProvider: Provider<*>?
    ) {
        this.kind = 8
        this.host = executorProvider
        this.activity = backendRegistryProvider
        this.state = workSchedulerProvider
        this.process = eventStoreProvider
        this.job = guardProvider
    }
    /**
     * SupervisorJob keeps a failure in one launched coroutine (log reader, fd sender or process
     * waiter) from cancelling the others. The IO dispatcher suits their blocking work, and the
     * flag stays false until a process is started.
     */
    constructor(service: XrayVpnService) {
        this.kind = 11
        this.host = service
        this.activity = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        this.state = AtomicBoolean(false)
    }
    constructor(primaryCamera: CameraInternal, secondaryCamera: CameraInternal, surfaceRequest: N.e_2) {
        this.kind = 7
        this.activity = primaryCamera
        this.state = secondaryCamera
        this.host = surfaceRequest
    }

    /**
     * Completes the success path of an asynchronous step. Kind 9 finishes the storage migration;
     * any other kind finishes the non-biometric to biometric migration. In both branches exactly
     * one completion call is made.
     */
    override fun a(result: Any?) {
        when (kind) {
            9 -> {
                val target = result as Void?
                val completion = process as Y0.j_2
                val cipherPreferences = activity as SharedPreferences
                val encryptedPreferences = host as s2.e_2
                val secureStorage = job as r2.f_2
                try {
                    // c is switched to cipherPreferences only after s returns. If s throws, the catch
                    // sets c to encryptedPreferences instead.
                    secureStorage.s(encryptedPreferences, cipherPreferences, secureStorage.d)

                    secureStorage.c = cipherPreferences

                    Log.i(
                        "FlutterSecureStorage",
                        "Migration completed successfully. Now using custom cipher storage."
                    )
                    val migrationState = state as n1.n_2
                    r2.f_2.y(migrationState)
                    completion.a(null)
                } catch (e: Exception) {
                    Log.e(
                        "FlutterSecureStorage",
                        "Migration failed. Falling back to EncryptedSharedPreferences.",
                        e
                    )
                    secureStorage.c = encryptedPreferences
                    // Both outcomes complete with null, so the caller goes on either
                    // way. Only the chosen storage differs.
                    completion.a(null)
                }
            }
            else -> {
                i0.b_2.v(result)
                val callback = process as D.f_2
                val secureStorage = job as r2.f_2
                try {
                    Log.d("FlutterSecureStorage", "Step 5/6: Initializing current biometric cipher...")
                    val cipher = (host as Cipher)
                    // secureStorage.d is assigned only after the following data call returns. If
                    // either call throws, d keeps its old value and the error goes to callback.h
                    // instead of callback.a.
                    val key = secureStorage.e.d(secureStorage.b, cipher)
                    Log.d("FlutterSecureStorage", "Step 6/6: Encrypting all data with current biometric cipher...")
                    @Suppress("UNCHECKED_CAST")
                    val data = activity as HashMap<String, Any?>
                    val cipherPreferences = (state as SharedPreferences)
                    r2.f_2.e(data, cipherPreferences, key)
                    secureStorage.d = key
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

    /**
     * Checks all five slots before throwing, so one message lists every missing property. For
     * example, with surface and dynamicRange null the message is "Missing required properties:
     * surface dynamicRange".
     */
    fun build(): SessionConfig.OutputConfig {
        var missingProperty = ""
        if ((host as DeferrableSurface?) == null) missingProperty += " surface"
        if ((activity as List<*>?) == null) missingProperty += " sharedSurfaces"
        if ((state as Int?) == null) missingProperty += " mirrorMode"
        if ((process as Int?) == null) missingProperty += " surfaceGroupId"
        if ((job as DynamicRange?) == null) missingProperty += " dynamicRange"
        if (missingProperty.isNotEmpty()) {
            throw IllegalStateException("Missing required properties:" + missingProperty)
        }
        return SessionConfig.OutputConfig(
            host as DeferrableSurface,
            activity as List<*>,
            state as Int,
            process as Int,
            job as DynamicRange
        )
    }

    /**
     * Builds one info object for each camera input from the output key's a and b parts. The camera
     * itself is passed only when that input's c flag is set, and null otherwise. It then links the
     * output edge once and chains the result on a direct executor.
     */
    fun sendSurfaceOutput(
        primaryCameraInternal: CameraInternal,
        secondaryCameraInternal: CameraInternal,
        primaryInput: M.m_2,
        secondaryInput: M.m_2,
        output: Map.Entry<*, *>
    ) {
        val outputEdge = output.value as M.m_2
        Logger.d("DualSurfaceProcessorNode", "     -> outputEdge = $outputEdge")
        val primarySize = primaryInput.g.a
        val primaryCropRect = (output.key as N.a_2).a.d
        val primaryCamera = if (primaryInput.c) primaryCameraInternal else null
        val primaryRotation = (output.key as N.a_2).a.f
        val primaryMirroring = (output.key as N.a_2).a.g
        val primaryInfo = y.i_2(primarySize, primaryCropRect, primaryCamera, primaryRotation, primaryMirroring)
        val secondarySize = secondaryInput.g.a
        val secondaryCropRect = (output.key as N.a_2).b.d
        val secondaryCamera = if (secondaryInput.c) secondaryCameraInternal else null
        val secondaryRotation = (output.key as N.a_2).b.f
        val secondaryMirroring = (output.key as N.a_2).b.g
        val secondaryInfo = y.i_2(secondarySize, secondaryCropRect, secondaryCamera, secondaryRotation, secondaryMirroring)

        val primaryFormat = (output.key as N.a_2).a.c

        // Throws unless it runs on the main thread, and this check comes before the edge is
        // touched.
        Threads.checkMainThread()
        outputEdge.a()
        // The j flag is set right after this check, so a second link attempt on the same edge
        // fails with IllegalStateException.
        Preconditions.checkState(!outputEdge.j, "Consumer can only be linked once.")
        outputEdge.j = true
        val linkTarget = outputEdge.l
        // The direct executor runs the transformation on whichever thread completes
        // linkTarget.c().
        val future = H.i_2.g(linkTarget.c(), M.j_2(outputEdge, linkTarget, primaryFormat, primaryInfo, secondaryInfo), CameraXExecutors.directExecutor())

        val callback = k_2(this, outputEdge, 21)
        val executor = CameraXExecutors.directExecutor()
        val handler = H.h_2(future, 0, callback)

        future.a(handler, executor)
    }

    @Suppress("deprecation")
    fun display(): Display {
        val context = host as Activity

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.display?.let {
                return it
            }
        }
        val windowManager =
            context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return windowManager.defaultDisplay
    }

    /**
     * Resolves the share_plus folder under the cache of the Activity if one is set, or else the
     * host context. It does not create the folder.
     */
    fun shareCacheFolder(): File {
        val context = (activity as Activity?) ?: (host as Context)
        val cacheDir = context.cacheDir
        return File(cacheDir, "share_plus")
    }

    fun deviceOrientation(): PlatformChannel.DeviceOrientation {
        // ROTATION_0 and any other value map to PORTRAIT_UP.
        return when (display().rotation) {
            Surface.ROTATION_90 -> PlatformChannel.DeviceOrientation.LANDSCAPE_LEFT
            Surface.ROTATION_180 -> PlatformChannel.DeviceOrientation.PORTRAIT_DOWN
            Surface.ROTATION_270 -> PlatformChannel.DeviceOrientation.LANDSCAPE_RIGHT
            else -> PlatformChannel.DeviceOrientation.PORTRAIT_UP
        }
    }

    /**
     * Calls each provider's get on every invocation and hands the five results to DefaultScheduler
     * in constructor order.
     */
    override fun get(): Any? {
        val executor = (host as Provider<*>).get() as Executor
        val backendRegistry = (activity as Provider<*>).get() as BackendRegistry
        val workScheduler = (state as Y0.j_2).get() as WorkScheduler
        val eventStore = (process as Provider<*>).get() as EventStore
        val guard = (job as Provider<*>).get() as SynchronizationGuard
        return DefaultScheduler(executor, backendRegistry, workScheduler, eventStore, guard)
    }

    /**
     * Handles the failure path. Kind 9 still completes with null, so its caller carries on with
     * EncryptedSharedPreferences. Other kinds report a new exception that keeps the original as
     * its cause.
     */
    override fun h(exception: Exception) {
        when (kind) {
            9 -> {
                // Fallback: keep using EncryptedSharedPreferences
                Log.e(
                    "FlutterSecureStorage",
                    "Cipher initialization failed during migration. Using EncryptedSharedPreferences.",
                    exception
                )
                val secureStorage = job as r2.f_2
                val encryptedPreferences = host as s2.e_2
                secureStorage.c = encryptedPreferences
                val completion = process as Y0.j_2
                completion.a(null)
            }
            else -> {
                Log.e("FlutterSecureStorage", "Biometric authentication failed for migration", exception)
                val callback = process as D.f_2
                callback.h(Exception("Migration cancelled: Biometric authentication failed", exception))
            }
        }
    }

    /**
     * Request code 0 and FLAG_UPDATE_CURRENT make repeated shares reuse one broadcast
     * PendingIntent. Its IntentSender lets the chooser report the picked target to
     * SharePlusPendingIntent. On API 31+ the lazy adds FLAG_MUTABLE.
     */
    fun shareText(text: String, subject: String?) {
        val context = host as Context
        val shareIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            if (subject != null) putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        val pendingIntent: PendingIntent = PendingIntent.getBroadcast(
            context, 0, Intent(context, SharePlusPendingIntent::class.java),
            ((job as Lazy<*>).value as Number).toInt() or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val chooserIntent: Intent =
            Intent.createChooser(shareIntent, null, pendingIntent.intentSender)
        startChooser(chooserIntent)
    }

    @Throws(IOException::class)
    fun shareFiles(paths: List<String>, mimeTypes: List<String>?, message: String?, subject: String?) {

        val context = host as Context
        val shareFolder = shareCacheFolder()
        val children = shareFolder.listFiles()
        // Entries are deleted and the folder removed only when it has entries; an existing empty
        // folder is kept. Results of delete are ignored.
        if (shareFolder.exists() && children != null && children.isNotEmpty()) {
            for (child in children) {
                child.delete()
            }
            shareFolder.delete()
        }

        val uris = paths.map { path ->
            val file = File(path)
            var insideShareFolder = false
            try {
                val canonicalPath = file.canonicalPath
                // A source whose canonical path starts with the folder's canonical path throws
                // IOException. map stops at that throw, so no share happens for any path.
                insideShareFolder = canonicalPath.startsWith(shareCacheFolder().canonicalPath)
            } catch (e: IOException) {
                // Treated as not located in the share folder
            }
            if (insideShareFolder) {
                throw IOException("Shared file can not be located in '${shareCacheFolder().canonicalPath}'")
            } else {
                val shareFolder = shareCacheFolder()
                if (!shareFolder.exists()) {
                    shareFolder.mkdirs()
                }
                val targetFile = File(shareFolder, file.name).also {
                    file.copyTo(it, true)
                }
                val shareContext = (activity as Activity?) ?: context
                return@map FileProvider.getUriForFile(shareContext, (process as Lazy<*>).value as String, targetFile)
            }
        }

        val shareIntent: Intent = Intent()
        // The text-only path is used only with no files and a non-blank message. With no files and
        // a blank or null message, the code continues to SEND_MULTIPLE with an empty list.
        if (uris.isEmpty() && !message.isNullOrBlank()) {
            shareText(message, subject)
        } else {
            if (uris.size == 1) {
                val type = if (!mimeTypes.isNullOrEmpty()) mimeTypes.first() else "*/*"
                shareIntent.setAction("android.intent.action.SEND")
                shareIntent.setType(type)
                shareIntent.putExtra("android.intent.extra.STREAM", uris.first())
            } else {
                shareIntent.setAction("android.intent.action.SEND_MULTIPLE")
                var type: String = "*/*"
                val typeDivider: String = "/*"
                if (mimeTypes != null && mimeTypes.isNotEmpty()) {
                    if (mimeTypes.size == 1) {
                        type = mimeTypes.first()
                    } else {
                        // Narrow to a common type, or to "group/*" when only the group matches
                        var commonType = mimeTypes.first()
                        var matched = true
                        // This branch always has at least two types, so the loop runs from index 1
                        // through lastIndex.
                        if (mimeTypes.lastIndex >= 1) {
                            var i = 1
                            while (true) {
                                if (commonType != mimeTypes[i]) {
                                    if (mimeTypeGroup(commonType) != mimeTypeGroup(mimeTypes[i])) {
                                        matched = false
                                        break
                                    }
                                    commonType = mimeTypeGroup(mimeTypes[i]) + typeDivider
                                }
                                if (i == mimeTypes.lastIndex) break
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
            // The flag covers the receiver of the intent itself. The loop below also grants read
            // and write on each URI to every app that resolves the chooser intent.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, Intent(context, SharePlusPendingIntent::class.java),
                ((job as Lazy<*>).value as Number).toInt() or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val chooserIntent = Intent.createChooser(shareIntent, null, pendingIntent.intentSender)
            val launchContext = (activity as Activity?) ?: context

            val resInfoList =
                launchContext.packageManager.queryIntentActivities(
                    chooserIntent,
                    PackageManager.MATCH_DEFAULT_ONLY
                )

            resInfoList.forEach { resolveInfo ->
                val packageName = resolveInfo.activityInfo.packageName
                uris.forEach { uri ->
                    val shareContext = (activity as Activity?) ?: context
                    val grantFlags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    shareContext.grantUriPermission(packageName, uri, grantFlags)
                }
            }

            startChooser(chooserIntent)
        }
    }

    @Throws(IOException::class)
    fun startTun2Socks(
        vpnInterface: ParcelFileDescriptor,
        options: Tun2SocksOptions
    ) {
        val processScope = activity as CoroutineScope
        val socketAbsolutePath: String = options.unixSocketName
        // Stopping first ensures that the Process and Job slots are not overwritten while an older
        // process still runs.
        stopTun2Socks()
        val service = host as XrayVpnService
        val filesDir: File = service.filesDir
        filesDir.mkdirs()
        val pkgInfo = service.applicationInfo
        var tun2socksFile = File(pkgInfo.nativeLibraryDir, "libtun2socks.so")
        if (tun2socksFile.exists()) {
            Log.d("A/Tun2Socks", "Using nativeLibraryDir tun2socks binary at ${tun2socksFile.absolutePath}")
        } else {
            val tun2socksDir = File(filesDir, "tun2socks")
            tun2socksDir.mkdirs()
            val tun2socksBin = File(tun2socksDir, "libtun2socks.so")
            tun2socksFile = tun2socksBin
            // A cached copy is reused only if it exists and is non-empty; otherwise it is
            // extracted again.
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
                // distinct drops a path that appears both as the base APK and among the splits, so
                // no archive is scanned twice.
                val apkPaths = apkCandidates.distinct()
                Log.d(
                    "A/Tun2Socks",
                    "Searching tun2socks in APK splits. sourceDir=${service.applicationInfo.sourceDir}, splitSourceDirs=${service.applicationInfo.splitSourceDirs?.joinToString() ?: "[]"}, supportedAbis=${Build.SUPPORTED_ABIS.joinToString()}"
                )
                // ABIs are tried in the device's preference order, and for each one the first APK
                // holding lib/<abi>/libtun2socks.so wins. For example, with [arm64-v8a,
                // armeabi-v7a], where only a split holds the armeabi-v7a entry, that split is
                // picked. An unreadable APK counts as lacking the entry.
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
                // The archive is reopened to read the chosen entry, and the output stream
                // overwrites any partial earlier copy.
                ZipFile(apkPath).use { zipFile ->
                    val zipEntry = zipFile.getEntry(entryName)
                        ?: throw IllegalStateException("APK entry $entryName not found")
                    zipFile.getInputStream(zipEntry).use { input ->
                        FileOutputStream(tun2socksFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                }
                // The true second argument restricts each permission to the owner.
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
            // A fixed /30 mask is paired with options.ipv4Router.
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
            // The DNS gateway option is added only when a port is set, and it always points at the
            // loopback address.
            val dnsPort = options.dnsGatewayPort
            if (dnsPort != null) {
                add("--dnsgw")
                add("127.0.0.1:${dnsPort}")
            }
        }
        Log.d("A/Tun2Socks", "Starting tun2socks: ${command.joinToString(" ")}")
        // stderr is merged into stdout so one reader sees all output. filesDir becomes the process
        // working directory.
        val process = ProcessBuilder(command)
            .directory(filesDir)
            .redirectErrorStream(true)
            .start()
        this.process = process
        (this.state as AtomicBoolean).set(true)
        this.job = processScope.launch(block = TunLogReader(this, null, process) as suspend CoroutineScope.() -> Unit)
        val fileDescriptor = vpnInterface.fileDescriptor
        // The socket path is resolved against filesDir, the same directory the process runs in.
        val socketFile = File(filesDir, socketAbsolutePath)

        // Hand the TUN file descriptor to tun2socks over its control socket
        processScope.launch(block = TunFdSender(this, socketFile, fileDescriptor, null) as suspend CoroutineScope.() -> Unit)
        // The waiter's Job is not stored, so stopTun2Socks does not cancel it.
        processScope.launch(block = ProcessWaiter(this, null, process) as suspend CoroutineScope.() -> Unit)
    }

    /**
     * With an Activity the chooser starts for a result using request code 22643. Without one, it
     * starts from host with a new-task flag. Only the first call that flips pending from false to
     * true sends the "unavailable" result to any waiting callback and then clears it.
     */
    fun startChooser(intent: Intent) {
        val currentActivity = activity as Activity?
        if (currentActivity != null) {
            currentActivity.startActivityForResult(intent, 22643)
        } else {
            // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val shareIntentManager = this.state as SharePendingHandler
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

    /**
     * The flag is cleared first, then the reader is cancelled, stdout is closed, and the process
     * is destroyed. Each close or destroy step runs in its own runCatching, so a failure does not
     * skip the next step. When nothing is running, every step does nothing.
     */
    fun stopTun2Socks() {
        (this.state as AtomicBoolean).set(false)
        val readerJob = this.job as Job?
        readerJob?.cancel()
        this.job = null

        runCatching {
            val process = this.process as Process?
            val inputStream = process?.inputStream

            inputStream?.close()
        }
        runCatching {
            val process = this.process as Process?
            process?.destroy()
        }
        this.process = null
    }

    /**
     * Clears the sink stored by s.
     */
    override fun onCancel() {
        this.activity = null
    }

    /**
     * Stores the EventSink in the activity slot.
     */
    override fun s(sink: EventChannel.EventSink) {
        activity = sink
    }

    companion object {
        @JvmStatic
        fun mimeTypeGroup(mimeType: String?): String {
            if (mimeType?.contains("/") == true) {
                val index: Int = mimeType.indexOf("/")
                return mimeType.substring(0, index)
            }

            return "*"
        }
    }
}
