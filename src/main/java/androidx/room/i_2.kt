/*
 * Runs one of eight small UI, media or Room tasks on s, chosen by d.
 */
package androidx.room

import androidx.recyclerview.widget.RecyclerView
import app.components.ui.list.RecyclerViewWidget
import app.screen.master.remote.RemoteServerPresenter
import com.google.android.material.slider.Slider
import domain.streaming.render.DefaultRenderer
import domain.streaming.source.localmic.Microphone
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.Collections
import media.Frame
import localvideo.FileVideoSource

class i_2(
    @JvmField val s: Any?,
    @JvmField val d: Int
) : Runnable {

    override fun run() {
        when (d) {
            0 -> {
                val m = s as m_2
                Collections.emptyList<Any>()
                // Invokes the Room callback held in m.d; the empty list above is discarded.
                m.d.a()
            }
            1 -> {
                val r: RecyclerView.Adapter<*> = s as RecyclerViewWidget
                r.a.e(0, 1)
            }
            2 -> {
                val r = s as RemoteServerPresenter
                // Hides the PIN control on the remote server presenter.
                r.pinControl.setVisible(false)
            }
            3 -> {
                // Scales the slider so its track spans the full measured width
                val slider = s as Slider
                // With a measured width of 1000, track side padding of 20 and track height of 4,
                // the scale is 1000 / (1000 - 40 + 4), about 1.037.
                val scaleX = slider.measuredWidth.toFloat() / (slider.measuredWidth - slider.trackSidePadding * 2 + slider.trackHeight)
                slider.setScaleX(scaleX)
            }
            4 -> {
                val installations = s as com.google.firebase.installations.a_2
                val m = com.google.firebase.installations.a_2.m
                installations.b(false)
            }
            5 -> {
                DefaultRenderer.initPrimaryContext(s as DefaultRenderer)
            }
            6 -> {
                val mic = s as Microphone
                // Blocks the running thread for as long as mic.recording stays true; each pass
                // rewinds the buffer and reads up to its remaining bytes.
                while (mic.recording) {
                    (mic.buffer as Buffer).rewind()
                    val n = mic.recorder.read(mic.buffer, mic.buffer.remaining())
                    val frame = if (mic.buffer.arrayOffset() > 0) {
                        // wrap sets the position to the offset but leaves arrayOffset at 0, so get
                        // copies n bytes starting at the buffer's offset into scratch from index
                        // 0.
                        val wrapped = ByteBuffer.wrap(mic.buffer.array(), mic.buffer.arrayOffset(), n)
                        wrapped.get(mic.scratch, wrapped.arrayOffset(), n)
                        Frame(mic.scratch, 0, n)
                    } else {
                        // With a zero offset, the frame takes the buffer's backing array and
                        // offset directly, with no copy into scratch.
                        Frame(mic.buffer.array(), mic.buffer.arrayOffset(), n)
                    }
                    // A null listener means the frame is read but delivered nowhere.
                    mic.frameListener?.accept(frame)
                }
            }
            else -> {
                (s as FileVideoSource).playing.setValue(false)
            }
        }
    }
}
