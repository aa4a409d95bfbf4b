package app.core;

public final class ArrayConstants {
    /** Built arrays are shared with the accumulator until its next write. */
    public static final ArrayStrategy STRATEGY = new ArrayStrategy() {};
}
