// Stand-in for CameraX's CameraInternal, under the name the code uses: a type only.
package E;

public interface E_2 {}
