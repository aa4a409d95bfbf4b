package app.coroutines.internal;

/** Continuation state for {@link SuspendOps#emitAll}. */
public final class ChannelContinuation extends g3.c_2 {
    public z3.r_2 channelState;
    public boolean interrupted;
    public Object result;
    public z3.b_2 channelBuffer;
    public Emitter emitter;
    public int resultMarker;

    public ChannelContinuation(e3.c_2 completion) {
        super(completion);
    }

    /**
     * Resuming stores the value and sets the sign bit of resultMarker, then re-enters emitAll with
     * null arguments and false.
     */
    @Override
    public final Object k(Object value) {
        this.result = value;
        this.resultMarker |= Integer.MIN_VALUE;
        return SuspendOps.emitAll(null, null, false, this);
    }
}
