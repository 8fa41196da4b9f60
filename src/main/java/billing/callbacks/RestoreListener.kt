package billing.callbacks

import com.revenuecat.purchases.PurchaserInfo
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener

/** RevenueCat's purchaser-info listener (restore, purchaser info, log-in), with onSuccess for onReceived. */
interface RestoreListener : ReceivePurchaserInfoListener {
    fun onSuccess(purchaserInfo: PurchaserInfo)

    override fun onReceived(purchaserInfo: PurchaserInfo) = onSuccess(purchaserInfo)
}
