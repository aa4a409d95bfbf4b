package app.core

object ErrorUtils {
    @JvmStatic
    fun stackTraceOf(throwable: Throwable): String = throwable.stackTraceToString()
}
