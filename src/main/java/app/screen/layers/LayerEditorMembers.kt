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

/** The moves of the items list, under the name the layer editor subscribes with. */
internal fun <A, B> app.reactive.BinaryFlowSource<A, B>.onMove(action: (A, B) -> Unit): () -> Unit = observe(action)

/** The transition types under the names the layer editor reads. */
internal val domain.model.Transition.Enter.enterType: domain.model.Transition.TransitionType.EnterType get() = type

internal val domain.model.Transition.Exit.exitType: domain.model.Transition.TransitionType.ExitType get() = type

/** Shows or hides a control, under the property name the layer editor sets. */
internal var ui.VisibleControl.visible: Boolean
    get() = isVisible
    set(value) = setVisible(value)
