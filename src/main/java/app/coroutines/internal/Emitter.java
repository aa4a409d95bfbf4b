package app.coroutines.internal;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

/** A flow collector: emit receives each value of a Step. */
public interface Emitter extends FlowCollector<Object> {
    Object emit(Object value, Continuation completion);
}
