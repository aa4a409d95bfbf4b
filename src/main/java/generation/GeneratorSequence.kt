package generation

import sequences.GeneratorSequenceIterator

/** A sequence that starts from CharCodeSource's seed and steps each value to the next. */
class GeneratorSequence<T : Any>(val nextFunction: StepFn<T>) : Sequence<T> {
    fun interface StepFn<T> {
        fun step(value: T): T?
    }

    override fun iterator(): Iterator<T> = GeneratorSequenceIterator(this)
}
