/*
 * Reacts to project updates in one of two modes chosen by type. Mode 0 writes the received
 * ProjectInfo into the property reference passed as owner. Any other mode treats owner as
 * MasterActivity and rebuilds the renderer's layers: each layer is created at the project's video
 * size, its visibility is synced to isEnabled with a transition timed by SystemClock.uptimeMillis,
 * and the whole list replaces the renderer's layers in one call.
 */
package app.screen.master

import android.os.SystemClock
import androidx.lifecycle.Observer
import app.framework.DI
import domain.model.ProjectInfo
import app.interactor.createLayer
import layers.Layer
import kotlin.reflect.KMutableProperty0

class LayerListObserver(private val owner: Any, private val type: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (type) {
            0 -> {
                (owner as KMutableProperty0<ProjectInfo>).set(value as ProjectInfo)
            }

            else -> {
                owner as MasterActivity
                val project = value as ProjectInfo
                val layers = project.layers.map { layer ->
                    (DI.framework.layers.createLayer(
                        layer = layer,
                        width = project.videoWidth,
                        height = project.videoHeight
                    ) as Layer).apply {
                        // Play the enter or exit transition when the layer's visibility changes
                        if (visible != layer.isEnabled) {
                            visible = layer.isEnabled

                            if (visible) {
                                glRenderer?.setTransition(enterTransition, SystemClock.uptimeMillis())
                                glRenderer?.transitionActive = true
                            } else {
                                glRenderer?.setTransition(exitTransition, SystemClock.uptimeMillis())
                                // When an exit transition exists, transitionActive is left as it
                                // is so the exit can play; with none, the flag is cleared at once,
                                // because there is nothing to animate.
                                if (exitTransition == null) {
                                    glRenderer?.transitionActive = false
                                }
                            }
                        }
                    }
                }

                owner.renderer.setLayers(layers)
            }
        }
    }
}
