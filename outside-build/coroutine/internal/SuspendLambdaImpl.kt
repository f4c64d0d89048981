/*
 * Suspend lambda base whose arity comes from the constructor; without a completion, toString
 * renders it as a lambda through Reflection, otherwise it uses the inherited text.
 */
package coroutine.internal

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

public abstract class SuspendLambdaImpl(
    override val arity: Int,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion), FunctionBase<Any?>{

    override fun toString(): String =
        if (completion == null) Reflection.renderLambdaToString(this) else super.toString()
    }
