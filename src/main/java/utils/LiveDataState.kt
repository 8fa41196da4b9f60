package utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * The LiveData's value as Compose state, observed while the composition's lifecycle owner is
 * started (what compose runtime-livedata's observeAsState does; that library is not served for
 * this Compose version).
 */
@Composable
fun <T> LiveData<T>.observeAsState(): State<T?> {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Starts from the current value, so the first composition has it before any delivery.
    val state = remember { mutableStateOf(value) }
    // Keyed on the LiveData and the owner. A change of either removes the old observer and adds a
    // new one.
    DisposableEffect(this, lifecycleOwner) {
        val observer = Observer<T> { state.value = it }
        // LiveData delivers only while the owner is started.
        observe(lifecycleOwner, observer)
        onDispose { removeObserver(observer) }
    }
    return state
}
