/*
 * Continuation frame bound to an explicit CoroutineContext. It rethrows a failed result and
 * otherwise returns the resumed value unchanged.
 */
package r2;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ContextPassThroughContinuation extends ContinuationImpl {
    public ContextPassThroughContinuation(Continuation continuation, CoroutineContext coroutineContext) {
        super(continuation, coroutineContext);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        return obj;
    }
}
