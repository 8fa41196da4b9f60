package framework.backend

import callbacks.ActionSource
import callbacks.BinaryAction
import callbacks.Callback1
import java.io.Serializable

abstract class AbstractApiCall<Data, Error> : ApiCall<Data, Error> {

    /**
     * Results are wrapped so that a null Data or Error still counts as stored. These fields stay
     * null until the call completes.
     */
    private var successResult: Optional<Data>? = null
    private var errorResult: Optional<Error>? = null

    private enum class State {
        Waiting,
        Executing,
        Success,
        Error
    }

    private var state: State = State.Waiting

    /**
     * Preparers are consumed front to back before performRequest. Each gets a continuation and
     * handleError, so a failing preparer ends the call in Error.
     */
    private val preparers = arrayListOf<BinaryAction<ActionSource<Unit>, Callback1<Error, Unit>, Unit>>()
    /**
     * Each entry is invoked once when the call starts. What it returns runs after the data or
     * error listeners.
     */
    private val queue = arrayListOf<ActionSource<ActionSource<Unit>>>()

    private val onCompleteCallbacks = arrayListOf<ActionSource<Unit>>()
    private val dataListeners = arrayListOf<Callback1<Data, Unit>>()
    private val errorListeners = arrayListOf<Callback1<Error, Unit>>()
    private val onFinallyCallbacks = arrayListOf<ActionSource<Unit>>()

    private data class Optional<T>(val value: T) : Serializable

    final override fun onError(callback: Callback1<Error, Unit>): ApiCall<Data, Error> {
        when (state) {
            // Before completion the listener is queued. After Error it runs at once, and after
            // Success it is ignored.
            State.Waiting, State.Executing -> errorListeners.add(callback)
            State.Error -> callback(errorResult!!.value)
            else -> {
                // no-op
            }
        }

        return this
    }

    final override fun onSuccess(callback: Callback1<Data, Unit>): ApiCall<Data, Error> {
        when (state) {
            State.Waiting, State.Executing -> dataListeners.add(callback)
            State.Success -> callback(successResult!!.value)
            else -> {
                // no-op
            }
        }

        return this
    }

    // The first call starts the request; later calls only register or run the callback
    final override fun onFinally(callback: ActionSource<Unit>?) {
        when (state) {
            State.Waiting -> {
                state = State.Executing
                // The callback is registered before preparers run, so a synchronous completion
                // still calls it.
                if (callback != null) onFinallyCallbacks.add(callback)

                queue.forEach {
                    onCompleteCallbacks.add(it.invoke())
                }
                queue.clear()

                prepareAndExecute()
            }
            State.Executing -> {
                if (callback != null) onFinallyCallbacks.add(callback)
            }
            State.Success -> {
                callback?.let { it() }
            }
            State.Error -> {
                callback?.let { it() }
            }
            else -> {
                // no-op
            }
        }
    }

    abstract fun execute(successCallback: Callback1<Data, Unit>, errorCallback: Callback1<Error, Unit>)

    private fun transitionState(expected: State, next: State) {
        // A second completion, such as handleSuccess running twice, fails here because state is no
        // longer Executing.
        if (state != expected) throw IllegalStateException("Api call state is $state, but expected $expected")
        state = next
    }

    // Runs the pending preparers one by one before the request itself
    private fun prepareAndExecute() {
        if (preparers.isEmpty())
            execute(::handleSuccess, ::handleError)
        else {
            // removeAt(0) consumes the preparer, so each preparer runs at most once per call.
            preparers.removeAt(0)
                    .invoke(::prepareAndExecute, ::handleError)
        }
    }

    private fun handleSuccess(data: Data) {
        successResult = Optional(data)
        transitionState(State.Executing, State.Success)

        // Order: data listeners, then completion callbacks, then finally callbacks.
        dataListeners.forEach {
            it(successResult!!.value)
        }

        onCompleteCallbacks.forEach {
            it()
        }

        onFinallyCallbacks.forEach {
            it()
        }
    }

    private fun handleError(error: Error) {
        errorResult = Optional(error)
        transitionState(State.Executing, State.Error)

        // With retry the request runs again, otherwise the listeners are notified
        val complete = { retry: Boolean ->
            if (retry) {
                transitionState(State.Error, State.Executing)
                execute(::handleSuccess, ::handleError)
            } else {
                errorListeners.forEach {
                    it(error)
                }

                onCompleteCallbacks.forEach {
                    it()
                }

                onFinallyCallbacks.forEach {
                    it()
                }
            }
        }
        // With false, errors go to error listeners, then completion callbacks, then finally
        // callbacks.
        complete(false)
    }
}
