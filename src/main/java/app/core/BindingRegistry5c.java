/*
 * Dispatcher with a public singleton INSTANCE and an explicit empty public constructor, so further
 * instances can also be created. Class initialization registers five MessageType bindings,
 * FieldSpecs 1 to 5 with default presence, and handle always throws JsonBuilders.unsupported for
 * the message, ignoring the event.
 */
package app.core;

import dispatch.Dispatcher;

public final class BindingRegistry5c implements Dispatcher {

    public static final BindingRegistry5c INSTANCE = new BindingRegistry5c();

    public BindingRegistry5c() {
    }

    @Override
    public final void handle(Object message, Object event) {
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
