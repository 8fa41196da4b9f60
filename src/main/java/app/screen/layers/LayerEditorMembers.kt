package app.screen.layers

import android.view.View

/** The view helpers the layer editor calls under these names. */
internal fun View.visible() {
    visibility = View.VISIBLE
}

internal fun View.gone() {
    visibility = View.GONE
}

/** A measure spec that lets a view take its own size. */
internal fun makeUnspecified(): Int = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)

/** The frame listener's call, under the name the resize handle uses. */
internal fun ((Float, Float, Float, Float) -> Unit).onFrameChanged(left: Float, top: Float, width: Float, height: Float) =
    invoke(left, top, width, height)
