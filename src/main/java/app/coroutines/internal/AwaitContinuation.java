package app.coroutines.internal;

/** Continuation state for {@link AwaitOwner#emit}. */
public final class AwaitContinuation extends g3.c_2 {
    public final AwaitOwner owner;
    public AwaitOwner state;
    public Object value;
    public Object result;
    public int resultMarker;

    public AwaitContinuation(AwaitOwner owner, e3.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    /**
     * Resuming stores the value and sets the sign bit of resultMarker, then re-enters emit, which
     * reads its state from here.
     */
    @Override
    public final Object k(Object value) {
        this.result = value;
        this.resultMarker |= Integer.MIN_VALUE;
        return this.owner.emit(null, this);
    }
}
