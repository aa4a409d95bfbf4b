package app.coroutines.internal;

import n0.M_2;
import n0.X_2;

import androidx.core.util.Consumer;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.internal.Ref;

import kotlinx.coroutines.flow.internal.AbortFlowException;

/**
 * Emitter whose handling of each value depends on {@link #kind}: keep the value and stop
 * collecting, pass it to a consumer, or update the {@link M_2} owner.
 */
public final class ActionEmitter implements Emitter {
    public final int kind;
    public final Object action;

    public ActionEmitter(int kind, Object action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final Object emit(Object value, Continuation callSite) {
        // kind is fixed at construction, and action must match it: 0 a Ref.ObjectRef, 1 a Consumer,
        // anything else an M_2.
        switch (kind) {
            case 0:
                // Keep the value, then abort the collection.
                ((Ref.ObjectRef) action).element = value;
                throw new AbortFlowException(this);

            case 1:
                ((Consumer) action).accept(value);
                return Unit.INSTANCE;

            default:
                // This kind accepts only Unit values; any other type throws ClassCastException.
                Unit unit = (Unit) value;
                M_2 owner = (M_2) action;

                // The owner is updated only when its state is not an X_2. A suspended update is
                // returned as is, so the caller suspends too.
                if (!(owner.X.B() instanceof X_2)) {
                    Object emit = M_2.d(owner, true, callSite);
                    if (emit == CoroutineSingletons.COROUTINE_SUSPENDED) return emit;
                }

                return Unit.INSTANCE;
        }
    }
}
