/*
 * Singleton Dispatcher whose static initializer registers MessageType bindings for FieldSpecs 1
 * through 3, each with default presence, in that order; any call to handle throws
 * JsonBuilders.unsupported for the message.
 */
package app.core;

import dispatch.Dispatcher;

public final class BindingRegistry3b implements Dispatcher {

    public static final BindingRegistry3b INSTANCE = new BindingRegistry3b();

    @Override
    public final void handle(Object message, Object action) {
        throw JsonBuilders.unsupported(message);
    }
    static {
        JsonBuilders.register(JsonBuilders.createBinding(MessageType.class, new FieldSpec(1, FieldPresence.DEFAULT)));
        JsonBuilders.register(JsonBuilders.createBinding(MessageType.class, new FieldSpec(2, FieldPresence.DEFAULT)));
        JsonBuilders.register(JsonBuilders.createBinding(MessageType.class, new FieldSpec(3, FieldPresence.DEFAULT)));
    }
}
