/*
 * A context key that records the root of any chain of ContextKeys it builds on, plus a cast check
 * for elements.
 */
package app.continuation

import kotlin.coroutines.CoroutineContext

internal class ContextKey(
    baseKey: CoroutineContext.Key<*>,
    val tryCast: (CoroutineContext.Element) -> CoroutineContext.Element?
) : CoroutineContext.Key<CoroutineContext.Element> {
    val topmostKey: CoroutineContext.Key<*> = (baseKey as? ContextKey)?.topmostKey ?: baseKey
}
