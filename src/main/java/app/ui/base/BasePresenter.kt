package app.ui.base

/**
 * Base of the presenters: collects the actions that undo what a presenter registered (the
 * functions returned by the observe calls) and runs them, then the presenter's cleanup hooks, once
 * the presenter is destroyed.
 */
abstract class BasePresenter {
    private val onDestroyActions = ArrayList<() -> Unit>()
    private var destroyed = false

    /** Registers an action to run when the presenter is destroyed. */
    fun addSubscription(action: () -> Unit) {
        onDestroyActions.add(action)
    }

    fun addDisposable(action: () -> Unit) = addSubscription(action)

    fun addOnDestroy(action: () -> Unit) = addSubscription(action)

    fun track(action: () -> Unit) = addSubscription(action)

    fun register(action: () -> Unit) = addSubscription(action)

    operator fun (() -> Unit).unaryPlus() = addSubscription(this)

    fun (() -> Unit).add() = addSubscription(this)

    fun (() -> Unit).autoDispose() = addSubscription(this)

    @JvmName("trackDisposer")
    fun (() -> Unit).track() = addSubscription(this)

    /** True once the presenter was destroyed. */
    val isDisposed: Boolean get() = destroyed

    /** Cleanup hooks, run after the registered actions; each subclass overrides the one it needs. */
    open fun onDestroy() {}

    open fun onDestroyed() {}

    open fun onDetach() {}

    open fun onCleared() {}

    open fun clearSource() {}

    open fun stopServer() {}

    open fun dispose() {}

    /** Runs the registered actions in the order they were added, then the hooks; only the first call does anything. */
    fun destroy() {
        if (destroyed) return
        destroyed = true
        val actions = onDestroyActions.toList()
        onDestroyActions.clear()
        actions.forEach { it() }
        onDestroy()
        onDestroyed()
        onDetach()
        onCleared()
        clearSource()
        stopServer()
        dispose()
    }

    fun release() = destroy()

    fun unbind() = destroy()
}
