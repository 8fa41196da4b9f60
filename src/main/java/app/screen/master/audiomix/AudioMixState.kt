/*
 * Holds the audio-mix screen's observable source list alongside the loaded project, which may be
 * null.
 */
package app.screen.master.audiomix

import app.reactive.MutableValue
import domain.model.ProjectInfo
import domain.model.SourceInfo
import app.ui.base.BasePresenter

class AudioMixState(
    val sourceList: MutableValue<List<SourceInfo>>
) : BasePresenter() {
    var projectInfo: ProjectInfo? = null
}
