// Stand-in for CameraX's SurfaceRequest holder, under the name the code uses: a type only.
package N;

public class e_2 {}
