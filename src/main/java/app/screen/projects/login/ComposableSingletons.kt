/*
 * Holds fixed composable lambdas that supply label and button content for the login screen, so one
 * instance is reused wherever it is passed. Button content lambdas take a RowScope receiver, and
 * three of them uppercase their resource text.
 */
package app.screen.projects.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.recngo.release.R

import java.util.Locale

// Composable lambdas shared by the login screen.
internal object ComposableSingletons {

    val okButtonLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dialog_ok))
    }



    val emailLabelLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.login_email))
    }



    val passwordLabelLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.login_password))
    }



    /**
     * Locale.ROOT keeps the uppercase mapping the same whatever the device locale is.
     */
    val loginButtonLambda: @Composable RowScope.() -> Unit = {
        val uppercase = stringResource(R.string.login_login).uppercase(Locale.ROOT)
        Text(uppercase)
    }



    val forgotPasswordButtonLambda: @Composable RowScope.() -> Unit = {
        val uppercase = stringResource(R.string.login_forgot_password2).uppercase(Locale.ROOT)
        Text(uppercase)
    }



    val registerButtonLambda: @Composable RowScope.() -> Unit = {
        val uppercase = stringResource(R.string.login_register).uppercase(Locale.ROOT)
        Text(uppercase)
    }



    val loginTextLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.login_login))
    }



    /**
     * Applies the subtitle1 typography to the plain login text by passing loginTextLambda as the
     * content of ProvideTextStyle.
     */
    val styledTextLambda: @Composable () -> Unit = {
        ProvideTextStyle(MaterialTheme.typography.subtitle1, loginTextLambda)
    }
}
