/*
 * Singleton Dispatcher that registers three MessageType bindings, FieldSpecs 1, 2 and 3 with
 * default presence, when the class initializes; handle never returns normally and always throws
 * JsonBuilders.unsupported for its first argument.
 */
package app.core;

import dispatch.Dispatcher;

public final class BindingRegistry3c implements Dispatcher {

    public static final BindingRegistry3c INSTANCE = new BindingRegistry3c();


    @Override
    public final void handle(Object mes,Object fie) {
        throw JsonBuilders.unsupported(mes);
    }
    static {
        JsonBuilders.register(JsonBuilders.createBinding(MessageType.class, new FieldSpec(1, FieldPresence.DEFAULT)));
        JsonBuilders.register(JsonBuilders.createBinding(MessageType.class, new FieldSpec(2, FieldPresence.DEFAULT)));
        JsonBuilders.register(JsonBuilders.createBinding(MessageType.class, new FieldSpec(3, FieldPresence.DEFAULT)));
    }
}
