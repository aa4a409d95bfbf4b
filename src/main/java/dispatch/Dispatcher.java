/*
 * Declares handle, which takes an untyped message and an untyped action.
 */
package dispatch;

public interface Dispatcher {
  void handle(Object message, Object action);
}
