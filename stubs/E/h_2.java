// Stand-in for CameraX's Config.Option, under the name the code uses: options are equal by id.
package E;

public final class h_2<T> {
  public final String id;
  public final Class<T> valueClass;
  public final Object token;

  public h_2(String id, Class<T> valueClass, Object token) {
    this.id = id;
    this.valueClass = valueClass;
    this.token = token;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof h_2 && ((h_2<?>) other).id.equals(id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }
}
