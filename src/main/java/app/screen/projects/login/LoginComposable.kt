/*
 * Builds a Compose login form with email and password fields, a Login button that validation
 * gates, and buttons for recovery and sign-up. Typed text stays in remembered local state and
 * leaves only through the callbacks; the screen reads the optional view model's uiState to show an
 * error dialog or a loading overlay. Closing an error dialog writes LoggedOut back into that same
 * uiState, which hides the dialog. LoginDialog wraps the form in the app theme and puts a heading
 * above it, with one part of the heading styled.
 */
package app.screen.projects.login

import android.annotation.SuppressLint
import android.util.Patterns
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.recngo.release.R
import domain.model.ApiError
import org.koin.core.context.GlobalContext
import kotlin.LazyThreadSafetyMode
import kotlin.Pair
import tracking.AnalyticsTracker
import unnamed.AccountViewModel
import utils.RecngoTheme
import utils.observeAsState
import utils.recngoColors

@Composable
fun Login(
    onLoginClicked: (String, String) -> Unit = { _, _ -> },
    onForgotClicked: () -> Unit = {},
    onSignUpClicked: () -> Unit = {},
    viewModel: AccountViewModel? = null
) {
    // Null when no view model is passed, so neither the error dialog nor the loading overlay can
    // then appear.
    val uiState = viewModel?.uiState?.observeAsState()?.value

    // Runs on every composition, so the screen throws IllegalStateException if Koin has not been
    // started, even when no error is showing.
    val getKoin = GlobalContext.getOrNull() ?: throw IllegalStateException("KoinApplication has not been started")
    val scope = getKoin
    // Resolved lazily from the root Koin scope, without qualifier or parameters
    val t = remember(null, null) {
        // With constant keys the same Lazy is kept across recompositions, so the tracker is first
        // looked up when an error dialog first needs it.
        lazy(LazyThreadSafetyMode.NONE) { scope.get<AnalyticsTracker>(qualifier = null, parameters = null) }
    }

    // Only the Error state carries loginError; any other state casts to null and falls to the else
    // branch, so no dialog is shown.
    val error = uiState as? AccountViewModel.UiState.Error
    // Maps each handled error type to a pair of title and body string resources; other ApiError
    // types give null and no dialog. For example, EmailNotVerified picks the two
    // error_credentials_activate strings.
    when (error?.loginError) {
        is ApiError.AuthenticationError.EmailNotVerified -> Pair(R.string.error_credentials_activate, R.string.error_credentials_activate_description)
        is ApiError.CommunicationError -> Pair(R.string.error_credentials_network, R.string.error_credentials_network_description)
        is ApiError.AuthenticationError.Credentials -> Pair(R.string.error_credentials, R.string.error_credentials_description)
        else -> null
    }?.let { (title, body) ->
        t.value.trackMessage(stringResource(title))
        // The dialog shows while uiState stays Error, and trackMessage is called again on each
        // recomposition in that time. Both dismissing and OK set uiState to LoggedOut, so the
        // dialog is gone on the next recomposition.
        AlertDialog(
            onDismissRequest = {
                viewModel?.uiState?.value = AccountViewModel.UiState.LoggedOut
            },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel?.uiState?.value = AccountViewModel.UiState.LoggedOut
                    }) {
                    Text("OK")
                }
            },
            dismissButton = null,
            title = {
                Text(stringResource(title))
            },
            text = {
                Text(stringResource(body))
            }
        )
    }

    // Field contents live only in this composable, and the view model does not see them until
    // Login is clicked.
    val emailState = remember { mutableStateOf(TextFieldValue()) }
    val passwordState = remember { mutableStateOf(TextFieldValue()) }

    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            OutlinedTextField(
                value = emailState.value,
                label = { Text("Email") },
                modifier = Modifier.fillMaxWidth(),
                onValueChange = {
                    emailState.value = it
                }
            )
            Spacer(modifier = Modifier.height(12.dp))
            OutlinedTextField(
                value = passwordState.value,
                label = { Text("Password") },
                modifier = Modifier.fillMaxWidth(),
                onValueChange = {
                    passwordState.value = it
                },
                visualTransformation = PasswordVisualTransformation()
            )
            val emailIsValid = emailState.value.text.isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(emailState.value.text).matches()
            val passwordIsValid = emailIsValid && passwordState.value.text.isNotBlank() && passwordState.value.text.length >= 1

            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp), horizontalAlignment = Alignment.End) {

                // Passes the raw text of both fields to the caller, untrimmed.
                Button(modifier = Modifier,
                    onClick = {
                        onLoginClicked(emailState.value.text, passwordState.value.text)
                    },
                    enabled = passwordIsValid,
                    colors = ButtonDefaults.buttonColors(
                        disabledContentColor = colorResource(id = R.color.button_text_disabled_accent)
                    )
                ) {
                    Text("Login", color = Color.White)
                }

                // Recovery and sign-up are not gated by validation, so they work with empty
                // fields.
                Button(onClick = {
                    onForgotClicked()
                }) {
                    Text(text = stringResource(R.string.recover), color = Color.White)
                }

                Button(modifier = Modifier,
                    onClick = {
                        onSignUpClicked()
                    },
                    enabled = true
                ) {
                    Text(text = stringResource(R.string.register), color = Color.White)
                }
            }
        }

        // Only the Loading state shows the overlay. matchParentSize makes it cover the whole form,
        // and the surface colour at 0.7 alpha dims the inputs behind the spinner.
        AnimatedVisibility(visible = (uiState == AccountViewModel.UiState.Loading),
            modifier = Modifier.matchParentSize(),
            enter = fadeIn(),
            exit = fadeOut()) {
            Box(
                modifier = Modifier.matchParentSize().background(recngoColors().surface.copy(alpha = 0.7f)),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        }
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun LoginDialog(
    onLoginClicked: (String, String) -> Unit = { _, _ -> },
    onForgotClicked: () -> Unit = {},
    onSignUpClicked: () -> Unit = {},
    viewModel: AccountViewModel? = null,
) {
    // Applies the app theme, so the colours and typography used here and inside Login come from
    // it.
    RecngoTheme {
        Surface {
            // With IntrinsicSize.Min the column takes its children's minimum intrinsic width, and
            // the fillMaxWidth children fill that width.
            Column(modifier = Modifier.width(IntrinsicSize.Min)) {
                Box(
                    modifier = Modifier
                        .padding(12.dp)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopCenter
                ) {
                    CompositionLocalProvider(LocalContentAlpha provides ContentAlpha.high) {
                        val styledText: AnnotatedString = buildAnnotatedString {
                            // The string must contain at least two "%%" markers. For "Sign in
                            // %%here%% now" the parts are "Sign in ", "here" and " now", and the
                            // middle part gets the primary colour, bold and underline. With fewer
                            // markers, split[1] or split[2] throws, and any parts after the third
                            // are dropped.
                            val split = stringResource(id = R.string.autentication_text).split("%%")
                            append(split.first())
                            withStyle(style = SpanStyle(color = MaterialTheme.colors.primary, fontWeight = FontWeight.Bold, textDecoration = TextDecoration.Underline)) {
                                append(split[1])
                            }
                            append(split[2])
                        }
                        Text(text = styledText,
                            style = MaterialTheme.typography.subtitle2,
                            modifier = Modifier.padding(horizontal = 16.dp))
                    }
                }
                // Hands the same callbacks and view model straight through, so the dialog and the
                // bare form behave the same.
                Login(onLoginClicked, onForgotClicked, onSignUpClicked, viewModel)
            }
        }
    }
}
