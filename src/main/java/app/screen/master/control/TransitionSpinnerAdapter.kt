/*
 * Adapts a Spinner for choosing an optional transition type, where null means no transition and is
 * the default value. The first layout-and-binder pair uses short titles that merge the four
 * slide-in directions and the four slide-out directions. The second pair names each direction
 * separately. Both pairs show the transition's icon. The private constructor receives the inflater
 * so all four lambdas can share it.
 */
package app.screen.master.control

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.recngo.release.R
import domain.model.Transition
import framework.viewmodel.adapter.control.SpinnerAdapter

class TransitionSpinnerAdapter private constructor(spinner: Spinner, inflater: LayoutInflater) : SpinnerAdapter<Transition.TransitionType?, View>(
    spinner,
    {
        /**
         * Inflates without attaching to the parent; the adapter base receives the detached view.
         */
        inflater.inflate(R.layout.main_control_transition_selection, it, false)
    },
    { view, item ->
        view.findViewById<TextView?>(R.id.title)?.setText(spinner.context.getString(when (item) {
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
            // This when has no else branch, so it compiles only while it covers every subtype plus
            // null; adding a transition type forces an update here and below.
            null -> R.string.transition_none_short
        }))
        // When transitionIcon yields null, resource 0 is set, which leaves the image empty. The !!
        // throws if the layout lacks the icon view.
        view.findViewById<ImageView>(R.id.icon)!!.setImageResource(transitionIcon(item) ?: 0)
    },
    {
        inflater.inflate(R.layout.transition_selector_item, it, false)
    },
    { view, item ->
        view.findViewById<TextView?>(R.id.title)?.setText(spinner.context.getString(when (item) {
            is Transition.TransitionType.SlideInFromLeft -> R.string.transition_slide_in_from_left
            is Transition.TransitionType.SlideInFromRight -> R.string.transition_slide_in_from_right
            is Transition.TransitionType.SlideInFromTop -> R.string.transition_slide_in_from_top
            is Transition.TransitionType.SlideInFromBottom -> R.string.transition_slide_in_from_bottom
            is Transition.TransitionType.SlideOutToLeft -> R.string.transition_slide_out_to_left
            is Transition.TransitionType.SlideOutToRight -> R.string.transition_slide_out_to_right
            is Transition.TransitionType.SlideOutToTop -> R.string.transition_slide_out_to_top
            is Transition.TransitionType.SlideOutToBottom -> R.string.transition_slide_out_to_bottom
            is Transition.TransitionType.FadeIn -> R.string.transition_fade_in
            is Transition.TransitionType.FadeOut -> R.string.transition_fade_out
            // Unlike the short form above, null here gets the full no-transition title.
            null -> R.string.transition_none
        }))
        view.findViewById<ImageView>(R.id.icon)!!.setImageResource(transitionIcon(item) ?: 0)
    },
    defaultValue = null,
    popupOffset = { a, b ->
        -a * b - spinner.resources.getDimensionPixelSize(R.dimen.spinner_dropdown_margin)
    }
) {
    // Public entry point; the inflater is derived from the spinner's own context.
    constructor(spinner: Spinner) : this(spinner, LayoutInflater.from(spinner.context))
}
