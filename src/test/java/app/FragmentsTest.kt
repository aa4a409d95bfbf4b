/*
 * Robolectric tests that call library and plugin code bundled into the app one public entry point
 * at a time. They cover camera quirks and use cases, fragment result routing, capture-option
 * futures, dispatch runnables, sharing and storage migration, and surface outputs. They also cover
 * sequences and coroutine contexts, compact collections and byte helpers, key pre-dispatch and
 * providers. Inputs are built directly, often through constructors taking a numeric kind, and the
 * assertions check return values or the fields left behind.
 */
package app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.hardware.camera2.CameraManager
import android.util.Size
import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import androidx.camera.core.DynamicRange
import androidx.camera.core.impl.CameraInternal
import androidx.camera.core.impl.DeferrableSurface
import androidx.camera.core.impl.ImageCaptureConfig
import androidx.camera.core.impl.MutableOptionsBundle
import androidx.camera.core.impl.UseCaseConfigFactory.CaptureType
import androidx.fragment.app.Fragment
import app.camera.QuirkSettings
import app.camera.TypedHolder
import app.core.ArrayAccumulator
import app.core.BindingRegistry3
import app.core.ByteArrayOps
import app.core.CompactHashTableOps
import app.core.ImageReaderFactory
import app.core.ImmutableArray
import app.core.ImmutableEntry
import app.core.JsonBuilders
import app.core.KeyEventPreDispatcher
import app.core.ShareTunHelper
import app.core.StringInterleaver
import app.core.ToggleCallback
import app.provider.AndroidCompat
import app.provider.LazyProvider
import app.provider.ServiceFactory
import app.provider.SharePendingHandler
import app.vpn.Constants
import app.vpn.NoopReceiver
import app.cache.ServiceHolder
import camera.info.QuirkRegistry
import camera.usecase.StreamUseCases
import camera2.control.CameraControlState
import camera2.control.CaptureOptionsAction
import camera2.control.DispatchRunnable
import com.google.android.datatransport.runtime.backends.BackendRegistry
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import coroutine.context.CombinedContext
import generation.GeneratorSequence
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.InetAddress
import java.util.AbstractMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import sequences.SearchState
import strings.DelimitedRangeIterator
import tasks.PendingRequest
import tasks.TaskQueue
import ui.fragment.FragmentStateException
import viewcompat.PreDispatchTag

/** The library and plugin code built into the app: each public call on a plain input. */
@RunWith(RobolectricTestRunner::class)
class FragmentsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun cameraQuirksAndViewports() {
        val surfaces = arrayListOf(DeferrableSurface(), DeferrableSurface())
        // With a quirk in the first registry, every surface in the list gets closed; with both
        // registries empty, the surface stays open.
        QuirkSettings(QuirkRegistry(listOf(androidx.camera.camera2.internal.compat.quirk.PreviewOrientationIncorrectQuirk())), QuirkRegistry(emptyList<Any>()))
            .forceCloseSurfaces(surfaces)
        assertTrue(surfaces.all { it.closed })
        val untouched = arrayListOf(DeferrableSurface())
        QuirkSettings(QuirkRegistry(emptyList<Any>()), QuirkRegistry(emptyList<Any>())).forceCloseSurfaces(untouched)
        assertFalse(untouched[0].closed)

