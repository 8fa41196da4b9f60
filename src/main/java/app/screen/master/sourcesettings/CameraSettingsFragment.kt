package app.screen.master.sourcesettings

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import app.screen.master.MasterViewModel
import com.recngo.release.R
import domain.model.SourceInfo
import domain.source.SourceApi
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import kotlin.jvm.internal.Ref

/**
 * Settings screen for a camera source, typed to SourceInfo.CameraInfo and drawn from the
 * source_settings_camera layout.
 */
class CameraSettingsFragment :
    SourceSettingsFragment<SourceInfo.CameraInfo>(R.layout.source_settings_camera) {

    /**
     * Shared with the host activity, so this fragment observes the same project state as the other
     * master screens.
     */
    private val masterViewModel by sharedViewModel<MasterViewModel>()
    val source by inject<SourceApi>()

    /**
     * Labels are set here at view creation, so each one is set once per view instance, including
     * after the view is recreated.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reconnecting notice.
        view.findViewById<TextView>(R.id.reconnecting)!!.setText(R.string.source_settings_reconnecting)
        // Free space caption.
        val space = view.findViewById<View>(R.id.space)!!
        space.findViewById<TextView>(R.id.caption)!!.setText(R.string.source_settings_free_space)
        // Microphone volume control.
        view.findViewById<View>(R.id.audio)!!.initAudioControl(
            caption = view.context.getString(R.string.source_settings_mic_volume),
            hasSquircleBackground = true
        )

        // Free space is visible until told otherwise. The flag is shared with the controls update
        // (ViewCreatedLambda2 and ViewCreatedLambda4), so it can restore free space only when it
        // was meant to show.
        val isFreeSpaceVisible = Ref.BooleanRef().apply { element = true }

        // Bound to viewLifecycleOwner so the observer is removed when the view is destroyed, not
        // when the fragment is.
        masterViewModel.activeProjectObservable.observe(viewLifecycleOwner, CameraSettingsObserver(this, view, isFreeSpaceVisible))
    }
}
