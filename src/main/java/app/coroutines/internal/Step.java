package app.coroutines.internal;

import kotlin.coroutines.Continuation;

/** Suspending source that sends its values to an {@link Emitter}. */
public interface Step {
    /**
     * Called with the emitter that receives the values and the continuation to resume once the
     * source completes.
     */
    Object run(Emitter emitter, Continuation completion);
}
