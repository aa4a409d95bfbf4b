/*
 * Lazily walks a generator: the first value comes from initialValue, each later one from
 * nextFunction applied to the previous value, and a null result ends iteration.
 */
package sequences

import generation.GeneratorSequence

import java.util.NoSuchElementException

class GeneratorSequenceIterator<T : Any>(private val source: GeneratorSequence<T>) : Iterator<T> {

    /**
     * The state is -2 before the first value, -1 when the next value must be computed, 0 at the
     * end, and 1 when value is ready.
     */
    private var state: Int = -2
    private var value: T? = null

    private fun computeNext() {
        value = if (state == -2) {
            source.initialValue()
        } else {
            source.nextFunction.step(value!!)
        }

        state = if (value == null) 0 else 1
    }

    override fun next(): T {
        if (state < 0) {
            computeNext()
        }

        if (state == 0) {
            throw NoSuchElementException()
        }

        val result = value as T
        // Keep the value here, because `nextFunction` computes the next item from it.
        state = -1
        return result
    }

    override fun hasNext(): Boolean {
        if (state < 0) {
            computeNext()
        }
        return state == 1
    }
}
