/*
 * Singleton Dispatcher whose static initializer registers MessageType bindings for FieldSpecs 1
 * through 5, each with default presence, once per class initialization. Every call to handle
 * throws the exception built by JsonBuilders.unsupported for the message; the action is ignored.
 */
package app.core;

import dispatch.Dispatcher;

public final class BindingRegistry5b implements Dispatcher {

    public static final BindingRegistry5b INSTANCE = new BindingRegistry5b();

    @Override
    public final void handle(Object message, Object action) {
        throw JsonBuilders.unsupported(message);
    }
    static {
        JsonBuilders.register(JsonBuilders.createBinding(MessageType.class, new FieldSpec(1, FieldPresence.DEFAULT)));
        JsonBuilders.register(JsonBuilders.createBinding(MessageType.class, new FieldSpec(2, FieldPresence.DEFAULT)));
        JsonBuilders.register(JsonBuilders.createBinding(MessageType.class, new FieldSpec(3, FieldPresence.DEFAULT)));
        JsonBuilders.register(JsonBuilders.createBinding(MessageType.class, new FieldSpec(4, FieldPresence.DEFAULT)));
        JsonBuilders.register(JsonBuilders.createBinding(MessageType.class, new FieldSpec(5, FieldPresence.DEFAULT)));
    }
}
