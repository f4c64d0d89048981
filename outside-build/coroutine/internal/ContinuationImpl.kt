/*
 * Gives a continuation a fixed coroutine context and caches its intercepted form. intercepted()
 * wraps this continuation once through the context's interceptor and stores the wrapper.
 * releaseIntercepted() later inspects that wrapper and replaces it with CompletedContinuation, so
 * any later intercepted() call returns that marker instead of wrapping again.
 */
package coroutine.internal

import app.continuation.n_2
import kotlinx.coroutines.CoroutineDispatcher
import m5.b_2
import m5.g_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.Transient

public abstract class ContinuationImpl(
    completion: Continuation<Any?>?,
    private val _context: CoroutineContext?
) : BaseContinuationImpl(completion) {
    /**
     * Takes the completion's context; a null completion leaves it null, and reading context then
     * throws.
     */
    public constructor(completion: Continuation<Any?>?) : this(completion, completion?.context)

    public override val context: CoroutineContext
        get() = _context!!

    @Transient
    private var intercepted: Continuation<Any?>? = null

     @JvmName("intercepted")
    public fun intercepted(): Continuation<Any?> =
        intercepted
            ?: (context[ContinuationInterceptor]?.let { g_2(it as CoroutineDispatcher, this) } ?: this).also {
                intercepted = it
            }
    protected override fun releaseIntercepted() {
        val intercepted = intercepted
        if (intercepted != null && intercepted !== this) {
            context[ContinuationInterceptor]!!
            val dispatched = intercepted as g_2<*>
            // Busy-wait while the reusable slot is claimed, then detach whatever it holds
            while (g_2.h.get(dispatched) === b_2.c) {
            }
            (g_2.h.get(dispatched) as? n_2<*>)?.o()
        }
        this.intercepted = CompletedContinuation
    }

}
