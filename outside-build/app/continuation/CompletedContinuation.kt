/*
 * Holds a continuation's completed result along with an optional cancellation handler,
 * cancellation callback, idempotent-resume marker and cancellation cause, all defaulting to null.
 */
package app.continuation

import kotlin.coroutines.CoroutineContext

internal data class CompletedContinuation(
    @JvmField val result: Any?,
    @JvmField val cancelHandler: CancelHandler? = null,
    @JvmField val onCancellation: ((cause: Throwable, value: Any?, context: CoroutineContext) -> Unit)? = null,
    @JvmField val idempotentResume: Any? = null,
    @JvmField val cancelCause: Throwable? = null
)
