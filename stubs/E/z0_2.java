// Stand-in for CameraX's ReadableConfig, under the name the code uses: o() is its config.
package E;

public interface z0_2 {
  V_2 o();
}
