/*
 * Holds one shared composable lambda that draws an indeterminate progress spinner inside
 * AnimatedVisibility content.
 */
package app.screen.welcome

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
    val composable: @Composable AnimatedVisibilityScope.() -> Unit = {
        CircularProgressIndicator()
    }
}
