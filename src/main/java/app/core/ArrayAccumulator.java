/*
 * Collects non-null elements in a growable Object array and turns them into an ImmutableArray.
 * push grows the array through ensureCapacity before each write. build sets the shared flag and
 * passes the backing array itself to the ImmutableArray constructor, so the next ensureCapacity
 * clones or resizes the array before push writes to it again.
 */
package app.core;

import java.util.Arrays;

public final class ArrayAccumulator {
    public Object[] elements;
    /**
     * Set by build. While true, the next ensureCapacity replaces elements with a copy, so a later
     * push never writes into an array already handed to an ImmutableArray.
     */
    public boolean shared;
    public int size;

    public ArrayAccumulator() {
        Object[] array = new Object[4];
        this.elements = array;
    }

    public final void push(Object element) {
        // rejects null elements
        element.getClass();
        int size = this.size;
        ensureCapacity(size + 1);
        this.elements[this.size++] = element;
    }

    public final void ensureCapacity(int minCapacity) {
        Object[] array = this.elements;
        if (array.length < minCapacity) {
            int length = array.length;
            // Normal growth is old length plus half plus one, so 4 slots become 7 and 7 become 11.
            length += (length >> 1) + 1;
            if (length < minCapacity) {
                // When that growth is still too small, this uses the smallest power of two not
                // below minCapacity: minCapacity 20 gives highestOneBit(19) = 16, doubled to 32.
                length = Integer.highestOneBit(minCapacity - 1);
                length += length;
            }
            // Doubling a large power of two overflows to a negative int, so the length is clamped
            // to Integer.MAX_VALUE.
            if (length < 0) {
                length = Integer.MAX_VALUE;
            }
            this.elements = Arrays.copyOf(array, length);
            this.shared = false;
            return;
        }
        if (this.shared) {
            this.elements = (Object[]) array.clone();
            this.shared = false;
        }
    }

    public final ImmutableArray build() {
        ImmutableArray immutableArray;
        this.shared = true;
        Object[] array = this.elements;
        int count = this.size;
        ArrayStrategy arrayStrategy = ArrayConstants.STRATEGY;
        // An empty accumulator returns the shared EMPTY constant, not a new instance around the
        // array.
        if (count == 0) {
            return ImmutableArray.EMPTY;
        }
        immutableArray = new ImmutableArray(array, count);
        return immutableArray;
    }
}
