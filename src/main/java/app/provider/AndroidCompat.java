/*
 * Thin static wrappers, each forwarding one set of arguments to a single Android framework call
 * with no logic of its own. The image-reader helpers configure a builder in place, so a builder
 * from newImageReaderBuilder is set up by calling them in turn before it is built.
 */
package app.provider;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.net.IpPrefix;
import android.net.VpnService;
import android.view.SurfaceControl;
import android.view.View;

import java.net.InetAddress;

/** Static wrappers around Android framework calls. */
public abstract class AndroidCompat {

    public static void noOp() {
    }

    /**
     * Blocks the calling thread with no timeout until the fence signals, so it should not be
     * called where blocking is not allowed.
     */
    public static void awaitFenceForever(SyncFence fence) {
        fence.awaitForever();
    }

    /**
     * Allows up to seven images to be acquired from the reader at once, against four in
     * configureSmallImageReader.
     */
    public static void configureLargeImageReader(ImageReader.Builder builder) {
        builder.setMaxImages(7);
    }

    /**
     * Typed lookup; yields null when the intent carries no chosen component.
     */
    public static Object chosenComponentExtra(Intent intent) {
        return intent.getParcelableExtra(
                Intent.EXTRA_CHOSEN_COMPONENT, ComponentName.class);
    }

    public static PackageManager.PackageInfoFlags packageInfoFlags() {
        // Requests package info that includes the package's permissions.
        return PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS);
    }

    public static PackageManager.ResolveInfoFlags resolveInfoFlags() {
        return PackageManager.ResolveInfoFlags.of(0L);
    }

    public static void excludeVpnRoute(VpnService.Builder builder, IpPrefix route) {
        builder.excludeRoute(route);
    }

    public static IpPrefix newIpPrefix(InetAddress address, int prefixLength) {
        return new IpPrefix(address, prefixLength);
    }

    public static ImageReader.Builder newImageReaderBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static void configureSmallImageReader(ImageReader.Builder builder) {
        builder.setMaxImages(4);
    }

    /**
     * Sets ImageFormat.PRIVATE, whose pixel layout is left to the implementation.
     */
    public static void setImageFormatYuv(ImageReader.Builder builder) {
        builder.setImageFormat(ImageFormat.PRIVATE);
    }

    public static void setUsageFlags(ImageReader.Builder builder) {
        builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static void disableHandwriting(View view) {
        view.setAutoHandwritingEnabled(false);
    }

    /**
     * Passes false, so the built surface is created visible.
     */
    public static void hideSurface(SurfaceControl.Builder builder) {
        builder.setHidden(false);
    }

    public static void cropSurface(SurfaceControl.Transaction transaction, SurfaceControl control,
                                   Rect rect) {
        transaction.setCrop(control, rect);
    }
}
