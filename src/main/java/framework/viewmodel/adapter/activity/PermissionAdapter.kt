/*
 * Requests a single runtime permission and caches whether it is granted, starting from a check
 * made at construction. The optional grantedState acts as a shared in-progress flag: it is true
 * while a request is outstanding. Other requests wait for it to turn false and then retry.
 * Callbacks queue in pending, and the result callback answers all of them with the same outcome.
 */
package framework.viewmodel.adapter.activity

import android.content.Context
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import framework.datamodel.event.waitFor
import app.reactive.ObservableValue
import ui.LabelledControl

class PermissionAdapter(
    context: Context,
    caller: ActivityResultCaller,
    private val permission: String,
    private val grantedState: ObservableValue<Boolean>? = null,
) : LabelledControl {
    override fun getLabel(): String
        = permission

    private var granted: Boolean
    private val launcher: ActivityResultLauncher<String> =
        caller.registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
            PermissionResultCallback(),
        )
    private val pending: ArrayList<(Boolean) -> Unit> = ArrayList()

    init {
        // 0 is PackageManager.PERMISSION_GRANTED.
        this.granted = ContextCompat.checkSelfPermission(context, permission) == 0
    }

    override fun request(granted: (Boolean) -> Unit) {
        if (this.granted) granted(true) else {
            // Another request sharing this flag is in flight. Retrying after it clears lets this
            // call see the updated granted value.
            if (grantedState?.value == true) {
                grantedState.waitFor {
                    this.request(granted)
                }
            } else {
                // The flag is set before launching. Without grantedState, each request launches
                // its own dialog.
                grantedState?.value = true
                pending.add(granted)
                launcher.launch(permission)
            }
        }
    }

    inner class PermissionResultCallback : ActivityResultCallback<Boolean> {
        override fun onActivityResult(result: Boolean) {
            val isGranted = result
            // A grant makes later requests succeed immediately. A denial leaves granted false, so
            // the next request asks again.
            granted = isGranted
            pending.forEach { onGrant -> onGrant(isGranted) }
            pending.clear()
            // The flag is cleared only after the pending callbacks have run, which releases
            // waiters in waitFor to retry.
            grantedState?.value = false
        }
    }
}
