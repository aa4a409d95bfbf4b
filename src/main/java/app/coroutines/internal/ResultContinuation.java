package app.coroutines.internal;

/** Continuation state for {@link InvokeOwner#invoke}. */
public final class ResultContinuation extends g3.c_2 {
    public final InvokeOwner owner;
    public z3.q_2 stateHolder;
    public Object result;
    public int resultMarker;

    public ResultContinuation(InvokeOwner owner, g3.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    /**
     * Resuming stores the value, sets the sign bit of resultMarker and re-enters invoke; state is
     * read back from here.
     */
    @Override
    public final Object k(Object value) {
        this.result = value;
        this.resultMarker |= Integer.MIN_VALUE;
        return this.owner.invoke(null, this);
    }
}
