package app.screen.master.layers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.koin.androidx.compose.getKoin

/**
 * `val x: T by inject()` inside a composable: the Koin definition of T, resolved on first use
 * (koin-androidx-compose 3.5 no longer has this lazy form).
 */
@Composable
inline fun <reified T : Any> inject(): Lazy<T> {
    val koin = getKoin()
    // Remembered per Koin instance, so recompositions reuse one Lazy. The lookup runs on the first
    // read of its value.
    return remember(koin) { lazy { koin.get<T>() } }
}
