package app.screen.master.remote

import domain.model.ProjectInfo

/** The studio's project: setting it starts the server for the cameras joining the project. */
var RemoteServerPresenter.project: ProjectInfo?
    get() = projectInfo
    set(value) = startServer(value)
