// Stand-in for datatransport's SynchronizationGuard: a type only.
package com.google.android.datatransport.runtime.synchronization;

public interface SynchronizationGuard {}
