/*
 * Turns login listener events into an optional boolean callback: true on success, false on error.
 * The purchaser info and the error detail are dropped, and a null callback turns both events into
 * no-ops.
 */
package domain.services

import callbacks.Callback1
import billing.callbacks.LogInListener
import com.revenuecat.purchases.PurchaserInfo
import com.revenuecat.purchases.PurchasesError

class LogInCallback(private val callback: Callback1<Boolean, Unit>?) : LogInListener {
    override fun onError(error: PurchasesError) {
        callback?.invoke(false)
    }

    override fun onSuccess(purchaserInfo: PurchaserInfo) {
        callback?.invoke(true)
    }
}
