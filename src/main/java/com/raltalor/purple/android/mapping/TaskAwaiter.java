/*
 * Bridges a Play services Task into a Kotlin suspending call. await answers at once when the task
 * has already finished, and otherwise registers a completion listener and suspends the caller's
 * continuation. Success yields the task result, failure rethrows the task's exception, and a
 * cancelled task cancels the coroutine.
 */
package com.raltalor.purple.android.mapping;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.CancellationException;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;

import kotlinx.coroutines.CancellableContinuationImpl;

/**
 * Suspends a coroutine and awaits on a {@link Task} before resuming
 */
public final class TaskAwaiter {

    public static <T> Object await(final Task<T> task, Continuation<? super T> continuation) {
        if (task.isComplete()) {
            Exception exception = task.getException();
            if (exception != null) {
                // sneakyThrow lets a checked exception from the task leave unwrapped, so the
                // caller sees its original type.
                throw sneakyThrow(exception);
            } else if (!task.isCanceled()) {
                // A null result, as from a void task, is returned as it is.
                return task.getResult();
            } else {
                throw new CancellationException("Task " + task + " was cancelled normally.");
            }
        } else {
            // Resume mode 1 is the cancellable mode, and the intercepted continuation resumes on
            // the caller's dispatcher.
            final CancellableContinuationImpl cancellable = new CancellableContinuationImpl(IntrinsicsKt.intercepted(continuation), 1);
            // Must run before getResult so the continuation is attached to its parent job and can
            // be cancelled.
            cancellable.initCancellability();
            task.addOnCompleteListener(new OnCompleteListener<T>() {
                @Override
                public final void onComplete(Task<T> completedTask) {
                    Exception exception = task.getException();
                    if (exception != null) {
                        // Wrapping as a Result failure makes the suspended caller resume by
                        // throwing this exception.
                        cancellable.resumeWith(ResultKt.createFailure(exception));
                    } else if (!task.isCanceled()) {
                        cancellable.resumeWith(task.getResult());
                    } else {
                        cancellable.cancel(null);
                    }
                }
            });
            // Yields the COROUTINE_SUSPENDED marker if the listener has not fired yet, otherwise
            // the value already delivered.
            Object result = cancellable.getResult();
            if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                DebugProbesKt.probeCoroutineSuspended(continuation);
            }
            return result;
        }
    }

    /**
     * Rethrows the given throwable without declaring it as checked exception.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws E {
        // E is erased, so the cast never fails and the original throwable is thrown; the return
        // type only lets callers write throw.
        throw (E) throwable;
    }
}
