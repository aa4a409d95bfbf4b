/*
 * A value object compared field by field, so equal specs match as keys in sets and maps.
 */
package camera.core;

import android.graphics.Rect;
import android.util.Size;

import java.util.Objects;

/** A resolution, the crop rectangle in it and the rotation. */
public final class ViewportSpec {
    public final Size resolution;
    public final Rect cropRect;
    public final int rotationDegrees;

    public ViewportSpec(Size resolution, Rect cropRect, int rotationDegrees) {
        this.resolution = resolution;
        this.cropRect = cropRect;
        this.rotationDegrees = rotationDegrees;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof also rejects null.
        if (!(other instanceof ViewportSpec)) return false;
        ViewportSpec spec = (ViewportSpec) other;
        // resolution and cropRect must be non-null on this instance, or equals throws.
        return resolution.equals(spec.resolution) && cropRect.equals(spec.cropRect) && rotationDegrees == spec.rotationDegrees;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal specs hash alike.
        return Objects.hash(resolution, cropRect, rotationDegrees);
    }

    @Override
    public String toString() {
        return "ViewportSpec{resolution=" + resolution + ", cropRect=" + cropRect + ", rotationDegrees=" + rotationDegrees + "}";
    }
}
