package utils

import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A [MutableLiveData] that delivers each value set on it at most once.
 * Only one observer is notified of changes.
 */
class EventLiveData<T> : MutableLiveData<T>() {
    /**
     * Set on every new value and cleared by the first wrapper that delivers it.
     */
    internal val pending = AtomicBoolean(false)
    private var wrappedObserver: Observer<in T>? = null
    private var userObserver: Observer<in T>? = null

    /**
     * Observe the LiveData and only notify the observer when a new event occurs,
     * provided that [setValue] or [postValue] is called.
     */
    override fun observe(owner: LifecycleOwner, observer: Observer<in T?>) {
        if (hasObservers()) {
            Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.")
        }

        userObserver = observer
        // A redelivery after the owner restarts finds the flag already cleared, so old events are
        // not replayed.
        val wrapper = Observer<T> { value ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(value)
            }
        }
        wrappedObserver = wrapper
        super.observe(owner, wrapper)
    }

    override fun observeForever(observer: Observer<in T?>) {
        if (hasObservers()) {
            Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.")
        }

        userObserver = observer
        val wrapper = SingleEventObserver(liveData = this, observer)
        wrappedObserver = wrapper
        super.observeForever(wrapper)
    }

    override fun removeObserver(observer: Observer<in T?>) {
        // Only the most recent observer is tracked, so any other observer is ignored here.
        if (observer != userObserver && observer != wrappedObserver) {
            return
        }

        // The base class holds the wrapper, not the caller's observer, so the wrapper is what must
        // be removed.
        super.removeObserver(wrappedObserver!!)
        userObserver = null
        wrappedObserver = null
    }

    /** Emits the value from any thread (delivered on the main thread). */
    fun send(value: T) = postValue(value)

    override fun setValue(value: T) {
        // Mark the new value as not yet delivered
        pending.set(true)
        // postValue also ends in setValue on the main thread, so posted values set the flag too.
        super.setValue(value)
    }
}
