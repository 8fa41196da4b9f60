package preview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * Background of a preview: fills the largest centred rectangle of the given width:height ratio
 * (the video frame) and leaves the rest of the bounds empty.
 */
class AspectRatioBackground(context: Context, private val ratio: Pair<Float, Float>) : Drawable() {
    private val paint = Paint().apply { color = Color.BLACK }

    override fun draw(canvas: Canvas) {
        val b = bounds
        if (b.isEmpty) return
        val aspect = ratio.first / ratio.second
        var w = b.width().toFloat()
        // Fit the width first, and fall back to the height if the frame is too tall. For example,
        // bounds 1000x1000 at 16:9 give 1000x562.5 at top 218.75.
        var h = w / aspect
        if (h > b.height()) {
            h = b.height().toFloat()
            w = h * aspect
        }
        val left = b.left + (b.width() - w) / 2
        val top = b.top + (b.height() - h) / 2
        canvas.drawRect(RectF(left, top, left + w, top + h), paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
