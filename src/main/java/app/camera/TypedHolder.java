/*
 * Plays several callback and config roles in one class; which constructor was used decides what
 * value holds. Each method casts value to the type it needs, so calling a method that does not
 * match the stored value throws ClassCastException. The Size, Rect and rotation constructor sets
 * kind 7, and only that kind delegates equals, hashCode and toString to the stored spec.
 * onActivityResult takes the last pending entry from the value's E, finds the fragment by that
 * entry's Q, and delivers the result to it.
 */
package app.camera;

import camera.core.CameraResource;
import camera.core.ViewportSpec;
import camera.info.QuirkRegistry;

import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.ReadableConfig;
import androidx.camera.core.impl.utils.futures.FutureCallback;

import android.graphics.Rect;
import android.util.Log;
import android.util.Size;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.camera.camera2.internal.compat.quirk.CaptureSessionOnClosedNotCalledQuirk;
import androidx.fragment.app.Fragment;

import w0.H_2;
import w0.L_2;
import w0.x_2;

// Holds one value; what it does depends on kind. Kind 7 wraps a viewport spec
// and hands equals, hashCode and toString to it.
@SuppressWarnings({"unchecked", "DeprecatedIsStillUsed"})
public class TypedHolder implements ActivityResultCallback, ReadableConfig, FutureCallback {
  // Fixed per instance. The no-argument constructor sets 4, the quirk constructor 0 and the
  // viewport constructor 7, while the first constructor accepts any kind.
  public final int kind;
  public Object value;

  public TypedHolder(int kind, Object value) {
    this.kind = kind;
    this.value = value;
  }

  @Override
  public void onActivityResult(Object output) {
    ActivityResult result = (ActivityResult) output;
    L_2 fm = (L_2)this.value;
    // An empty E gives null here, so the result is logged and dropped.
    H_2 pendingResult = fm.E.pollLast();
    if (pendingResult == null) {
      Log.w("FragmentManager", "No Activities were started for result for " + this);
      return;
    }
    String who = pendingResult.Q;
    int requestCode = pendingResult.R;
    Fragment f = fm.c.v(who);
    // A fragment lookup that finds nothing also drops the result after a warning.
    if (f == null) {
      Log.w("FragmentManager", "Activity result delivered for unknown Fragment " + who);
      return;
    }
    f.onActivityResult(requestCode, result.getResultCode(), result.getData());
  }

  public TypedHolder() {
    // value stays null for this kind, so getConfig would return null.
    this.kind = 4;
  }

  public TypedHolder(Size size, Rect sensorRect, int rotationDegrees) {
    this.kind = 7;
    this.value = new ViewportSpec(size, sensorRect, rotationDegrees);
  }

  @Override
  public void onSuccess(Object value) {
    // The value is ignored; the cast only checks that it is a Void, which null satisfies.
    Void voidValue = (Void) value;
  }

  @Override
  public Config getConfig() {
    return (Config) this.value;
  }

  public TypedHolder(QuirkRegistry quirks) {
    this.kind = 0;
    // value holds the quirk instance returned by the registry for this class.
    this.value = (CaptureSessionOnClosedNotCalledQuirk)
        quirks.get(CaptureSessionOnClosedNotCalledQuirk.class);
  }

  @Override
  public void onFailure(Throwable throwable) {
    // The throwable passed in is ignored; the failure only triggers closing the stored
    // CameraResource.
    try {
      ((CameraResource) this.value).close();
    } catch (Throwable t) {
      // rethrow lets a checked exception from close escape without a throws clause.
      throw rethrow(t);
    }
  }

  // Requires value to be an x_2 and calls P() on its T.
  public void flushQueue() {
    ((x_2) this.value).T.P();
  }

  @Override
  public boolean equals(Object other) {
    switch (this.kind) {
      // Compares the spec with the other holder's value, or with other directly if it is not a
      // holder. The answer is whatever ViewportSpec.equals returns.
      case 7: return ((ViewportSpec) this.value).equals(other instanceof TypedHolder ? ((TypedHolder) other).value : other);
      default: return super.equals(other);
    }
  }

  @Override
  public int hashCode() {
    switch (this.kind) {
      // Uses the spec's hash so it agrees with the equals above for kind 7.
      case 7: return ((ViewportSpec) this.value).hashCode();
      default: return super.hashCode();
    }
  }

  @Override
  public String toString() {
    switch (this.kind) {
      case 7: return ((ViewportSpec) this.value).toString();
      default: return super.toString();
    }
  }

  // Throws any throwable without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site, and the cast is erased at run time, so
    // any throwable is thrown unchanged.
    throw (T) thrown;
  }
}
