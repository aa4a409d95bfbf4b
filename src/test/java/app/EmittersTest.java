/*
 * Calls the app's coroutine emitters directly with a null continuation, checking each kind. Kind 0
 * stores the value and aborts the flow, and kind 1 passes it to a consumer and returns Unit. Kind
 * 2 is checked against its store's read count, and ThrowingEmitter rethrows the exception it was
 * built with.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import androidx.core.util.Consumer;
import app.coroutines.internal.ActionEmitter;
import app.coroutines.internal.ThrowingEmitter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.flow.internal.AbortFlowException;
import org.junit.Test;

/** The coroutine emitters built into the app, called as the flow machinery calls them. */
public class EmittersTest {
  @Test
  public void emittersStoreForwardReadOrThrow() {
    Ref.ObjectRef<Object> ref = new Ref.ObjectRef<>();
    ActionEmitter first = new ActionEmitter(0, ref);
    // The abort names this emitter as its owner, and the value is already in ref when it is
    // thrown.
    AbortFlowException abort = assertThrows(AbortFlowException.class, () -> first.emit("x", null));
    assertSame(first, abort.owner);
    assertEquals("x", ref.element);

    List<Object> seen = new ArrayList<>();
    assertEquals(Unit.INSTANCE, new ActionEmitter(1, (Consumer<Object>) seen::add).emit("y", null));
    assertEquals(List.of("y"), seen);

    n0.M_2 store = new n0.M_2();
    new ActionEmitter(2, store).emit(Unit.INSTANCE, null);
    store.X.state = new n0.X_2();
    new ActionEmitter(2, store).emit(Unit.INSTANCE, null);
    // Two emits, with state set only before the second, must leave exactly one read recorded.
    assertEquals(1, store.reads);

    IOException failure = new IOException("x");
    // The very same IOException instance must come out.
    assertSame(failure, assertThrows(IOException.class, () -> new ThrowingEmitter(failure).emit(1, null)));
  }
}
