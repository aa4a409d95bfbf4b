/*
 * Singleton Dispatcher that registers five MessageType bindings, FieldSpecs 1 to 5 with default
 * presence, during class initialization. It cannot dispatch anything: each handle call throws
 * JsonBuilders.unsupported for the message, whatever the action argument is.
 */
package app.core;

import dispatch.Dispatcher;

public final class BindingRegistry5 implements Dispatcher {

    public static final BindingRegistry5 INSTANCE = new BindingRegistry5();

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
