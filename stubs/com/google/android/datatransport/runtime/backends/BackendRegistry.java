// Stand-in for datatransport's BackendRegistry: a type only.
package com.google.android.datatransport.runtime.backends;

public interface BackendRegistry {}
