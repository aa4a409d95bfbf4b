package tasks;

/** An item waiting in a TaskQueue. */
public interface PendingRequest {}
