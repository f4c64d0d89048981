/*
 * Runs block against a fresh mutable copy of state's snapshot, returning the copy.
 */
package app.state

suspend fun copyState(state: AppState, block: suspend AppState.() -> Unit): AppState {
    val copy = AppState(state.snapshot().toMutableMap(), false)
    copy.block()
    return copy
}
