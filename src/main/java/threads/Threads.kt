package threads

import timing.RepeatingTask

/**
 * The returned task is already running; stop it to end its thread.
 */
object Threads {
    /**
     * Starts [runnableTask] every [frequency] milliseconds on a thread called [name].
     */
    fun startRepeating(name: String, frequency: Int, runnableTask: Runnable, priority: Int): RepeatingTask =
        RepeatingTask(name, frequency, runnableTask, priority).apply { start() }
}
