/*
 * Singleton Dispatcher that registers three MessageType bindings, FieldSpecs 1, 2 and 3, all with
 * default presence; handle always throws JsonBuilders.unsupported for the message.
 */
package app.core;

import dispatch.Dispatcher;

public final class BindingRegistry3 implements Dispatcher {
    public static final BindingRegistry3 INSTANCE = new BindingRegistry3();

    @Override
    public final void handle(Object message, Object action) {
        throw JsonBuilders.unsupported(message);
    }

    static {
        // The registrations sit in the static initializer, so they run once, when the class is
        // first initialized, for example on the first read of INSTANCE.
        JsonBuilders.register(
            JsonBuilders.createBinding(MessageType.class, new FieldSpec(1, FieldPresence.DEFAULT))
        );
        JsonBuilders.register(
            JsonBuilders.createBinding(MessageType.class, new FieldSpec(2, FieldPresence.DEFAULT))
        );
        JsonBuilders.register(
            JsonBuilders.createBinding(MessageType.class, new FieldSpec(3, FieldPresence.DEFAULT))
        );
    }
}
