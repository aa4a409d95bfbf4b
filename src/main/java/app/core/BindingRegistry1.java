/*
 * Singleton Dispatcher whose class initializer registers one MessageType binding with FieldSpec 1
 * and default presence; handle always throws JsonBuilders.unsupported for the message.
 */
package app.core;

import dispatch.Dispatcher;

public final class BindingRegistry1 implements Dispatcher {
    public static final BindingRegistry1 INSTANCE = new BindingRegistry1();

    @Override
    public final void handle(Object message, Object action) {
        throw JsonBuilders.unsupported(message);
    }

    static {
        JsonBuilders.register(
            JsonBuilders.createBinding(MessageType.class, new FieldSpec(1, FieldPresence.DEFAULT))
        );
    }
}
