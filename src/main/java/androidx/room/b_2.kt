/*
 * Helpers that run a Callable against a RoomDatabase either inline or on a coroutine dispatcher,
 * and wrap a table-based flow builder. Both b and c take a fast path, calling the callable
 * directly when database.m() and database.j() are both true. Otherwise they prefer the dispatcher
 * carried by a u_2.x element already in the coroutine context, and fall back to the database's own
 * context. b suspends on a cancellable continuation with a launched job and an optional
 * CancellationSignal; c switches context with withContext.
 */
package androidx.room

import android.os.CancellationSignal
import concurrency.KoinHolder
import java.util.concurrent.Callable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.r_2
import kotlinx.coroutines.b1_2
import kotlinx.coroutines.flow.c_2
import kotlinx.coroutines.flow.k1_2
import kotlinx.coroutines.u0_2
import support.PermissionChecker

/**
 * Runs Room queries from coroutines and observes them as flows.
 */
public object b_2 {

    /**
     * Passes false, the database, the table names and the block into the createFlow lambda, and
     * hands that lambda to k1_2 to produce the returned flow.
     */
    @JvmStatic
    public fun a(
        db: RoomDatabase,
        tableNames: Array<String>,
        block: Callable<Any?>
    ): c_2<Any?> {
        return k1_2(
            `CoroutinesRoom$Companion$createFlow$1`(false, db, tableNames, block, null)
        )
    }

    @JvmStatic
    public suspend fun <R> b(
        database: RoomDatabase,
        signal: CancellationSignal?,
        callable: Callable<R>
    ): Any? {
        // The fast path runs the callable on the calling thread and returns its result without
        // suspending.
        if (database.m() && database.j()) {
            return callable.call()
        } else {
            val transactionDispatcher: CoroutineContext?
            val embedTransactionElement = coroutineContext[u_2.x]
            if (embedTransactionElement != null) {
                transactionDispatcher = embedTransactionElement.s
            } else {
                transactionDispatcher = null
            }
            // Without such an element, b falls back to the query context, whereas c uses the
            // transaction context.
            val dispatcher = transactionDispatcher ?: PermissionChecker.queryContext(database)
            return suspendCoroutineUninterceptedOrReturn<R> { continuation ->
                val cancellable = kotlinx.coroutines.j_2(r_2.q(continuation), 1)
                cancellable.r()
                val job: b1_2 = KoinHolder.launch(
                    u0_2.d,
                    dispatcher,
                    null,
                    `CoroutinesRoom$Companion$execute$4$job$1`(callable, cancellable, null),
                    2
                )
                // Registers a handler built from the signal and the job on the cancellable
                // continuation.
                cancellable.B(
                    `CoroutinesRoom$Companion$execute$4$1`(signal, job)
                )
                cancellable.q()
            }
        }
    }

    @JvmStatic
    public suspend fun <R> c(
        database: RoomDatabase,
        callable: Callable<R>
    ): Any? {
        if (database.m() && database.j()) {
            return callable.call()
        } else {
            val transactionDispatcher: CoroutineContext?
            val embedTransactionElement = coroutineContext[u_2.x]
            if (embedTransactionElement != null) {
                transactionDispatcher = embedTransactionElement.s
            } else {
                transactionDispatcher = null
            }
            val dispatcher = transactionDispatcher ?: PermissionChecker.transactionContext(database)
            // Unlike b, this path takes no CancellationSignal and launches no separate job; it
            // simply runs the callable under withContext.
            return KoinHolder.withContext(
                dispatcher,
                `CoroutinesRoom$Companion$execute$2`(callable, null)
            )
        }
    }
}
