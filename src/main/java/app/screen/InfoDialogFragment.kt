/*
 * Shows a subclass's Compose content as a dialog whose form depends on screen width. The Factory
 * picks the subclass for a Kind and stores that Kind in the fragment arguments under "KIND", where
 * the kind property reads it back. onCreateDialog builds an AlertDialog on wide screens and a
 * BottomSheetDialog otherwise, and both host a ComposeView that calls ComposeContent. On wide
 * screens, onStart then resizes the window to 60% of the display width.
 */
package app.screen

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.DialogFragment
import app.screen.about.AboutFragment
import app.screen.welcome.NewsDialogFragment
import app.screen.welcome.WelcomeDialogFragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import util.isWideScreen

abstract class InfoDialogFragment : DialogFragment() {

    companion object Factory {

        /**
         * Welcome, WelcomeForQuickDemo and Tutorials all map to WelcomeDialogFragment, so that
         * class can only tell them apart through kind. Setting arguments here is required, because
         * kind reads them with requireArguments.
         */
        fun create(kind: Kind): DialogFragment {
            val bundle = Bundle().apply {
                putSerializable("KIND", kind)
            }
            return when(kind) {
                Kind.Welcome,
                Kind.WelcomeForQuickDemo,
                Kind.Tutorials-> WelcomeDialogFragment()
                Kind.News -> NewsDialogFragment()
                Kind.About -> AboutFragment()
            }.apply {
                arguments = bundle
            }
        }

    }

    enum class Kind {
        Welcome, WelcomeForQuickDemo, News, About, Tutorials
    }

    @Composable
    abstract fun ComposeContent()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Wide screens get a plain dialog, the others a bottom sheet
        val configuration = requireActivity().resources.configuration
        return if(configuration.isWideScreen()) {
            AlertDialog.Builder(requireContext())
                    .setView(createContentView())
                    .create()
        } else {
            BottomSheetDialog(requireContext(), theme).apply { setContentView(createContentView()) }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun createContentView(): View {
        return ComposeView(requireContext()).apply {
            setContent {
                ComposeContent()
            }
        }
    }

    /**
     * This throws if the fragment was created without create's arguments: requireArguments fails
     * when no Bundle is set, and the cast fails when the "KIND" entry is missing.
     */
    val kind: Kind
        get() = requireArguments().getSerializable("KIND") as Kind

    /**
     * This is final, so subclasses cannot change the sizing. For a 1080 px wide display, the width
     * becomes 1080 × 0.6 = 648 px and the height wraps the content. Bottom sheets on narrow
     * screens keep their own layout.
     */
    final override fun onStart() {
        super.onStart()
        val configuration = requireActivity().resources.configuration
        if(configuration.isWideScreen()) {
            val displayMetrics = resources.displayMetrics
            val windowFrame = Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
            java.lang.Float.valueOf(windowFrame.width().toFloat() * (60f / 100f))?.apply {
                val multilineThreshold = toInt()
                val dialog = this@InfoDialogFragment.dialog
                if (dialog != null) {
                    val window = dialog.window
                    if (window != null) {
                        window.setLayout(multilineThreshold, ViewGroup.LayoutParams.WRAP_CONTENT)
                    }
                }
            }
        }
    }

}
