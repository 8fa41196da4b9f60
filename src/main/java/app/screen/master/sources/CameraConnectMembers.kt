package app.screen.master.sources

import domain.model.SourceInfo

/** Offers a newly connected external camera in the add-source overlay. */
fun AddSourcePresenter.addRemoteCamera(camera: SourceInfo.RemoteCamera) = initRemoteCamera(camera)
