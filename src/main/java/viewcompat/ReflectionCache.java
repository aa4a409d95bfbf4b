package viewcompat;

import java.lang.reflect.Field;

public final class ReflectionCache {
    /** A field looked up by reflection once; null until then. */
    public static Field cachedField;
}
