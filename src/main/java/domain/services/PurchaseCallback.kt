/*
 * Bridges a purchase result to two callbacks. On completion it first passes the new purchaser info
 * to DefaultStoreManager.updateEntitlements, so entitlements are current before onPurchaseSuccess
 * runs. On error it passes the user-cancelled flag and the error message wrapped as
 * ApiError.PurchaseFailed.
 */
package domain.services

import billing.callbacks.PurchaseHandler
import com.android.billingclient.api.Purchase
import com.revenuecat.purchases.PurchaserInfo
import com.revenuecat.purchases.PurchasesError
import domain.model.ApiError

class PurchaseCallback(
    private val storeManager: DefaultStoreManager,
    private val onPurchaseSuccess: (Purchase?) -> Unit,
    private val onPurchaseFailure: (Boolean, ApiError.PurchaseFailed) -> Unit,
) : PurchaseHandler {
    override fun onPurchaseCompleted(purchase: Purchase?, purchaserInfo: PurchaserInfo) {
        storeManager.updateEntitlements(purchaserInfo)
        onPurchaseSuccess(purchase)
    }

    override fun onPurchaseError(error: PurchasesError, userCancelled: Boolean) {
        onPurchaseFailure(userCancelled, ApiError.PurchaseFailed(error.message))
    }
}
