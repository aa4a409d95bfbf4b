package coroutine.context

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** The fold step of CombinedContext.plus: a replaced key is removed, the interceptor stays last. */
val plusOperation: (CoroutineContext, CoroutineContext.Element) -> CoroutineContext = { acc, element ->
    val removed = acc.minusKey(element.key)
    if (removed === EmptyCoroutineContext) {
        element
    } else {
        val interceptor = removed[ContinuationInterceptor]
        if (interceptor == null) {
            CombinedContext(element, removed)
        } else {
            val left = removed.minusKey(ContinuationInterceptor)
            if (left === EmptyCoroutineContext) {
                CombinedContext(interceptor, element)
            } else {
                CombinedContext(interceptor, CombinedContext(element, left))
            }
        }
    }
}

/** The fold step of CombinedContext.toString: the elements joined with ", ". */
val joinOperation: (String, CoroutineContext.Element) -> String = { acc, element ->
    if (acc.isEmpty()) element.toString() else "$acc, $element"
}
