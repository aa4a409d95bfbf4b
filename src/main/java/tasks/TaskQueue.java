package tasks;

import java.util.function.Consumer;

/** Holds at most one pending item and hands it to its consumer when dispatched. */
public final class TaskQueue {
    public final Object lock = new Object();
    public Object pendingFuture;
    public PendingRequest pending;
    private final Consumer<PendingRequest> consumer;

    public TaskQueue(Consumer<PendingRequest> consumer) {
        this.consumer = consumer;
    }

    public void dispatch(PendingRequest request) {
        consumer.accept(request);
    }
}
