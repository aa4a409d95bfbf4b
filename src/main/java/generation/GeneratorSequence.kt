package generation

import sequences.GeneratorSequenceIterator

/** A sequence that starts from initialValue's result and steps each value to the next. */
class GeneratorSequence<T : Any>(val initialValue: () -> T?, val nextFunction: StepFn<T>) : Sequence<T> {
    fun interface StepFn<T> {
        fun step(value: T): T?
    }

    override fun iterator(): Iterator<T> = GeneratorSequenceIterator(this)
}
