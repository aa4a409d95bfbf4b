/*
 * Wraps a new Android ImageReader with the given width, height, pixel format and maximum image
 * count in an ImageReaderHolder.
 */
package app.core;

import android.media.ImageReader;

import imaging.ImageReaderHolder;

public abstract class ImageReaderFactory {
    public static ImageReaderHolder createImageReader(int width, int height, int format, int maxImages) {
        return new ImageReaderHolder(ImageReader.newInstance(width, height, format, maxImages));
    }
}
