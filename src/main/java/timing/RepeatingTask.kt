package timing

/**
 * Runs a task every [frequencyMs] milliseconds on its own thread (at the given thread priority)
 * until stopped. The schedule follows the clock, so a late tick does not shift later ones.
 */
class RepeatingTask(
    private val name: String,
    private val frequencyMs: Int,
    private val task: Runnable,
    private val priority: Int
) {
    @Volatile
    private var thread: Thread? = null

    @Synchronized
    fun start() {
        // A second start while running does nothing.
        if (thread != null) return
        val worker = Thread({
            var next = System.nanoTime()
            // Period in nanoseconds: 40 ms gives 40_000_000.
            val period = frequencyMs * 1_000_000L
            // The loop ends once stop clears the field, or the field names another thread.
            while (thread === Thread.currentThread()) {
                task.run()
                next += period
                val waitNs = next - System.nanoTime()
                if (waitNs > 0) {
                    try {
                        // Sleep takes milliseconds plus the remaining nanoseconds.
                        Thread.sleep(waitNs / 1_000_000, (waitNs % 1_000_000).toInt())
                    } catch (e: InterruptedException) {
                        // stop interrupts the worker, so a sleeping worker ends at once.
                        break
                    }
                } else if (waitNs < -period * 10) {
                    // Far behind (e.g. after a pause of the process): start counting from now.
                    next = System.nanoTime()
                }
            }
        }, name).apply {
            priority = this@RepeatingTask.priority.coerceIn(Thread.MIN_PRIORITY, Thread.MAX_PRIORITY)
            // Daemon, so this thread never keeps the process alive.
            isDaemon = true
        }
        thread = worker
        worker.start()
    }

    @Synchronized
    fun stop() {
        val running = thread ?: return
        thread = null
        running.interrupt()
    }
}
