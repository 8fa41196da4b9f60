/*
 * Common base that wires account, navigation, logging and the Facebook-backed factory from a
 * framework instance and a context supplier.
 */
package app.interactor

import android.content.Context
import app.framework.FrameworkServices
import framework.logger.Logger

abstract class BaseInteractor(
    override val framework: FrameworkServices,
    owner: Any,
    val contextProvider: () -> Context,
) : AppInteractor {
    override val account = AccountInteractor(framework)

    /**
     * Built on first backendFactory access; NONE means no synchronisation, so that first access
     * belongs on one thread.
     */
    private val facebook by lazy(LazyThreadSafetyMode.NONE) {
        FacebookInteractor(
            contextProvider,
            framework
        )
    }

    override val context get() = contextProvider()
    override val navigator: AppInteractor.Navigator = AndroidNavigator { context }
    override val logger: Logger = framework.logger.forClass(owner.javaClass)
    override val backendFactory: AppInteractor.BackendFactory
        get() = facebook
}
