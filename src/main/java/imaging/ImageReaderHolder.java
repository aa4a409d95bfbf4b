package imaging;

import android.media.ImageReader;

/** Holds the ImageReader that ImageReaderFactory makes. */
public final class ImageReaderHolder {
    public final ImageReader reader;

    public ImageReaderHolder(ImageReader reader) {
        this.reader = reader;
    }
}