        val holder = TypedHolder(Size(640, 480), Rect(0, 0, 640, 480), 90)
        val spec = camera.core.ViewportSpec(Size(640, 480), Rect(0, 0, 640, 480), 90)
        // TypedHolder must match camera.core.ViewportSpec built from the same size, crop rect and
        // rotation in hashCode, toString and equals.
        assertEquals(spec.hashCode(), holder.hashCode())
        assertEquals(spec.toString(), holder.toString())
        assertTrue(holder.equals(spec))
        assertTrue(holder.equals(TypedHolder(Size(640, 480), Rect(0, 0, 640, 480), 90)))
        // STREAM_SHARING with use case 3 passes with both PREVIEW and VIDEO_CAPTURE listed but
        // fails with PREVIEW alone.
        assertTrue(StreamUseCases.supportsUseCase(CaptureType.IMAGE_CAPTURE, 2L, emptyList()))
        assertTrue(StreamUseCases.supportsUseCase(CaptureType.STREAM_SHARING, 3L, listOf(CaptureType.PREVIEW, CaptureType.VIDEO_CAPTURE)))
        assertFalse(StreamUseCases.supportsUseCase(CaptureType.STREAM_SHARING, 3L, listOf(CaptureType.PREVIEW)))
        val config = MutableOptionsBundle.create().apply { insertOption(StreamUseCases.streamUseCaseKey, 3L) }
        // withStreamUseCase gives null when the bundle already holds the requested value, and
        // otherwise an object whose config holds the new one.
        assertNull(StreamUseCases.withStreamUseCase(config, 3L))
        assertEquals(4L, StreamUseCases.withStreamUseCase(config, 4L)!!.config.retrieveOption(StreamUseCases.streamUseCaseKey))
        val zsl = MutableOptionsBundle.create().apply { insertOption(ImageCaptureConfig.OPTION_IMAGE_CAPTURE_MODE, 2) }
        // Capture mode 2 counts as an override for IMAGE_CAPTURE but not for PREVIEW.
        assertTrue(StreamUseCases.isCameraStreamOverridden(zsl, CaptureType.IMAGE_CAPTURE))
        assertFalse(StreamUseCases.isCameraStreamOverridden(zsl, CaptureType.PREVIEW))
    }

    @Test
    fun activityResultsReachTheFragmentThatAsked() {
        val fragment = object : Fragment() {
            var got: Triple<Int, Int, Intent?>? = null
            @Deprecated("Deprecated in Java")
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) { got = Triple(requestCode, resultCode, data) }
        }
        val fm = w0.L_2().apply { E.add(w0.H_2("who", 7)); c.byWho["who"] = fragment }
        // The result must reach the fragment registered under "who", carrying that entry's request
        // code 7 along with the result code and data.
        TypedHolder(0, fm).onActivityResult(androidx.activity.result.ActivityResult(-1, null))
        assertEquals(Triple(7, -1, null), fragment.got)
        // FragmentStateException keeps the fragment it was given.
        assertSame(fragment, FragmentStateException(fragment, "msg").fragment)
    }

    @Test
    fun captureOptionUpdatesCancelThePreviousOne() {
        // The executor runs each task on the calling thread, so every action completes inside
        // create().
        val state = CameraControlState(camera.CameraUseCase()) { it.run() }
        val first = common.FutureAdapter.create(CaptureOptionsAction(state, 0))
        val second = common.FutureAdapter.create(CaptureOptionsAction(state, 1))
        // A second update fails the first future with the update message, while the second future
        // stays pending as long as the state is detached.
        val cause = assertThrows(ExecutionException::class.java) { first.get() }.cause
        assertEquals("Camera2CameraControl was updated with new options.", cause!!.message)
        assertFalse(second.isDone)
        state.attached = true
        val attached = common.FutureAdapter.create(CaptureOptionsAction(state, 0))
        // Once attached, an update completes at once with null and leaves updating false.
        assertNull(attached.get())
        assertFalse(state.updating)
    }

    @Test
    fun dispatchRunnableKinds() {
        // Kind 1 sends the SERVICE_CLOSE broadcast restricted to this app's package.
        DispatchRunnable(1, app).run()
        val intent = shadowOf(app).broadcastIntents.last()
        assertEquals("com.syteto.vpn.SERVICE_CLOSE", intent.action)
        assertEquals(app.packageName, intent.`package`)
        val handed = mutableListOf<PendingRequest>()
        val queue = TaskQueue { handed += it }
        val pending = object : PendingRequest {}
        queue.pending = pending
        queue.pendingFuture = Any()
        // Kind 3 hands the pending item to the consumer and clears both pending and pendingFuture.
        DispatchRunnable(3, queue).run()
        assertEquals(listOf(pending), handed)
        assertNull(queue.pending)
        assertNull(queue.pendingFuture)
        var released = false
        // Kind 4 calls release on the Releasable it holds.
        DispatchRunnable(4, tasks.Releasable { released = true }).run()
        assertTrue(released)
    }

    @Test
    fun shareTextStartsAChooser() {
        val handler = SharePendingHandler()
        // Sharing text starts a chooser whose wrapped intent carries the text and the subject.
        ShareTunHelper(app, handler).shareText("hello", "subject")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("hello", shared.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("subject", shared.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun shareFilesCopiesThemAndRefusesTheShareFolder() {
        val file = File(app.cacheDir, "a.txt").apply { writeText("a") }
        val helper = ShareTunHelper(app, SharePendingHandler())
        // The file is copied into the share cache folder and sent with ACTION_SEND and its given
        // MIME type.
        helper.shareFiles(listOf(file.path), listOf("text/plain"), null, null)
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertEquals("text/plain", shared.type)
        assertTrue(File(helper.shareCacheFolder(), "a.txt").exists())
        // A file that already lives in the share cache folder is refused with IOException.
        assertThrows(IOException::class.java) { helper.shareFiles(listOf(File(helper.shareCacheFolder(), "a.txt").path), null, null, null) }
        // "image/png" groups as "image", while "plain", which has no slash, groups as "*".
        assertEquals("image", ShareTunHelper.mimeTypeGroup("image/png"))
        assertEquals("*", ShareTunHelper.mimeTypeGroup("plain"))
    }

    @Test
    fun shareResultCompletesThePendingCallOnce() {
        val replies = mutableListOf<Any?>()
        val handler = SharePendingHandler().apply {
            pending = AtomicBoolean(false)
            shareCallback = object : MethodChannel.Result {
                override fun success(result: Any?) { replies += result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                override fun notImplemented() {}
            }
        }
        assertFalse(handler.onActivityResult(1, 0, null))
        // Only request code 22643 is claimed; claiming it a second time still returns true but
        // adds no reply, so exactly one reply arrives.
        assertTrue(handler.onActivityResult(22643, 0, null))
        assertTrue(handler.onActivityResult(22643, 0, null))
        assertEquals(listOf<Any?>(""), replies)
    }

    @Test
    fun secureStorageMigrationSwitchesStorageOrFallsBack() {
        val prefs = app.getSharedPreferences("legacy", Context.MODE_PRIVATE)
        val old = s2.e_2()
        val storage = r2.f_2()
        val done = Y0.j_2()
        // Kind 9: a success leaves the passed preferences in the storage's c field, and a failure
        // puts the earlier object back there.
        ShareTunHelper(storage, old, prefs, n1.n_2(), done, 9).a(null)
        assertSame(prefs, storage.c)
        ShareTunHelper(storage, old, prefs, n1.n_2(), done, 9).h(Exception("no cipher"))
        assertSame(old, storage.c)

        val target = app.getSharedPreferences("target", Context.MODE_PRIVATE)
        // A factory stub returning a fixed key string, which the migration is expected to keep.
        storage.e = r2.f_2.CipherFactory { _, _ -> "new-key" }
        val callback = object : D.f_2 {
            var result: String? = null
            override fun a(result: Any?) { this.result = "ok" }
            override fun h(error: Exception) { this.result = error.message }
        }
        // Kind 10 with a real AES/GCM cipher and one entry: success must report ok, keep the
        // factory's key and copy "k" into the target preferences.
        ShareTunHelper(storage, javax.crypto.Cipher.getInstance("AES/GCM/NoPadding"), hashMapOf<String, Any?>("k" to "v"), target, callback, 10).a(null)
        assertEquals("ok", callback.result)
        assertEquals("new-key", storage.d)
        assertEquals("v", target.getString("k", null))
        ShareTunHelper(storage, null, null, null, callback, 10).h(Exception("x"))
        // A failure under kind 10 reports a fixed cancellation message instead of the exception's
        // own text.
        assertEquals("Migration cancelled: Biometric authentication failed", callback.result)
    }

    @Test
    fun outputConfigNeedsEveryPart() {
        val builder = ShareTunHelper(0)
        val missing = assertThrows(IllegalStateException::class.java) { builder.build() }
        // build() names all five unset properties in a single message.
        assertEquals("Missing required properties: surface sharedSurfaces mirrorMode surfaceGroupId dynamicRange", missing.message)
        val surface = DeferrableSurface()
        builder.apply { host = surface; activity = emptyList<Any>(); state = 0; process = -1; job = DynamicRange() }
        // Once all five are set, build succeeds and keeps the given surface.
        assertSame(surface, builder.build().surface)
    }

    @Test
    fun surfaceLinkAndProvider() {
        val edge = M.m_2().apply { g.a = Size(1, 1); l = M.m_2.Provider { "input" } }
        val out = N.a_2()
        // The first send sets the edge's j flag; sending the same entry again throws
        // IllegalStateException.
        ShareTunHelper(0).sendSurfaceOutput(object : CameraInternal {}, object : CameraInternal {}, M.m_2(), M.m_2(), AbstractMap.SimpleEntry(out, edge))
        assertTrue(edge.j)
        assertThrows(IllegalStateException::class.java) { ShareTunHelper(0).sendSurfaceOutput(object : CameraInternal {}, object : CameraInternal {}, M.m_2(), M.m_2(), AbstractMap.SimpleEntry(out, edge)) }

        val executor = java.util.concurrent.Executor { it.run() }
        // The five-provider form builds a DefaultScheduler that uses the executor from the first
        // provider.
        val provided = ShareTunHelper(javax.inject.Provider { executor }, javax.inject.Provider { object : BackendRegistry {} }, Y0.j_2().apply { a(object : WorkScheduler {}) },
            javax.inject.Provider { object : EventStore {} }, javax.inject.Provider { object : SynchronizationGuard {} }).get() as DefaultScheduler
        assertSame(executor, provided.executor)
    }

    @Test
    fun sequencesAndContexts() {
        // Generation stops at the first null step: "a", "aa", "aaa", and then null ends it.
        val values = GeneratorSequence({ "a" }) { if (it.length < 3) it + "a" else null }.toList()
        assertEquals(listOf("a", "aa", "aaa"), values)
        // The delimiters at indices 1 and 2 split "a,,b" into 0..0, the empty 2..1, and 3..3.
        assertEquals(listOf(0..0, 2..1, 3..3), SearchState("a,,b", ",").toList())
        // Even an empty input yields one empty range, 0..-1.
        assertEquals(listOf(0..-1), DelimitedRangeIterator(SearchState("", ",")).asSequence().toList())

        val a = Named("a", KeyA)
        val b = Named("b", KeyB)
        // Construction order does not matter: CombinedContext(b, a) prints as "[a, b]" and equals
        // CombinedContext(a, b).
        val context = CombinedContext(b, a)
        assertSame(a, context[KeyA])
        // Removing one of two keys leaves the bare remaining element, not a wrapper around it.
        assertSame(a, context.minusKey(KeyB))
        assertSame(b, context.minusKey(KeyA))
        assertEquals("[a, b]", context.toString())
        assertEquals(CombinedContext(a, b), context)
        // Adding an element whose key is already present drops the old one, so a2 replaces a and
        // prints after b.
        assertEquals("[b, a2]", (CombinedContext(a, b) + Named("a2", KeyA)).toString())
    }

    @Test
    fun collectionsAndBytes() {
        val accumulator = ArrayAccumulator()
        repeat(5) { accumulator.push("e$it") }
        // After five pushes the backing array has 7 slots.
        assertEquals(7, accumulator.elements.size)
        val built = accumulator.build()
        // A push after build leaves the built list unchanged.
        accumulator.push("e5")
        assertEquals(listOf("e0", "e1", "e2", "e3", "e4"), built)
        // An empty accumulator builds the shared EMPTY instance, and pushing null throws
        // NullPointerException.
        assertSame(ImmutableArray.EMPTY, ArrayAccumulator().build())
        assertThrows(NullPointerException::class.java) { accumulator.push(null) }

        assertArrayEquals(byteArrayOf(1, 2, 3), ByteArrayOps.concatenate(byteArrayOf(1, 2), byteArrayOf(3)))
        // Two bytes from offset 1 are XORed with the second array: 2^1=3 and 3^1=2.
        assertArrayEquals(byteArrayOf(3, 2), ByteArrayOps.xorBytes(byteArrayOf(1, 2, 3), 1, byteArrayOf(1, 1), 2))
        assertEquals("The lengths of x and y should match.", assertThrows(IllegalArgumentException::class.java) { ByteArrayOps.xorArrays(byteArrayOf(1), byteArrayOf(1, 2)) }.message)

        // Sizes up to 256 give byte arrays and 512 gives shorts; a size that is not a power of 2
        // is rejected.
        assertEquals(256, (CompactHashTableOps.newTable(256) as ByteArray).size)
        assertTrue(CompactHashTableOps.newTable(512) is ShortArray)
        assertEquals("must be power of 2 between 2^1 and 2^30: 3", assertThrows(IllegalArgumentException::class.java) { CompactHashTableOps.newTable(3) }.message)
        val table = CompactHashTableOps.newTable(4)
        // 255 reads back as 255, so byte entries are read unsigned.
        CompactHashTableOps.writeTableEntry(table, 0, 255)
        assertEquals(255, CompactHashTableOps.readTableEntry(0, table))

        // ImmutableEntry equals a SimpleEntry with the same key and value and prints as key=value,
        // but it rejects setValue.
        assertEquals(AbstractMap.SimpleEntry("k", 1), ImmutableEntry("k", 1))
        assertEquals("k=1", ImmutableEntry("k", 1).toString())
        assertThrows(UnsupportedOperationException::class.java) { ImmutableEntry("k", 1).setValue(2) }

        // Characters alternate starting with the first string, so "ace" and "bd" give "abcde",
        // while "ab" with "abc" is rejected.
        assertEquals("abcde", StringInterleaver.interleave("ace", "bd"))
        assertEquals("Invalid input received", assertThrows(IllegalArgumentException::class.java) { StringInterleaver.interleave("ab", "abc") }.message)

        val before = JsonBuilders.bindings.size
        // Touching INSTANCE loads it, and loading adds exactly three bindings to JsonBuilders.
        BindingRegistry3.INSTANCE.hashCode()
        assertEquals(3, JsonBuilders.bindings.size - before)
        assertThrows(UnsupportedOperationException::class.java) { BindingRegistry3.INSTANCE.handle("m", "a") }
    }

    @Test
    fun androidHelpers() {
        val states = mutableListOf<Boolean>()
        val toggle = object : ToggleCallback() { override fun applyState(state: Boolean) { states += state } }
        toggle.applyState(true)
        // onStateChanged(false) never reaches applyState, so only the direct true call is
        // recorded.
        toggle.onStateChanged(false)
        assertEquals(listOf(true), states)
        // A plain view with no tags does not consume the key.
        assertFalse(KeyEventPreDispatcher.preDispatchKeyEvent(View(app), KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
        // Below API 28 a key linked to an attached view goes to that view's unhandled-key listeners.
        ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", 27)
        try {
            val linked = View(app)
            Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(linked)
            val heard = mutableListOf<KeyEvent>()
            linked.setTag(com.syteto.vpn.mira_vpn.R.id.tag_unhandled_key_listeners, arrayListOf(androidx.core.view.ViewCompat.OnUnhandledKeyEventListenerCompat { _, e -> heard.add(e) }))
            linked.setTag(com.syteto.vpn.mira_vpn.R.id.tag_unhandled_key_event_manager, PreDispatchTag().apply { keyCodeViews = SparseArray<WeakReference<View>>().apply { put(KeyEvent.KEYCODE_A, WeakReference(linked)) } })
            val up = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)
            // The ACTION_UP for the linked key code is consumed and delivered once to the linked
            // view's listener.
            assertTrue(KeyEventPreDispatcher.preDispatchKeyEvent(linked, up))
            assertEquals(listOf(up), heard)
        } finally {
            // SDK_INT is put back even when an assertion fails, so later tests see level 35.
            ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", 35)
        }
        // The reader keeps the requested width and max image count.
        val reader = ImageReaderFactory.createImageReader(640, 480, android.graphics.ImageFormat.YUV_420_888, 4).reader
        assertEquals(640, reader.width)
        assertEquals(4, reader.maxImages)
        // The prefix masks off every bit of the address beyond the first 24.
        assertEquals("192.0.2.0/24", AndroidCompat.newIpPrefix(InetAddress.getByName("192.0.2.1"), 24).toString())
        val view = View(app)
        AndroidCompat.disableHandwriting(view)
        assertFalse(view.isAutoHandwritingEnabled)
    }

    @Test
    fun providersAndFactories() {
        // Kind 0 gives the package name plus a fixed suffix.
        assertEquals("${app.packageName}.flutter.share_provider", LazyProvider(0, ShareTunHelper(app, SharePendingHandler())).provide())
        assertTrue(LazyProvider(1, ServiceHolder.getCache(app)).provide() is CameraManager)
        // Repeated getCache calls return the same instance.
        assertSame(ServiceHolder.getCache(app), ServiceHolder.getCache(app))
        // Each ServiceFactory kind gives a different thing: kind 0 a fixed int, 3 the notification
        // manager and 4 SharedPreferences.
        assertEquals(33554432, ServiceFactory(0).invoke())
        assertEquals(Unit, Constants.sentinel.invoke())
        assertTrue(ServiceFactory(4).invoke() is android.content.SharedPreferences)
        assertTrue(ServiceFactory(3).invoke() is android.app.NotificationManager)
        // onReceive is called only to show that it does not throw.
        NoopReceiver().onReceive(app, Intent("x"))
    }

    private object KeyA : CoroutineContext.Key<Named>
    private object KeyB : CoroutineContext.Key<Named>

    /**
     * A context element keyed by KeyA or KeyB whose toString is its name, which keeps the context
     * strings short to compare.
     */
    private class Named(val name: String, key: CoroutineContext.Key<Named>) : AbstractCoroutineContextElement(key) {
        override fun toString() = name
    }
}
