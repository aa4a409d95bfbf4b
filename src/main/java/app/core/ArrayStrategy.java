package app.core;

/** How ArrayAccumulator's built arrays are shared. */
public interface ArrayStrategy {}
