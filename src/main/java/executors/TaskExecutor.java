package executors;

import java.util.concurrent.Executor;

/** The camera's sequential executor. */
public interface TaskExecutor extends Executor {}
