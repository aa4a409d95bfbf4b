package app.result;

/** A pair of values: a host and a port, a name and its alias, a signature and its arguments. */
public final class HostPort {
  public final Object first;
  public final Object second;

  public HostPort(Object first, Object second) {
    this.first = first;
    this.second = second;
  }
}
