package concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Threads for work that must not run on the caller's thread (network calls); they do not keep the process alive. */
private val background: ExecutorService = Executors.newCachedThreadPool { task ->
    Thread(task, "background").apply { isDaemon = true }
}

/**
 * Runs block on a background thread and returns at once.
 */
fun runInBackground(block: () -> Unit) {
    background.execute(block)
}
