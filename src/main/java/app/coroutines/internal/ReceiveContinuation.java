package app.coroutines.internal;

import app.core.ChannelOwner;

/** Continuation state for {@link ChannelOwner#run}. */
public final class ReceiveContinuation extends g3.c_2 {
    public final ChannelOwner owner;
    public ChannelOwner channel;
    public Emitter emitter;
    public B3.m_2 collector;
    public Object result;
    public int resultMarker;

    public ReceiveContinuation(ChannelOwner owner, e3.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    /**
     * Resuming stores the value and sets the sign bit of resultMarker, leaving lower bits intact,
     * then re-enters run with null.
     */
    @Override
    public final Object k(Object value) {
        this.result = value;
        this.resultMarker |= Integer.MIN_VALUE;
        return this.owner.run(null, this);
    }
}
