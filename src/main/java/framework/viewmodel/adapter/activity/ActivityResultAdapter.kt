/*
 * A base for starting an activity for a result after first obtaining a list of runtime
 * permissions. launch requests the permissions one at a time and opens the activity only after
 * each is granted. Subclasses build the intent in createIntent and turn the raw result into O in
 * parseResult. ResultCallback then emits that value on resultEvent to every observer. Because
 * launchers are registered during construction, the adapter has to be created while the caller can
 * still register for activity results.
 */
package framework.viewmodel.adapter.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import framework.datamodel.event.DataModels
import framework.logger.Logger
import app.reactive.Launcher
import ui.LabelledControl

abstract class ActivityResultAdapter<Key, I, O>(
    val context: Context,
    val caller: ActivityResultCaller,
    val loggerOld: Logger,
    val onActivityNotFound: (() -> Unit)?,
    permissions: List<String>,
) : Launcher<I, O> {
    val resultEvent = DataModels.TypedEvent<O>()
    /**
     * Each PermissionAdapter registers its own launcher with the caller when it is constructed.
     */
    private val permissionAdapters: List<LabelledControl> = permissions.map { PermissionAdapter(context, caller, it) }
    private val launcher: ActivityResultLauncher<I> =
        caller.registerForActivityResult(PhotoPickerContract(), ResultCallback())

    /**
     * Receives the value already produced by parseResult and broadcasts it. Cancellations reach
     * observers too, in whatever form parseResult gives them.
     */
    inner class ResultCallback : ActivityResultCallback<O> {
        override fun onActivityResult(result: O) {
            resultEvent.emit(result)
        }
    }

    inner class PhotoPickerContract() : ActivityResultContract<I, O>() {
        /**
         * Always null, so subclasses receive a null key in both createIntent and parseResult.
         */
        private val key: Key? = null

        override fun createIntent(context: Context, input: I): Intent {
            return this@ActivityResultAdapter.createIntent(context, key, input)
        }

        /**
         * The intent is passed on only for RESULT_OK. For example, RESULT_CANCELED with data
         * becomes parseResult(RESULT_CANCELED, null, null).
         */
        override fun parseResult(resultCode: Int, result: Intent?): O {
            return this@ActivityResultAdapter.parseResult(
                resultCode,
                if (resultCode == Activity.RESULT_OK) result else null,
                key,
            )
        }
    }

    /**
     * Function that creates the activity launcher intent.
     * Runs after all user permissions are granted, e.g., mic, location.
     *
     * @param context
     * @param input   The input
     * @return Launcher intent
     * @see ActivityResultContract.createIntent
     */
    abstract fun createIntent(context: Context, key: Key?, input: I): Intent

    /**
     * Function that parses the activity result.
     *
     * @param resultCode Result code from activity
     * @param result     Original intent, or null
     * @param key        Parameter key, or null
     * @return Parsed result data
     * @see ActivityResultContract.parseResult
     */
    abstract fun parseResult(resultCode: Int, result: Intent?, key: Key?): O

    /**
     * Pops permissions in order and recurses on each grant. For [CAMERA, RECORD_AUDIO], both must
     * be granted before launching. A denial ends the chain, so no activity starts and no result is
     * emitted.
     */
    private fun requestNextOrLaunch(permissions: MutableList<LabelledControl>, input: I) {
        if (permissions.isEmpty()) {
            loggerOld.debug("Launching activity with input: $input")
            try {
                launcher.launch(input)
            } catch (e: ActivityNotFoundException) {
                // Raised when no activity handles the intent. Without an onActivityNotFound
                // handler the failure passes silently.
                onActivityNotFound?.invoke()
            }
        } else {
            val next = permissions.removeFirst()

            next.request { granted ->
                if (granted) {
                    loggerOld.info("Permission granted: ${next.label}")
                    // Continue with the remaining permissions
                    requestNextOrLaunch(permissions, input)
                } else {
                    loggerOld.errorMessage("Permission denied: ${next.label}")
                }
            }
        }
    }

    override fun launch(input: I) {
        // A fresh copy is used because requestNextOrLaunch removes entries, which keeps
        // permissionAdapters intact for later launches.
        requestNextOrLaunch(permissionAdapters.toMutableList(), input)
    }

    override fun observe(callback: (O) -> Unit): () -> Unit {
        return resultEvent.observe(callback)
    }
}
