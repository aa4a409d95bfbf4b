package app.core;

import java.util.AbstractList;
import java.util.RandomAccess;

/** A read-only list over the first count elements of an array, which it shares and never copies. */
public final class ImmutableArray extends AbstractList<Object> implements RandomAccess {
    public static final ImmutableArray EMPTY = new ImmutableArray(new Object[0], 0);

    private final Object[] array;
    private final int count;

    public ImmutableArray(Object[] array, int count) {
        this.array = array;
        this.count = count;
    }

    @Override
    public Object get(int index) {
        if (index < 0 || index >= count) throw new IndexOutOfBoundsException("index " + index + ", size " + count);
        return array[index];
    }

    @Override
    public int size() {
        return count;
    }
}
