/*
 * Implements a coroutine context as a linked chain where each node holds one element and a left
 * context, which is either another node or a single element. Lookup, size and containment walk
 * left from the newest element, fold visits the oldest first, and minusKey rebuilds only the nodes
 * in front of the removed key.
 */
package coroutine.context

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.CoroutineContext.Key
import java.io.Serializable

public class CombinedContext(
    private val element: Element, private val left: CoroutineContext
) : CoroutineContext, Serializable {

    /**
     * Starts at 2 for this element plus the last left one, adding one per further node; for
     * example, A+B+C gives 3.
     */
    private fun size(): Int {
        var cur = this
        var size = 2
        while (true) {
            cur = cur.left as? CombinedContext ?: return size
            size++
        }
    }

    private fun contains(element: Element): Boolean =
        get(element.key) == element

    private fun containsAll(context: CombinedContext): Boolean {
        var cur = context
        while (true) {
            if (!contains(cur.element)) return false
            val next = cur.left
            if (next is CombinedContext) cur = next else return contains(next as Element)
        }
    }

    /**
     * Matches when sizes agree and every element of this is found in other by its key.
     */
    private fun hasSameElements(other: Any): Boolean =
        other is CombinedContext && other.size() == size() &&
                other.containsAll(this)

    override fun equals(other: Any?): Boolean =
        this === other || (other is CoroutineContext && hasSameElements(other))

    /**
     * Returns the newest matching element by checking this node before going left.
     */
    override operator fun <E : Element> get(key: Key<E>): E? {
        var cur = this
        while (true) {
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is CombinedContext) cur = next else return next[key]
        }
    }

    /**
     * Recurses into left first, so elements are folded from oldest to newest.
     */
    override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
        operation(left.fold(initial, operation), element)


    override fun plus(context: CoroutineContext): CoroutineContext =
        if (context === EmptyCoroutineContext) this else context.fold(
            this,
            plusOperation
        )

    /**
     * If this node holds the key, dropping it leaves left; otherwise this node is reused when
     * nothing changed, and a lone element is returned when the rest became empty.
     */
    override fun minusKey(key: Key<*>): CoroutineContext {
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            newLeft === left -> this
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(
                element,
                newLeft
            )
        }
    }

    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    override fun toString(): String =
        "[" + fold(
            "",
            joinOperation
        ) + "]"
}
