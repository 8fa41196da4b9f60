/*
 * Builds a Balloon popup menu with a title and up to five entries, bound to a lifecycle owner.
 * Each shown entry's button gets an EntryClickListener that dismisses the balloon and runs the
 * entry's callback, and onDismissed runs whenever the balloon is dismissed.
 */
package app.components.ui

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.lifecycle.LifecycleOwner
import com.recngo.release.R
import com.skydoves.balloon.ArrowPositionRules
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.skydoves.balloon.BalloonSizeSpec

class PopupMenu @JvmOverloads constructor(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    @StringRes titleRes: Int,
    var entries: List<Item>,
    private val onDismissed: () -> Unit = {}) {

    data class Item(@StringRes val titleRes: Int, val callback: () -> Unit) {
        /** The entry's callback, under the name the projects list uses. */
        val action: () -> Unit get() = callback
    }

    val balloon = Balloon.Builder(context).apply {
        setHeight(BalloonSizeSpec.WRAP)
        setWidth(BalloonSizeSpec.WRAP)
        setLayout(R.layout.popup_menu_content)
        setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
        setArrowSize(16)
        setArrowPosition(0.5f)
        setCornerRadius(12f)
        setBackgroundColorResource(R.color.color_background_grey_transparent)
        setBalloonAnimation(BalloonAnimation.OVERSHOOT)
        // The lifecycle owner lets Balloon dismiss the popup when that lifecycle ends.
        setLifecycleOwner(lifecycleOwner)
        setOnBalloonDismissListener {
            onDismissed.invoke()
        }
        build()
    }.build()

    /** The balloon, under the name the projects list uses. */
    val popup: Balloon get() = balloon

    // The layout has five fixed slots; entries past the fifth are not shown, and unused slots have
    // their separator and button hidden. With three entries, slots 0 to 2 get labels and
    // listeners, and slots 3 and 4 are set to GONE.
    init {
        val separators = listOf(R.id.separator1, R.id.separator2, R.id.separator3, R.id.separator4, R.id.separator5)
        val buttons = listOf(R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5)
        val labels = listOf(R.id.label1, R.id.label2, R.id.label3, R.id.label4, R.id.label5)

        val content = balloon.getContentView()
        // The !! requires popup_menu_content to define every id used here; a missing one throws
        // during construction.
        content.findViewById<TextView>(R.id.title)!!.text = context.getString(titleRes)

        for (i in 0 until 5) {
            if (i < entries.size) {
                val entry = entries[i]
                content.findViewById<TextView>(labels[i])!!.text = context.getString(entry.titleRes)
                val button = content.findViewById<View>(buttons[i])!!
                button.setOnClickListener(EntryClickListener(this, entry))
            } else {
                //Hide separator and button
                content.findViewById<View>(separators[i])!!.visibility = View.GONE
                content.findViewById<View>(buttons[i])!!.visibility = View.GONE
            }
        }
    }

}
