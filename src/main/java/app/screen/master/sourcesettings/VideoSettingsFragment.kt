/*
 * On view creation, the volume control is set up with its label and a false flag. The fragment
 * then observes the active project of the master view model.
 */
package app.screen.master.sourcesettings

import android.os.Bundle
import android.view.View
import app.screen.master.MasterViewModel
import com.recngo.release.R
import domain.model.SourceInfo
import domain.source.SourceApi
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import utils.distinctBy

class VideoSettingsFragment : SourceSettingsFragment<SourceInfo.LocalVideo>(R.layout.source_settings_video) {
    /**
     * Koin's sharedViewModel returns the instance scoped to the host activity, so this fragment
     * shares it with its sibling fragments.
     */
    private val masterViewModel: MasterViewModel by sharedViewModel()

    val sourceFactory: SourceApi by inject()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val volume: View = view.findViewById(R.id.audio)!!
        val volumeLabel: String = view.context.getString(R.string.source_settings_volume)
        initAudioControl(volume, volumeLabel, false)

        masterViewModel.activeProjectObservable
                .distinctBy { project ->
                    project?.sources?.find { it.id == sourceInfo.id }
                }
                .observe(viewLifecycleOwner, SourceSettingsObserver(this, view, 0))
    }
}
