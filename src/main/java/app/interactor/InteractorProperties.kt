package app.interactor

import android.content.Context
import app.framework.FrameworkServices
import framework.logger.Logger

/**
 * What every interactor holds, as the properties BaseInteractor overrides; AppInteractor adds the
 * call forms the presenters use on top of them.
 */
interface InteractorProperties {
    /**
     * The framework services that the other members and the screen-member extensions reach
     * through.
     */
    val framework: FrameworkServices
    val account: AppInteractor.Account
    val context: Context
    val navigator: AppInteractor.Navigator
    val logger: Logger
    val backendFactory: AppInteractor.BackendFactory
}
