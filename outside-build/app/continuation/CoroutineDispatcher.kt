/*
 * Base for dispatchers that sit in a coroutine context under the ContinuationInterceptor key. get
 * and minusKey accept either that key or a ContextKey whose topmost key is this element's key, so
 * keys built on top of it still find the dispatcher. Subclasses supply dispatch. isDispatchNeeded
 * is true for everything except UnconfinedDispatcher. limitedParallelism checks the count and then
 * wraps this dispatcher in a LimitedDispatcher.
 */
package app.continuation

import app.dispatch.LimitedDispatcher
import app.dispatch.Parallelism
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

internal abstract class CoroutineDispatcher : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
    companion object {
        /**
         * Key's tryCast returns the element only when it is a CoroutineDispatcher, so a lookup
         * through Key yields null for any other interceptor.
         */
        @JvmField
        val Key = ContextKey(ContinuationInterceptor) { element -> element as? CoroutineDispatcher }
    }

    final override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        if (key is ContextKey) {
            // a context key matches when it is this element's key or shares its topmost key
            if (this.key === key || key.topmostKey === this.key) {
                @Suppress("UNCHECKED_CAST")
                return key.tryCast(this) as E?
            }
            // A ContextKey rooted at a different key never matches, whatever tryCast would return.
            return null
        }
        @Suppress("UNCHECKED_CAST")
        return if (ContinuationInterceptor === key) this as E else null
    }

    final override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext =
        if (key is ContextKey) {
            // Removal needs both a key match and a non-null tryCast; otherwise the context is
            // returned unchanged.
            if ((this.key === key || key.topmostKey === this.key) && key.tryCast(this) != null) EmptyCoroutineContext else this
        } else {
            if (ContinuationInterceptor === key) EmptyCoroutineContext else this
        }

    abstract fun dispatch(context: CoroutineContext, block: Runnable)

    open fun isDispatchNeeded(context: CoroutineContext): Boolean {
        return this !is UnconfinedDispatcher
    }

    open fun limitedParallelism(parallelism: Int, name: String?): CoroutineDispatcher {
        Parallelism.check(parallelism)
        return LimitedDispatcher(this, parallelism, name)
    }

    override fun toString(): String = this::class.java.simpleName + '@' + DebugStrings.hexAddress(this)
}
