package app.screen.layers

import android.content.Context
import android.view.View
import app.interactor.AppInteractor
import app.interactor.resultLauncher
import app.components.system.BaseFragment
import app.reactive.BinaryFlowSource
import app.screen.master.MasterViewModel
import app.ui.base.BaseFragment2
import domain.model.ProjectInfo
import domain.model.Transition
import framework.context.list.adapter.SimpleListAdapter
import framework.logger.Logger
import framework.viewmodel.adapter.dialog.DialogAdapter
import framework.viewmodel.adapter.view.ViewVisibilityAdapter
import tracking.AnalyticsTracker
import ui.VisibleControl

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
internal fun <A, B> BinaryFlowSource<A, B>.onMove(action: (A, B) -> Unit): () -> Unit = observe(action)

/** The transition types under the names the layer editor reads. */
internal val Transition.Enter.enterType: Transition.TransitionType.EnterType get() = type

internal val Transition.Exit.exitType: Transition.TransitionType.ExitType get() = type

/** Shows or hides a control, under the property name the layer editor sets. */
internal var VisibleControl.visible: Boolean
    get() = isVisible
    set(value) = setVisible(value)

/** The layer the editor opens: null opens it on a new layer. */
internal fun BaseFragment2<String>.selectedLayerId(): String? = args

/** Sets the fragment's argument. */
internal fun <A> BaseFragment2<A>.setArgument(value: A?) {
    // Null clears the argument.
    args = value
}

/** The loggers of the fragment's activity-result launchers. */
internal class ResultLaunchers(val photoPicker: Logger)

/**
 * The photo picker entry holds the interactor's resultLauncher.
 */
internal fun BaseFragment<*>.resultLaunchers() = ResultLaunchers(interactor.resultLauncher)

/** The screen events under the names the layer editor reports them with. */
internal fun AnalyticsTracker.trackScreenOpened(screenName: String) = trackScreenView(screenName)

/**
 * Pairs with trackScreenOpened under the same screen name.
 */
internal fun AnalyticsTracker.trackScreenClosed(screenName: String) = trackScreenClose(screenName)

/** Clicks on the list's items. */
internal val <T> SimpleListAdapter<T>.itemClicks get() = itemEvent

/** Views shown and hidden together with this one. */
internal fun ViewVisibilityAdapter.addDependentViews(views: List<View?>) =
    setLinkedViews(views.filterNotNull())

/** The dialog's texts under the names the layer editor sets them with. */
internal var DialogAdapter<*>.title: ((Context) -> CharSequence)?
    get() = titleText
    set(value) { titleText = value }

internal var DialogAdapter<*>.message: ((Context) -> CharSequence)?
    get() = messageText
    set(value) { messageText = value }

internal var DialogAdapter<*>.positiveButton: ((Context) -> CharSequence)?
    get() = positiveText
    set(value) { positiveText = value }

/**
 * Wraps a string resource id as a dialog text.
 */
internal fun DialogAdapter<*>.text(textId: Int) = fromResource(textId)

/** Replaces the studio's project (saved into the project store). */
internal fun MasterViewModel.setProject(project: ProjectInfo) = updateProject(project)

/** The screen's strings, read by resource id. */
internal class ScreenStrings(private val interactor: AppInteractor) {
    // Resolved through the interactor's navigator on every call.
    fun get(id: Int): String = interactor.navigator().getString(id)
}

/**
 * A new ScreenStrings is built on every read.
 */
internal val AppInteractor.strings: ScreenStrings get() = ScreenStrings(this)
