/*
 * Inside the presenter's scope, takes projectId from the projects id provider, then calls
 * updateFreeSpace.
 */
package app.screen.projects.projects

import app.interactor.projects

class EditProjectInitializer(val presenter: EditProjectPresenter) : Runnable {
    override fun run() = presenter.run {
        projectId = interactor.projects().idProvider.get()
        updateFreeSpace()
    }
}
