// Stand-in for datatransport's DefaultScheduler: holds its parts.
package com.google.android.datatransport.runtime.scheduling;

import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.concurrent.Executor;

/**
 * Only keeps its five parts; unlike datatransport's DefaultScheduler, it implements no Scheduler
 * and schedules nothing.
 */
public final class DefaultScheduler {
  public final Executor executor;
  public final BackendRegistry backendRegistry;
  public final WorkScheduler workScheduler;
  public final EventStore eventStore;
  public final SynchronizationGuard guard;

  public DefaultScheduler(Executor executor, BackendRegistry backendRegistry, WorkScheduler workScheduler, EventStore eventStore, SynchronizationGuard guard) {
    this.executor = executor;
    this.backendRegistry = backendRegistry;
    this.workScheduler = workScheduler;
    this.eventStore = eventStore;
    this.guard = guard;
  }
}
