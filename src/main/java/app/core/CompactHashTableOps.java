/*
 * Helpers for a hash table whose bucket array is the narrowest primitive array that fits its size,
 * with entries chained through a parallel int array. A bucket slot holds an entry index plus one,
 * with 0 meaning empty; each entry's int keeps high hash bits above the mask and the next entry's
 * index plus one below it. removeEntry walks one chain and unlinks the entry whose key, and value
 * when values is given, match.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public abstract class CompactHashTableOps {
    public static Object newTable(int size) {
        // Size must be a power of two from 2 to 2^30: 256 gets a byte[], 1024 a short[] and 131072
        // an int[].
        if (size < 2 || size > 1073741824 || Integer.highestOneBit(size) != size) {
            throw new IllegalArgumentException(JsonBuilders.formatMessage("must be power of 2 between 2^1 and 2^30: ", size));
        }
        return size <= 256 ? new byte[size] : size <= 65536 ? new short[size] : new int[size];
    }

    public static int readTableEntry(int index, Object entries) {
        if (entries instanceof byte[]) {
            // Masking reads byte and short slots as unsigned, so values up to 255 or 65535 written
            // by writeTableEntry come back intact.
            return ((byte[]) entries)[index] & 255;
        }
        if (entries instanceof short[]) {
            return ((short[]) entries)[index] & 65535;
        }
        return ((int[]) entries)[index];
    }

    public static void writeTableEntry(Object table, int index, int value) {
        if (table instanceof byte[]) {
            ((byte[]) table)[index] = (byte) value;
        } else if (table instanceof short[]) {
            ((short[]) table)[index] = (short) value;
        } else {
            ((int[]) table)[index] = value;
        }
    }

    public static int removeEntry(Object dedupedEntry, Object child, int mask, Object table, int[] long2objectMap, Object[] hash, Object[] values) {
        int hashValue = HashCodes.hash(dedupedEntry);
        int index = hashValue & mask;
        int valueFromTable = readTableEntry(index, table);
        if (valueFromTable == 0) {
            return -1;
        }
        // The hash bits above the mask are kept in each entry, so most non-matching entries are
        // rejected before the equals calls.
        int hashPrefix = hashValue & (~mask);
        int previous = -1;
        int current;
        // walk the bucket chain until the matching entry is found
        while (true) {
            int entryIndex = valueFromTable - 1;
            current = long2objectMap[entryIndex];
            int next = current & mask;
            // With values null only the key has to match; otherwise the stored value must equal
            // child too.
            if ((hashPrefix == (current & (~mask))) && Intrinsics.areEqual(dedupedEntry, hash[entryIndex]) && (values == null || Intrinsics.areEqual(child, values[entryIndex]))) {
                break;
            }
            if (next == 0) {
                return -1;
            }
            previous = entryIndex;
            valueFromTable = next;
        }

        // A match at the head of the chain rewrites the bucket slot with its successor link;
        // otherwise the predecessor keeps its own hash bits and takes over the successor link.
        if (previous == -1) {
            writeTableEntry(table, index, current & mask);
        } else {
            long2objectMap[previous] = (long2objectMap[previous] & (~mask)) | (current & mask);
        }
        // Returns the removed entry's index, while every miss above returns -1.
        return valueFromTable - 1;
    }
}
