/*
 * Base for restricted suspend lambdas with arity fixed at 2; toString renders it as a lambda
 * through Reflection only while no completion is attached.
 */
package coroutine.internal

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

public abstract class FixedArityLambda(
    completion: Continuation<Any?>?,

    ) : RestrictedContinuationImpl(completion), FunctionBase<Any?> {

    public final override val arity = 2

    public final override fun toString(): String =
        if (completion == null) Reflection.renderLambdaToString(this) else super.toString()
}
