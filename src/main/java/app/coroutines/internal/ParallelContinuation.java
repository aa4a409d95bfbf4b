package app.coroutines.internal;

/** Continuation state for {@link SuspendOps#first}. */
public final class ParallelContinuation extends g3.c_2 {
    public o3.n_2 holder;
    public ActionEmitter emitter;
    public Object result;
    public int resultMarker;

    public ParallelContinuation(e3.c_2 completion) {
        super(completion);
    }

    /**
     * Resuming stores the value, sets the sign bit of resultMarker and re-enters first with a null
     * argument.
     */
    @Override
    public final Object k(Object value) {
        this.result = value;
        this.resultMarker |= Integer.MIN_VALUE;
        return SuspendOps.first(null, this);
    }
}
