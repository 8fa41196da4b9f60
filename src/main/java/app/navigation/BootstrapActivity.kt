/*
 * Launch activity that logs startup details, forwards any intent extras as a push message, then
 * asks BootstrapViewModel to choose the first screen. The NavigationObserver registered in
 * onCreate opens that screen and finishes this activity.
 */
package app.navigation

import android.content.Intent
import android.os.Bundle
import app.components.system.SystemInfo
import app.framework.DI
import app.framework.FrameworkServices
import app.interactor.ActivityInteractor
import com.recngo.release.R
import com.google.firebase.messaging.RemoteMessage
import androidx.appcompat.app.AppCompatActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class BootstrapActivity : AppCompatActivity() {

    private val framework: FrameworkServices = DI.framework
    private val interactor: ActivityInteractor by lazy {
        ActivityInteractor(this, framework)
    }
    private val viewModel: BootstrapViewModel by viewModel()

    companion object {
        const val NO_FLAG = 0
    }

    private fun startFromMain() {
        with(interactor.logger) {
            info(SystemInfo(this@BootstrapActivity).toString())
        }
        navigateToFirstScreen()
    }

    private fun navigateToFirstScreen() {
        viewModel.navigateToFirstScreen()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Opens the screen chosen by the view model and closes this activity
        viewModel.navigationEvents.observe(this, NavigationObserver(this, 0))

        setContentView(R.layout.bootstrap)

        // Any extras on the launching intent are wrapped as a RemoteMessage and dispatched to the
        // message receiver before routing, whatever the intent action.
        intent.extras?.let { bundle ->
            RemoteMessage(bundle).also { params -> messaging.CloudMessageReceiverService.dispatch(params, false) }
        }

        // Every branch ends in the same view-model routing. A deep link's data is only logged and
        // does not choose the screen, and an unknown or null action is logged as an error and then
        // handled like a main launch.
        when (intent?.action) {
            Intent.ACTION_MAIN -> startFromMain()

            Intent.ACTION_VIEW -> {
                interactor.logger.info("Deep link received: ${intent.data}")
                navigateToFirstScreen()
            }
            else -> {
                interactor.logger.error("Invalid intent action: ${intent?.action}")
                startFromMain()
            }
        }

    }
}
