/*
 * Backend factory whose getData builds a new FacebookInteractorGetData on each call, passing
 * itself so that object reaches the context provider and framework services.
 */
package app.interactor

import android.content.Context
import app.framework.FrameworkServices
import domain.model.ApiError
import domain.services.FacebookService
import framework.backend.ApiCall

class FacebookInteractor(
        val contextProvider: () -> Context?,
        val framework: FrameworkServices
) : AppInteractor.BackendFactory {
    override fun getData(): ApiCall<FacebookService.FacebookData, ApiError> = FacebookInteractorGetData(this)
}
