package app.core

/**
 * Lets [block] collect suspend actions for this list, then runs every collected action.
 * A failing action does not stop the rest; the first failure is rethrown at the end
 * with the later ones attached as suppressed.
 */
suspend fun List<*>.invokeAllSuspend(block: SuspendBlock) {
    // Actions are only collected here; none runs until block has returned.
    val entries = ArrayList<suspend () -> Any?>()
    block(ForEachScope(this, entries, null))

    // The first failure becomes the thrown error and later ones are attached to it as suppressed,
    // so every action still runs.
    var error: Throwable? = null
    for (entry in entries) {
        try {
            entry()
        } catch (e: Throwable) {
            val first = error
            if (first == null) {
                error = e
            } else {
                first.addSuppressed(e)
            }
        }
    }
    error?.let {
        throw it
    }
}
