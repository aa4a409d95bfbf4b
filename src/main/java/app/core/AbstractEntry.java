/*
 * Base for map entries whose subclasses supply getKey and getValue. Equality, hashing and text all
 * go through those two accessors, so an entry equals any Map.Entry with an equal key and value.
 */
package app.core;

import java.util.Map;
import java.util.Objects;

/** A Map.Entry with the equals, hashCode and toString that Map.Entry asks for. */
public abstract class AbstractEntry implements Map.Entry<Object, Object> {
    public final int kind;

    protected AbstractEntry(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Map.Entry)) return false;
        Map.Entry<?, ?> entry = (Map.Entry<?, ?>) other;
        return Objects.equals(getKey(), entry.getKey()) && Objects.equals(getValue(), entry.getValue());
    }

    @Override
    public int hashCode() {
        // XOR of the two hashes, with null counting as 0, is the hash that Map.Entry requires.
        return Objects.hashCode(getKey()) ^ Objects.hashCode(getValue());
    }

    @Override
    public String toString() {
        return getKey() + "=" + getValue();
    }
}
