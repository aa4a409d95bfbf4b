/*
 * applyState must be implemented; onStateChanged is an optional hook that does nothing.
 */
package app.core;

public abstract class ToggleCallback {
    public abstract void applyState(boolean state);

    public void onStateChanged(boolean state) {
    }
}
