/*
 * Picks a camera preview resolution close to a requested width and height. Candidates must match
 * the requested aspect ratio within 0.1, and among them the smallest one covering both dimensions
 * wins, or else the largest one below them.
 */
package domain.streaming.source.localcamera

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.util.Size
import framework.logger.Logger
import java.util.Comparator
import kotlin.math.abs

class PreviewSizeSelector(
    private val loggerOld: Logger,
) {
    /**
     * Widens to Long before multiplying so large areas cannot overflow Int.
     */
    class AreaComparator : Comparator<Size> {
        override fun compare(l: Size, r: Size): Int =
            java.lang.Long.signum(l.width.toLong() * l.height - r.width.toLong() * r.height)
    }

    fun chooseSize(characteristics: CameraCharacteristics, width: Int, height: Int): Size {
        val map = characteristics[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP]
            ?: return Size(width, height)
        val sizes = map.getOutputSizes(SurfaceTexture::class.java)
        // E.g. for 1280x720 (ratio 1.78), 1920x1080 and 1280x720 pass, 640x480 (1.33) does not;
        // both pass the size check and 1280x720 has the smaller area.
        val fittingSizes = sizes.filter { size ->
            abs(size.width.toDouble() / size.height - width.toDouble() / height) < 0.1
        }
        val (bigEnough, tooSmall) = fittingSizes.partition { it.width >= width && it.height >= height }
        val size = when {
            bigEnough.isNotEmpty() -> {
                java.util.Collections.min(bigEnough, AreaComparator())
            }
            tooSmall.isNotEmpty() -> {
                java.util.Collections.max(tooSmall, AreaComparator())
            }
            else -> {
                // With no ratio match, the first reported size is used regardless of shape; the !!
                // below throws if there are none.
                sizes.firstOrNull()
            }
        }
        loggerOld.info("Most suitable resolution is $size")
        return size!!
    }
}
