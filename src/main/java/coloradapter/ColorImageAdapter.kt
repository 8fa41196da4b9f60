package coloradapter

import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import app.reactive.MutableValue

/** Shows an ARGB colour as the image of a sample view (over its own background). */
class ColorImageAdapter(private val image: ImageView) : MutableValue<Int> {
    private var color = 0

    override fun getValue(): Int = color

    override fun setValue(value: Int) {
        color = value
        image.setImageDrawable(ColorDrawable(value))
    }
}
