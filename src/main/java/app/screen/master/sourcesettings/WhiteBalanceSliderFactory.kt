package app.screen.master.sourcesettings

import android.view.View
import android.widget.TextView
import com.google.android.material.slider.Slider
import com.recngo.release.R
import framework.viewmodel.adapter.control.DiscreteSliderAdapter

/**
 * Each call sets the caption again and builds a new adapter on the white_balance views, starting
 * at the given value.
 */
private fun CameraSettingsFragment.whiteBalanceSliderFactory(view: View) =
    { value: Int ->
        val whiteBalance = view.findViewById<View>(R.id.white_balance)
        val caption = whiteBalance.findViewById<TextView>(R.id.caption)!!
        caption.setText(R.string.source_settings_whitebalance)
        DiscreteSliderAdapter(
            slider = whiteBalance.findViewById<Slider>(R.id.slider)!!,
            labelFormatter = whiteBalanceLabelFormatter,
            thumb = whiteBalance.findViewById<View>(R.id.slider_thumb)!!,
            initialValue = value
        )
    }
