package app.core;

import java.util.Objects;

public final class ObjectEquality {
    /** Null-safe equality. */
    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
