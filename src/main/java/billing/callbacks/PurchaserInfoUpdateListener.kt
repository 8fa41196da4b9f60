package billing.callbacks

import com.revenuecat.purchases.PurchaserInfo
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.interfaces.UpdatedPurchaserInfoListener

/** RevenueCat's listener for purchaser info updates, with onPurchaserInfoReceived for onReceived. */
interface PurchaserInfoUpdateListener : UpdatedPurchaserInfoListener {
    fun onPurchaserInfoReceived(purchaserInfo: PurchaserInfo)

    /** RevenueCat 4.0 reports no errors to this listener. */
    fun onError(error: PurchasesError) {}

    override fun onReceived(purchaserInfo: PurchaserInfo) = onPurchaserInfoReceived(purchaserInfo)
}
