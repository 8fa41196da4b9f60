package app.screen.master.layers

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.recngo.release.R
import domain.model.Transition

/** Short title of a transition type, as labels and spinner selections show it; null is "None". */
@StringRes
fun transitionTitleRes(type: Transition.TransitionType?): Int = when (type) {
    is Transition.TransitionType.SlideInFromLeft,
    is Transition.TransitionType.SlideInFromRight,
    is Transition.TransitionType.SlideInFromTop,
    is Transition.TransitionType.SlideInFromBottom -> R.string.transition_slide_in
    is Transition.TransitionType.SlideOutToLeft,
    is Transition.TransitionType.SlideOutToRight,
    is Transition.TransitionType.SlideOutToTop,
    is Transition.TransitionType.SlideOutToBottom -> R.string.transition_slide_out
    is Transition.TransitionType.FadeIn -> R.string.transition_fade_in
    is Transition.TransitionType.FadeOut -> R.string.transition_fade_out
    // The four slide-in directions share one title, and so do the four slide-out ones. Null,
    // meaning no transition, takes the short "none" label.
    null -> R.string.transition_none_short
}

/** Icon of a transition type: the app's drawables hold no transition icons, so there is none. */
@DrawableRes
fun transitionIconRes(type: Transition.TransitionType?): Int? = null
