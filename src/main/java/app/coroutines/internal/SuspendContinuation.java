package app.coroutines.internal;

import streams.Flow;

/** Continuation state for {@link Flow#emit}. */
public final class SuspendContinuation extends g3.c_2 {
    public final Flow owner;
    public Flow flow;
    public Object value;
    public Object result;
    public int resultMarker;

    public SuspendContinuation(Flow owner, e3.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    /**
     * Resuming stores the value, sets the sign bit of resultMarker, and re-enters emit with null,
     * reading saved state here.
     */
    @Override
    public final Object k(Object value) {
        this.result = value;
        this.resultMarker |= Integer.MIN_VALUE;
        return this.owner.emit(null, this);
    }
}
