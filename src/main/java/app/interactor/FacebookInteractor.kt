package app.interactor

import android.content.Context
import app.framework.FrameworkServices
import framework.backend.ApiCall

class FacebookInteractor(
        val context: () -> Context?,
        val framework: FrameworkServices
) : AppInteractor.BackendFactory {
    /**
     * Each call builds a new ApiCall bound to this interactor.
     */
    override fun getData(): ApiCall = `FacebookInteractor$getData$1`(this)
}
