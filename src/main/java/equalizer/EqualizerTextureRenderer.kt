package equalizer

import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.view.TextureView
import app.reactive.MutableValue

/**
 * Level meter: draws the audio levels set on it (left and right, 0..1) as two bars on a
 * TextureView, green up to [warnLevel], then yellow, red near full scale.
 */
class EqualizerTextureRenderer(
    private val textureView: TextureView,
    private val warnLevel: Float
) : MutableValue<FloatArray> {
    private var levels = FloatArray(2)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun getValue(): FloatArray = levels

    override fun setValue(value: FloatArray) {
        levels = value
        draw()
    }

    private fun draw() {
        // Before the surface texture exists there is nothing to draw on; the levels are still kept
        // and appear on the next set.
        if (!textureView.isAvailable) return
        val canvas = textureView.lockCanvas() ?: return
        try {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            // coerceAtLeast avoids dividing by zero for an empty array; two levels on a 100px view
            // give 50px bars.
            val bars = levels.size.coerceAtLeast(1)
            val barHeight = canvas.height.toFloat() / bars
            levels.forEachIndexed { index, raw ->
                val level = raw.coerceIn(0f, 1f)
                paint.color = when {
                    // Red is tested first, so a warnLevel above 0.9 never shows yellow.
                    level > 0.9f -> Color.RED
                    level > warnLevel -> Color.YELLOW
                    else -> Color.GREEN
                }
                val top = index * barHeight
                // A one-pixel gap is left above and below each bar.
                canvas.drawRect(0f, top + 1, canvas.width * level, top + barHeight - 1, paint)
            }
        } finally {
            // In finally, so the canvas is always posted even if drawing throws.
            textureView.unlockCanvasAndPost(canvas)
        }
    }
}

/** The studio's master level meter. */
typealias EqualizerRenderer = EqualizerTextureRenderer
