/*
 * Singleton Dispatcher that registers four MessageType bindings, FieldSpecs 1 to 4, each with
 * default presence; handle always throws JsonBuilders.unsupported for the message.
 */
package app.core;

import dispatch.Dispatcher;

public final class BindingRegistry4 implements Dispatcher {
    public static final BindingRegistry4 INSTANCE = new BindingRegistry4();

    @Override
    public final void handle(Object message, Object action) {
        throw JsonBuilders.unsupported(message);
    }

    static {
        // Registration runs in the static initializer, once per class load, after INSTANCE is
        // assigned because the field initializer comes first in the source, and in ascending
        // FieldSpec order.
        JsonBuilders.register(
            JsonBuilders.createBinding(MessageType.class, new FieldSpec(1, FieldPresence.DEFAULT))
        );
        JsonBuilders.register(
            JsonBuilders.createBinding(MessageType.class, new FieldSpec(2, FieldPresence.DEFAULT))
        );
        JsonBuilders.register(
            JsonBuilders.createBinding(MessageType.class, new FieldSpec(3, FieldPresence.DEFAULT))
        );
        JsonBuilders.register(
            JsonBuilders.createBinding(MessageType.class, new FieldSpec(4, FieldPresence.DEFAULT))
        );
    }
}
