// Stand-in for CameraX's DynamicRange, under the name the code uses: a type only.
package y;

public final class A_2 {}
