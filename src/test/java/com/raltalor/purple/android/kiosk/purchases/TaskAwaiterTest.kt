/*
 * Checks that TaskAwaiter.await, reached through a local suspending extension, returns a completed
 * task's result, rethrows its failure, throws CancellationException for a canceled task, and
 * suspends on a pending task until its source completes. The pending cases start the coroutine
 * eagerly on the test thread, complete the source, then drain the main looper before reading the
 * outcome.
 */
package com.raltalor.purple.android.kiosk.purchases

import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.raltalor.purple.android.mapping.TaskAwaiter
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CancellationException
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

@RunWith(RobolectricTestRunner::class)
class TaskAwaiterTest {

    /**
     * suspendCoroutineUninterceptedOrReturn requires TaskAwaiter.await to either return the value
     * directly or return COROUTINE_SUSPENDED and later resume the given continuation; the first
     * three assertions use the direct path and the pending ones use the resume path.
     */
    private suspend fun <T> Task<T>.await(): T = suspendCoroutineUninterceptedOrReturn { TaskAwaiter.await(this, it) }

    @Test
    fun awaitReturnsThrowsOrSuspendsUntilTheTaskCompletes() {
        assertEquals("done", runBlocking { Tasks.forResult("done").await() })
        val failed = assertThrows(IllegalStateException::class.java) {
            runBlocking { Tasks.forException<String>(IllegalStateException("no network")).await() }
        }
        assertEquals("no network", failed.message)
        assertThrows(CancellationException::class.java) { runBlocking { Tasks.forCanceled<String>().await() } }

        val source = TaskCompletionSource<String>()
        // Unconfined dispatch with an UNDISPATCHED start runs the body on this thread up to its
        // first suspension, so the isCompleted check below proves that await suspended on the
        // unfinished task.
        val pending = GlobalScope.async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { source.task.await() }
        assertFalse(pending.isCompleted)
        source.setResult("later")
        // The result is read only after the main looper is drained, so any completion callback
        // posted there has already run.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("later", runBlocking { pending.await() })

        // A Void task completes with a null result, and the assertion shows that null still
        // resumes the waiting coroutine instead of leaving it suspended.
        val void = TaskCompletionSource<Void>()
        val voidPending = GlobalScope.async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { void.task.await() }
        void.setResult(null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(voidPending.isCompleted)
    }
}
