package utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

/**
 * Emits a value only when the key selected from it differs from the key of the last emitted value.
 * The first value is always emitted.
 */
fun <X> LiveData<X>.distinctBy(keySelector: (X) -> Any?): LiveData<X> {
    // Stores the "old" state.
    val result = MediatorLiveData<X>()
    // The observer keeps its own first flag because the mediator's value is still unset when the
    // first item arrives.
    result.addSource(this, object : Observer<X> {
        var first: Boolean = true

        override fun onChanged(item: X) {
            val nextKey = keySelector(item)
            @Suppress("UNCHECKED_CAST")
            val previousKey = if (first) null else keySelector(result.value as X)
            // A change from null to non-null counts as new; a change from non-null back to null
            // does not.
            if (first || (previousKey == null && nextKey != null) || (previousKey != null && previousKey != nextKey)) {
                first = false
                result.value = item
            }
        }
    })
    return result
}
