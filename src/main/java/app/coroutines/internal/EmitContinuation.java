package app.coroutines.internal;

/** Continuation state for {@link EmitOwner#run}. */
public final class EmitContinuation extends g3.c_2 {
    public final EmitOwner owner;
    public Emitter emitter;
    public Object value;
    public Object result;
    public int resultMarker;

    public EmitContinuation(EmitOwner owner, e3.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    /**
     * Resuming stores the value, sets the sign bit of resultMarker, then re-enters run; the
     * emitter and value come from here.
     */
    @Override
    public final Object k(Object value) {
        this.result = value;
        this.resultMarker |= Integer.MIN_VALUE;
        return this.owner.run(null, this);
    }
}
