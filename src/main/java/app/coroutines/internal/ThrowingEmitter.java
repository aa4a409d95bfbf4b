package app.coroutines.internal;

import kotlin.coroutines.Continuation;

/** Emitter that throws {@link #failure} for every value it is given. */
public final class ThrowingEmitter implements Emitter {
    public final Throwable failure;

    public ThrowingEmitter(Throwable failure) {
        this.failure = failure;
    }

    @Override
    public final Object emit(Object value, Continuation completion) {
        // sneakyThrow never returns, so the stored throwable, checked or not, propagates
        // unchanged; the throw only satisfies the compiler.
        throw ThrowingEmitter.<RuntimeException>sneakyThrow(failure);
    }

    // Throws any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
