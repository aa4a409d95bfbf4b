/*
 * Singleton Dispatcher whose static initializer registers six MessageType bindings, FieldSpecs 1
 * through 6, each with default presence, in ascending order and once per class initialization.
 * handle never dispatches: it always throws the exception that JsonBuilders.unsupported builds for
 * the message and ignores the action argument.
 */
package app.core;

import dispatch.Dispatcher;

public final class BindingRegistry6 implements Dispatcher {
    public static final BindingRegistry6 INSTANCE = new BindingRegistry6();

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
        JsonBuilders.register(JsonBuilders.createBinding(MessageType.class, new FieldSpec(6, FieldPresence.DEFAULT)));
    }
}
