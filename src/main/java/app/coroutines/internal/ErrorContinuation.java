package app.coroutines.internal;

/** Continuation state for {@link SuspendOps#handleError}. */
public final class ErrorContinuation extends g3.c_2 {
    public Throwable error;
    public Object result;
    public int resultMarker;

    public ErrorContinuation(e3.c_2 completion) {
        super(completion);
    }

    /**
     * Resuming keeps the value, sets the sign bit of resultMarker and re-enters handleError with
     * null arguments.
     */
    @Override
    public final Object k(Object value) {
        this.result = value;
        this.resultMarker |= Integer.MIN_VALUE;
        return SuspendOps.handleError(null, null, null, this);
    }
}
