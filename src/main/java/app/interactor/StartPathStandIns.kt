package app.interactor

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment
import app.framework.FrameworkServices
import app.ui.base.BaseFragment2
import domain.model.ApiError
import domain.services.FacebookService
import framework.backend.AbstractApiCall
import framework.backend.ApiCall
import framework.logger.Logger

/*
 * Projects branch only: stand-ins for the lead's AppInteractor.java, FragmentInteractor.kt and
 * FacebookInteractor.kt (with FacebookInteractorGetData.kt), which stay excluded here while the lead
 * makes the start path compile. AppInteractor carries AppInteractor.java's members and the ones
 * BaseInteractor overrides, so BaseInteractor, ActivityInteractor, AccountInteractor and
 * AndroidNavigator compile here unchanged; delete this file when the originals come in.
 */

interface AppInteractor {

    interface BackendApi

    interface ServiceProvider

    interface Navigator {
        fun navigate(target: app.screen.NavigationTarget)

        fun getString(id: Int, vararg formatParams: Any): String

        fun openUrl(url: String)
    }

    interface Account {
        fun isLoggedIn(callback: (Boolean) -> Unit)

        fun resetPassword(email: String): ApiCall<Any?, ApiError>

        fun changePassword(oldPassword: String, newPassword: String): ApiCall<Any?, ApiError>

        fun login(email: String, password: String): ApiCall<Any?, ApiError>

        fun register(email: String, password: String, subscribe: Boolean): ApiCall<Any?, ApiError>
    }

    interface BackendFactory {
        fun getData(): ApiCall<FacebookService.FacebookData, ApiError>
    }

    val framework: FrameworkServices
    val account: Account
    val context: Context
    val navigator: Navigator
    val logger: Logger
    val backendFactory: BackendFactory

    fun api(): BackendApi = object : BackendApi {}

    fun appFramework(): FrameworkServices = framework

    fun context(): Context = context

    fun logger(): Logger = logger

    fun navigator(): Navigator = navigator

    fun services(): ServiceProvider = object : ServiceProvider {}
}

class FragmentInteractor(fragment: Fragment, framework: FrameworkServices) :
    BaseInteractor(framework, fragment, {
        (fragment as? BaseFragment2<*>)?.attachedContext ?: fragment.requireContext()
    })

class FacebookInteractor(
    val context: () -> Context?,
    val framework: FrameworkServices
) : AppInteractor.BackendFactory {
    override fun getData(): ApiCall<FacebookService.FacebookData, ApiError> =
        object : AbstractApiCall<FacebookService.FacebookData, ApiError>() {
            override fun execute(success: (FacebookService.FacebookData) -> Unit, error: (ApiError) -> Unit) {
                val connector = framework.facebookConnector
                if (connector.isLoggedIn()) {
                    connector.loadGroups(FacebookInteractorQueryData(this@FacebookInteractor, success, error), FacebookInteractorQueryErrorHandler(error))
                } else {
                    val activity = context()
                    if (activity is Activity) {
                        connector.login(activity, {
                            connector.loadGroups(FacebookInteractorQueryData(this@FacebookInteractor, success, error), FacebookInteractorQueryErrorHandler(error))
                            framework.analytics.trackFacebookLogin()
                        }, {
                            framework.analytics.trackFacebookLoginError("Facebook login failed")
                            error(ApiError.Facebook.Authentication)
                        })
                    } else error(ApiError.Other("Not attached to activity."))
                }
            }
        }
}
