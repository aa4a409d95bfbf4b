package callbacks;

import android.util.Log;

import functions.Callback;

import java.lang.reflect.Method;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;

/**
 * Kind 3 writes the olcRTC log lines to Logcat. Kinds 4 and 5 format reflection data for messages:
 * 4 gives a class's simple name, 5 a method as name(parameter types).
 */
public final class LogSink implements Function1<Object, CharSequence>, Callback {
  public final int kind;

  public LogSink(int kind) {
    this.kind = kind;
  }

  public void write(String message) {
    Log.i("OlcRtc", message);
  }

  @Override
  public CharSequence invoke(Object value) {
    if (kind == 4) {
      return ((Class<?>) value).getSimpleName();
    }
    Method method = (Method) value;
    return method.getName() + "(" + ArraysKt.joinToString((Object[]) method.getParameterTypes(), ", ", "", "", -1, "...", new LogSink(4)) + ")";
  }
}
