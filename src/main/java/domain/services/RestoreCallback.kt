/*
 * Handles the end of a purchase restore. Success refreshes entitlements from the returned
 * purchaser info, and an error is logged through the store manager's logger. The optional
 * onComplete runs in both cases, so callers are not left waiting.
 */
package domain.services

import billing.callbacks.RestoreListener
import com.revenuecat.purchases.PurchaserInfo
import com.revenuecat.purchases.PurchasesError

class RestoreCallback(
    private val storeManager: DefaultStoreManager,
    private val onComplete: (() -> Unit)?,
) : RestoreListener {
    override fun onError(error: PurchasesError) {
        storeManager.logger.error(error.message)
        onComplete?.invoke()
    }

    override fun onSuccess(purchaserInfo: PurchaserInfo) {
        storeManager.updateEntitlements(purchaserInfo)
        onComplete?.invoke()
    }
}
