/*
 * Passes a change on only if it can flip the live data's pending flag from true to false, so each
 * value set is delivered at most once.
 */
package utils

import androidx.lifecycle.Observer

class SingleEventObserver<T>(
    val liveData: EventLiveData<T>,
    val observer: Observer<in T>,
) : Observer<T> {
    override fun onChanged(value: T) {
        val success = liveData.pending.compareAndSet(true, false)
        if (success) {
            observer.onChanged(value)
        }
    }
}
