package app.coroutines.internal;

/** Continuation state for {@link SuspendOwner#run}. */
public final class CollectContinuation extends g3.c_2 {
    public final SuspendOwner owner;
    public B3.m_2 collector;
    public Object result;
    public int resultMarker;

    public CollectContinuation(SuspendOwner owner, e3.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    /**
     * Resuming stores the value, sets the sign bit of resultMarker and re-enters run with null;
     * saved state lives here.
     */
    @Override
    public final Object k(Object value) {
        this.result = value;
        this.resultMarker |= Integer.MIN_VALUE;
        return this.owner.run(null, this);
    }
}
