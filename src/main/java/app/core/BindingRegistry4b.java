/*
 * Singleton Dispatcher whose class initializer registers MessageType bindings for FieldSpecs 1
 * through 4, all with default presence, in ascending order; handle always throws the exception
 * from JsonBuilders.unsupported for the message it receives.
 */
package app.core;

import dispatch.Dispatcher;

public final class BindingRegistry4b implements Dispatcher {

    public static final BindingRegistry4b INSTANCE = new BindingRegistry4b();


    @Override
    public final void handle(Object message, Object action) {
        throw JsonBuilders.unsupported(message);
    }
    static {
        JsonBuilders.register(JsonBuilders.createBinding(MessageType.class, new FieldSpec(1, FieldPresence.DEFAULT)));
        JsonBuilders.register(JsonBuilders.createBinding(MessageType.class, new FieldSpec(2, FieldPresence.DEFAULT)));
        JsonBuilders.register(JsonBuilders.createBinding(MessageType.class, new FieldSpec(3, FieldPresence.DEFAULT)));
        JsonBuilders.register(JsonBuilders.createBinding(MessageType.class, new FieldSpec(4, FieldPresence.DEFAULT)));
    }
}
