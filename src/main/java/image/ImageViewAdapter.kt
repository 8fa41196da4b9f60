package image

import android.widget.ImageView
import app.reactive.MutableValue

/** Shows a drawable resource in an image view; the value is the resource id (0 clears it). */
class ImageViewAdapter(private val view: ImageView) : MutableValue<Int> {
    /**
     * Kept so getValue returns the last id set without reading the view back.
     */
    private var resId = 0

    override fun getValue(): Int = resId

    override fun setValue(value: Int) {
        resId = value
        view.setImageResource(value)
    }
}
