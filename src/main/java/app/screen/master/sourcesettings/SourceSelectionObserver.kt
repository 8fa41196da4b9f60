/*
 * Finds this fragment's source in each project update and builds it with the project's video size.
 * The result is cast to AudioSource and passed to the callback. Nothing is called if the entry is
 * missing or creation returns null.
 */
package app.screen.master.sourcesettings

import androidx.lifecycle.Observer
import domain.model.ProjectInfo
import domain.source.AudioSource

class SourceSelectionObserver(private val fragment: SourceSettingsFragment<*>, private val callback: (AudioSource) -> Unit) : Observer<ProjectInfo?> {

    override fun onChanged(project: ProjectInfo?) {
        val sourceInfo = project!!.sources.find { it.id == fragment.sourceInfo.id }

        if (sourceInfo != null) {
            val source = fragment.sourceService.createSource(sourceInfo, project.videoWidth, project.videoHeight)

            if (source != null) {
                callback(source as AudioSource)
            }
        }
    }
}
