// Stand-in for datatransport's EventStore: a type only.
package com.google.android.datatransport.runtime.scheduling.persistence;

public interface EventStore {}
