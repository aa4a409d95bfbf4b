/*
 * Prepares the libv2ray core for use. initCoreEnv claims a one-shot flag, registers the app
 * context with gomobile's Seq, picks an assets directory, copies the geo data files into it, and
 * passes that path and an ANDROID_ID-derived device id to CoreInitializer. The flag is cleared
 * when any step throws, so a later call can retry. Libv2rayBackend reads the two BackendHolder
 * fields to decide whether the core can be used.
 */
package app.xray;


import app.provider.ServiceFactory;
import app.util.BackendHolder;

import android.content.Context;
import android.content.ContextWrapper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import go.Seq;
import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;
import kotlin.io.FilesKt;

/**
 * One-time libv2ray core environment setup: asset copying and initCoreEnv.
 */
public abstract class CoreEnvironment {

    /**
     * Set by the first caller that gets past compareAndSet; it stays true after success, so later
     * calls return at once.
     */
    public static final AtomicBoolean coreInitialized = new AtomicBoolean(false);
    public static final BackendHolder lazyBackend = new BackendHolder(new ServiceFactory(12));
    public static final BackendHolder lazyController = new BackendHolder(new ServiceFactory(13));

    /**
     * Holds no state, so one shared instance serves every use.
     */
    public static final CoreCallbackInvocationHandler callbackHandler = new CoreCallbackInvocationHandler();

    public static void initCoreEnv(ContextWrapper context) {
        // Returns without doing anything when the backend holder yields null or setup was already
        // claimed; compareAndSet makes the claim atomic, so two concurrent callers cannot both run
        // the steps below.
        if (lazyBackend.get() == null || !coreInitialized.compareAndSet(false, true)) return;
        try {
            Context appContext = context.getApplicationContext();
            // The context is registered with Seq before any libv2ray call below is made.
            Seq.setContext(appContext);
            File assetDir = appContext.getExternalFilesDir("assets");
            // getExternalFilesDir returns null when external storage is unavailable, so
            // app-private storage is used instead.
            if (assetDir == null) assetDir = appContext.getDir("assets", Context.MODE_PRIVATE);
            assetDir.mkdirs();
            copyAssets(appContext, assetDir);
            CoreInitializer.initCoreEnv(assetDir.getAbsolutePath(), deviceIdForXray(appContext));
            Log.i("A/Libv2ray", "initCoreEnv: " + assetDir.getAbsolutePath());
        } catch (Exception e) {
            // Clearing the flag before rethrowing lets the next initCoreEnv call try the whole
            // setup again.
            coreInitialized.set(false);
            throw e;
        }
    }

    /**
     * Copies geoip.dat and geosite.dat from the APK assets into destDir.
     * If copying fails, an existing non-empty file is kept.
     */
    public static void copyAssets(Context context, File destDir) {
        // Each file is first written to a .tmp sibling, so a failure while reading the asset
        // leaves any file already at the target untouched.
        for (String asset : CollectionsKt.listOf("geoip.dat", "geosite.dat")) {
            File out = new File(destDir, asset);
            File tmp = new File(destDir, asset + ".tmp");
            Exception last = null;
            try {
                try (InputStream in = context.getAssets().open(asset)) {
                    try (FileOutputStream os = new FileOutputStream(tmp)) {
                        ByteStreamsKt.copyTo(in, os, ConstantsKt.DEFAULT_BUFFER_SIZE);
                    }
                }
                // When the rename fails, the temp file is copied over the target with overwrite
                // enabled and then deleted.
                if (!tmp.renameTo(out)) {
                    FilesKt.copyTo(tmp, out, true, ConstantsKt.DEFAULT_BUFFER_SIZE);
                    tmp.delete();
                }
                Log.i("A/Libv2ray", "core asset ready: " + out.getAbsolutePath() + " (" + out.length() + " bytes)");
                // Skips the failure handling below once this asset is in place.
                continue;
            } catch (Exception e) {
                last = e;
            }
            tmp.delete();
            // A failed copy is tolerated only when a non-empty file from an earlier run exists;
            // otherwise the error is raised with the cause attached.
            if (!out.exists() || out.length() <= 0) {
                throw new IllegalStateException("missing required Xray asset: " + asset, last);
            }
            Log.w("A/Libv2ray", "using existing core asset: " + out.getAbsolutePath(), last);
        }
    }

    /**
     * URL-safe Base64 (no padding) of ANDROID_ID padded/truncated to 32 bytes.
     */
    public static String deviceIdForXray(Context context) {
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            byte[] raw = (androidId == null ? "unknown" : androidId).getBytes(StandardCharsets.UTF_8);
            // copyOf pads with zero bytes or truncates to exactly 32 bytes. For example, a
            // 16-character ANDROID_ID gives 16 ASCII bytes plus 16 zeros. Because the length is
            // always 32, the unpadded encoding is always 43 characters.
            byte[] base = Arrays.copyOf(raw, 32);
            return Base64.encodeToString(base, Base64.URL_SAFE | Base64.NO_PADDING);
        } catch (Exception error) {
            Log.e("A/Libv2ray", "deviceIdForXray", error);
            // Any failure is logged and returns an empty string instead of propagating.
            return "";
        }
    }
}
