/*
 * Builds the audio mix screen: a row for the master mix, then a row for each source of the active
 * project that turns out to be an AudioSource. The shared view model's project is stripped of
 * local images and pushed into a DataModels.Value. Each new value tears down every row and
 * presenter and rebuilds them.
 */
package app.screen.master.audiomix

import android.os.Bundle
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.components.system.BaseActivity
import app.components.system.BaseFragment
import app.screen.layers.ToolbarActionClickListener
import app.screen.master.MasterViewModel
import app.ui.base.BasePresenter
import com.google.android.material.slider.Slider
import com.recngo.release.R
import domain.model.SourceInfo
import domain.source.AudioSource
import domain.source.SourceApi
import equalizer.EqualizerTextureRenderer
import framework.datamodel.event.DataModels
import framework.viewmodel.adapter.control.ButtonAdapter
import framework.viewmodel.adapter.control.SliderAdapter
import mute.MuteIconBinder
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import utils.distinctBy

/**
 * The audio mix: volume, mute and level meter of the master mix and of each source of the project
 * that has sound, each row bound by an AudioControlPresenter.
 */
class AudioMixFragment : BaseFragment<Unit>(R.layout.audio_mix_fragment) {

    private val viewModel: MasterViewModel by sharedViewModel()
    private val sourceApi: SourceApi by inject()

    /**
     * Presenters of the rows currently shown. They are destroyed and cleared before each rebuild
     * and when the view is destroyed.
     */
    private val rows = ArrayList<BasePresenter>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val list = view.findViewById<ViewGroup>(R.id.audio_mix_list)!!
        view.findViewById<View>(R.id.cancel)!!.setOnClickListener(ToolbarActionClickListener(this, 1))
        // Starts empty, so the first rebuild waits for the project observer below.
        val sourceList = DataModels.Value<List<SourceInfo>>(emptyList())
        val state = AudioMixState(sourceList)
        presenters.add(state)

        state.addSubscription(sourceList.observe { sources ->
            rows.forEach { it.destroy() }
            rows.clear()
            list.removeAllViews()
            // The master row is always added first, even when there is no project.
            addRow(list, getString(R.string.master_audiomix), sourceApi.audio)
            // With no project yet, only the master row is shown.
            val project = state.projectInfo ?: return@observe
            // A source is created for each entry, and any entry whose source is not an AudioSource
            // gets no row.
            sources.forEach { info ->
                val audio = sourceApi.createSource(info, project.videoWidth, project.videoHeight) as? AudioSource
                if (audio != null) addRow(list, info.name, audio)
            }
        })
        doOnDestroyView {
            rows.forEach { it.destroy() }
            rows.clear()
        }

        // distinctBy on the sources means a project change that leaves its sources equal does not
        // rebuild the rows. projectInfo is set before the list value, so the rebuild reads the new
        // project.
        viewModel.activeProjectObservable.distinctBy { it?.sources }.observe(viewLifecycleOwner) { project ->
            state.projectInfo = project
            // A null project gives an empty list, so only the master row is shown.
            sourceList.value = project?.sources?.filter { it !is SourceInfo.LocalImage } ?: emptyList()
        }
    }

    private fun addRow(list: ViewGroup, caption: String, source: AudioSource) {
        val row = LayoutInflater.from(list.context).inflate(R.layout.source_settings_audio, list, false)
        list.addView(row)
        row.findViewById<TextView>(R.id.caption)!!.text = caption
        // The presenter's source provider delivers the given source at once. The slider label
        // shows the value as a percentage, for example 0.75 becomes "75%".
        rows += AudioControlPresenter(
            { deliver -> deliver(source) },
            EqualizerTextureRenderer(row.findViewById<TextureView>(R.id.equalizer)!!, 0.4f),
            SliderAdapter(row.findViewById<Slider>(R.id.slider)!!, { "${(it * 100).toInt()}%" }, row.findViewById(R.id.slider_thumb)!!, false),
            MuteIconBinder(row, row.findViewById<ImageView>(R.id.mute)!!, R.drawable.ic_speaker_on, R.drawable.ic_speaker_off),
            ButtonAdapter(row.findViewById(R.id.mute)!!),
            (requireActivity() as BaseActivity).transitionComplete,
            { false }
        )
    }
}
