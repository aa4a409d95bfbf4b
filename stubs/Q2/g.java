// Stand-in for Flutter's DeviceOrientation, under the name the code uses: the four orientations.
package Q2;

public enum g {
  PORTRAIT_UP,
  PORTRAIT_DOWN,
  LANDSCAPE_LEFT,
  LANDSCAPE_RIGHT
}
