/*
 * Dispatcher singleton: class initialization registers one MessageType binding with FieldSpec 1
 * and default presence, and handle always throws JsonBuilders.unsupported for the receiver.
 */
package app.core;

import dispatch.Dispatcher;

public final class BindingRegistry1c implements Dispatcher {
    public static final BindingRegistry1c INSTANCE = new BindingRegistry1c();

    @Override
    public final void handle(Object receiver, Object value) {
        throw JsonBuilders.unsupported(receiver);
    }

    static {
        JsonBuilders.register(JsonBuilders.createBinding(MessageType.class, new FieldSpec(1, FieldPresence.DEFAULT)));
    }
}
