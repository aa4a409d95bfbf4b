/*
 * Singleton Dispatcher that registers a single MessageType binding, FieldSpec 1 with default
 * presence, during class initialization; every handle call throws JsonBuilders.unsupported.
 */
package app.core;

import dispatch.Dispatcher;

public final class BindingRegistry1b implements Dispatcher {

    public static final BindingRegistry1b INSTANCE = new BindingRegistry1b();

    @Override
    public final void handle(Object message, Object action) {
        throw JsonBuilders.unsupported(message);
    }

    static {
        JsonBuilders.register(JsonBuilders.createBinding(MessageType.class, new FieldSpec(1, FieldPresence.DEFAULT)));
    }
}
