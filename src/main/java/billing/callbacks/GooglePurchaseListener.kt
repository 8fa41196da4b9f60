/*
 * Forwards purchase callbacks to the supplied PurchaseHandler: a completed purchase is passed on
 * as the value m_2.M returns for the wrapper, and errors go through with their cancel flag
 * unchanged.
 */
package billing.callbacks

import com.revenuecat.purchases.PurchaserInfo
import com.revenuecat.purchases.PurchasesError
import kotlin.jvm.internal.m_2
import store.PurchaseWrapper

class GooglePurchaseListener(val handler: PurchaseHandler) : PurchaseListener {
    override fun onPurchaseCompleted(purchase: PurchaseWrapper, purchaserInfo: PurchaserInfo) {
        // A null result throws IllegalArgumentException, so the handler is never called for that
        // purchase.
        val googlePurchase =
            m_2.M(purchase) ?: throw IllegalArgumentException("Couldn't find original Google purchase")
        handler.handlePurchaseCompleted(googlePurchase, purchaserInfo)
    }

    override fun onPurchaseError(error: PurchasesError, userCancelled: Boolean) {
        handler.handlePurchaseError(error, userCancelled)
    }
}
