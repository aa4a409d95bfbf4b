package app.coroutines.internal;

import x3.Q_2;

/**
 * Continuation state for {@link ResumeOwner#run}.
 */
public final class ResumeContinuation extends g3.c_2 {
    public final ResumeOwner owner;
    public ResumeOwner state;
    public Emitter emitter;
    public Resumable value;
    public Q_2 pending;
    public Object item;
    public Object result;
    public int resultMarker;

    public ResumeContinuation(ResumeOwner owner, e3.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    /**
     * Resuming stores the value, sets the sign bit of resultMarker and re-enters run; emitter,
     * value, pending and item are restored from here.
     */
    @Override
    public final Object k(Object value) {
        this.result = value;
        this.resultMarker |= Integer.MIN_VALUE;
        return this.owner.run(null, this);
    }
}
