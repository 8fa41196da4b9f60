package app.screen.master.sourcesettings

import android.view.View
import android.widget.TextView
import com.google.android.material.slider.Slider
import com.recngo.release.R
import framework.viewmodel.adapter.control.DiscreteSliderAdapter

/**
 * Each call sets the caption again and builds a new adapter on the white_balance views, with the
 * given number of steps.
 */
private fun CameraSettingsFragment.whiteBalanceSliderFactory(view: View) =
    { value: Int ->
        val whiteBalance = view.findViewById<View>(R.id.white_balance)!!
        val caption = whiteBalance.findViewById<TextView>(R.id.caption)!!
        caption.setText(R.string.source_settings_whitebalance)
        DiscreteSliderAdapter(
            slider = whiteBalance.findViewById<Slider>(R.id.slider)!!,
            label = whiteBalanceLabelFormatter,
            thumbView = whiteBalance.findViewById<View>(R.id.slider_thumb)!!,
            steps = value
        )
    }

/** The white balance slider factory, under the name the settings observer uses. */
fun ViewCreatedLambda1(fragment: CameraSettingsFragment, view: View) = fragment.whiteBalanceSliderFactory(view)
