package app.screen.master.control

import domain.model.ProjectInfo

/** The record control's view callbacks (bitrate display), reached from its tasks. */
internal val RecordControlPresenter.view: RecordControlPresenter get() = this

/** Closes the publish dialog once the minimum display time is over. */
internal fun RecordControlPresenter.pendingAction() = onDelayComplete()

/** The studio's project: setting it updates the transition choice and what a start streams. */
var RecordControlPresenter.project: ProjectInfo?
    get() = projectInfo
    set(value) = setProjectInfo(value)
