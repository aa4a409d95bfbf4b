package app.core

typealias SuspendBlock = suspend (ForEachScope) -> Unit

/** Collects the suspend actions that invokeAllSuspend runs for items. */
class ForEachScope(
    val items: List<*>,
    val actions: MutableList<suspend () -> Any?>,
    val parent: Any?,
)
