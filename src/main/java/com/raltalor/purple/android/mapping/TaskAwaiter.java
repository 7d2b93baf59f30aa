package com.raltalor.purple.android.mapping;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Objects;
import java.util.concurrent.CancellationException;

import kotlin.m_2;
import kotlin.n_2;
import kotlin.w.d;
import kotlin.w.j.a.h_2;

import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CancellableContinuationImpl;

/**
 * Suspends a coroutine and awaits on a {@link Task} before resuming
 */
public final class TaskAwaiter {

    /**
     * The first branch reads the outcome at once and returns or throws; the second registers a
     * completion listener and returns the suspension result.
     */
    public static <T> Object await(final Task<T> task, d<? super T> continuation) {
        if (task.o()) {
            Exception exception = task.k();
            if (exception != null) {
                // A non-null exception is rethrown unchanged, even a checked one, rather than
                // wrapped.
                throw sneakyThrow(exception);
            } else if (!task.n()) {
                T result = task.l();
                // A null result throws NullPointerException, so this path never returns null.
                Objects.requireNonNull(result);
                return result;
            } else {
                // Raised as CancellationException, which coroutine callers treat as cancellation
                // rather than failure.
                throw new CancellationException("Task " + task + " was cancelled normally.");
            }
        } else {
            final CancellableContinuationImpl cancellable = new CancellableContinuationImpl(kotlin.coroutines.intrinsics.a.c(continuation), 1);
            final CancellableContinuation cancellableContinuation = (CancellableContinuation) cancellable;
            cancellable.F();
            task.addOnCompleteListener((OnCompleteListener<T>) new OnCompleteListener<T>() {
                @Override
                public final void onComplete(Task<T> it) {
                    // The outcomes are checked in the same order as above, so an exception takes
                    // precedence over both cancellation and a result.
                    Exception exception = task.k();
                    if (exception != null) {
                        d resumed = cancellableContinuation;
                        m_2.a companion = m_2.W;
                        Object failure = n_2.a(exception);
                        m_2.a(failure);
                        resumed.g(failure);
                    } else if (!task.n()) {
                        d resumed = cancellableContinuation;
                        Object result = task.l();
                        // A null result throws inside the listener instead of resuming the
                        // continuation.
                        Objects.requireNonNull(result);
                        m_2.a companion = m_2.W;
                        m_2.a(result);
                        resumed.g(result);
                    } else {
                        CancellableContinuation.DefaultImpls.a(cancellableContinuation, null, 1, null);
                    }
                }
            });
            Object result = cancellable.D();
            if (result == kotlin.coroutines.intrinsics.a.d()) {
                h_2.c(continuation);
            }
            return result;
        }
    }

    /**
     * Rethrows the given throwable without declaring it as checked exception.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws E {
        // The unchecked cast is erased, so the original throwable propagates as is; the
        // RuntimeException return type only lets callers write throw.
        throw (E) throwable;
    }
}
