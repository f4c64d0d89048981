package app.continuation

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume

enum class StartMode {
    /** Immediately schedule the coroutine for execution according to its context. */
    DEFAULT,

    /** Start the coroutine lazily, only when it is needed. */
    LAZY,

    /** Schedule the coroutine for execution atomically. Cannot be cancelled before it starts executing. */
    ATOMIC,

    /** Immediately start executing the coroutine in the current thread until the first suspension point. */
    UNDISPATCHED;

    operator fun <R, T> invoke(block: suspend R.() -> T, receiver: R, completion: Continuation<T>) {
        when (this) {
            DEFAULT -> try {
                // A failure while starting is reported to completion and also rethrown to the
                // caller. A J_2 is replaced by its a first.
                m5.b_2.j(block.createCoroutineUnintercepted(receiver, completion).intercepted(), Unit)
            } catch (e: Throwable) {
                val cause = if (e is J_2) e.a else e
                completion.resumeWith(Result.failure(cause))
                throw cause
            }
            // ATOMIC has no catch here, so start failures reach only the caller.
            ATOMIC -> block.createCoroutineUnintercepted(receiver, completion).intercepted().resume(Unit)
            UNDISPATCHED -> {
                val value = try {
                    val context = completion.context
                    // Install the coroutine's thread context while running in the caller's thread
                    val oldValue = m5.b_2.o(context, null)
                    try {
                        block.startCoroutineUninterceptedOrReturn(receiver, completion)
                    } finally {
                        // The previous thread context is restored even when the block throws.
                        m5.b_2.i(context, oldValue)
                    }
                } catch (e: Throwable) {
                    // Unlike DEFAULT, the failure goes only to completion and is not rethrown.
                    completion.resumeWith(Result.failure(if (e is J_2) e.a else e))
                    return
                }
                // A suspended coroutine resumes completion itself later. An immediate result is
                // passed on here.
                if (value !== COROUTINE_SUSPENDED) {
                    @Suppress("UNCHECKED_CAST")
                    completion.resume(value as T)
                }
            }
            // Nothing starts; the coroutine must be started later.
            LAZY -> Unit
        }
    }

    /** Returns `true` when lazy. */
    val isLazy: Boolean get() = this == LAZY
}
