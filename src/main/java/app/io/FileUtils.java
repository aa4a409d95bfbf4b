package app.io;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public final class FileUtils {
  public static String read(File file) {
    return FilesKt.readText(file, Charsets.UTF_8);
  }

  public static String readText(File file) {
    return read(file);
  }

  /** Copies source over target; the caller deletes the source. */
  public static File move(File source, File target) {
    return FilesKt.copyTo(source, target, true, 8192);
  }
}
