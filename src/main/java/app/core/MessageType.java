package app.core;

/** The message type that the BindingRegistry classes bind fields of. */
public final class MessageType {}
