// Stand-in for CameraX's ReadableConfig: getConfig() is the config it reads from.
package androidx.camera.core.impl;

public interface ReadableConfig {
  Config getConfig();
}
