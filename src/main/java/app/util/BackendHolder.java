package app.util;

import kotlin.jvm.functions.Function0;

// Creates its value on the first get() and keeps it.
public final class BackendHolder {
  private final Function0<?> factory;
  private boolean created;
  private Object value;

  public BackendHolder(Function0<?> factory) {
    this.factory = factory;
  }

  public BackendHolder(Provider provider) {
    this((Function0<?>) provider::provide);
  }

  public synchronized Object get() {
    if (!created) {
      value = factory.invoke();
      created = true;
    }
    return value;
  }
}
