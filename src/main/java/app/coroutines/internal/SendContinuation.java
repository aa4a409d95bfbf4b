package app.coroutines.internal;

import app.core.ChannelOwner;

import streams.Flow;

/** Continuation state for {@link ChannelOwner#run}. */
public final class SendContinuation extends g3.c_2 {
    public final ChannelOwner owner;
    public Flow flow;
    public Object result;
    public int resultMarker;

    public SendContinuation(ChannelOwner owner, e3.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    /**
     * Resuming stores the value and sets the sign bit of resultMarker, then re-enters run; the
     * flow is restored from here.
     */
    @Override
    public final Object k(Object value) {
        this.result = value;
        this.resultMarker |= Integer.MIN_VALUE;
        return this.owner.run(null, this);
    }
}
