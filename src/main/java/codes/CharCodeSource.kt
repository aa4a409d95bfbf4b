package codes

/** Supplies the seed that a GeneratorSequenceIterator starts from. */
object CharCodeSource {
    fun interface Seed {
        fun nextValue(): Int
    }

    @JvmStatic
    var seed: Seed = Seed { 0 }
}
