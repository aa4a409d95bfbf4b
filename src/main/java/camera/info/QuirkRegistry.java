/*
 * Looks quirks up by type with a linear scan. get returns the first quirk that is an instance of
 * the class or a subclass; has is true when get finds one.
 */
package camera.info;

import java.util.List;

/** The quirks that a camera or device has. */
public final class QuirkRegistry {
    private final List<?> quirks;

    public QuirkRegistry(List<?> quirks) {
        this.quirks = quirks;
    }

    public boolean has(Class<?> type) {
        return get(type) != null;
    }

    public Object get(Class<?> type) {
        for (Object quirk : quirks) {
            if (type.isInstance(quirk)) return quirk;
        }
        return null;
    }
}
