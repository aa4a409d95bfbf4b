// Stand-in for datatransport's WorkScheduler: a type only.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

public interface WorkScheduler {}
