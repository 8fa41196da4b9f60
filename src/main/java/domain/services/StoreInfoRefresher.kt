package domain.services

import billing.callbacks.PurchaserInfoListener
import com.revenuecat.purchases.PurchaserInfo

/**
 * Keeps the store manager's entitlements in step with every purchaser info update it receives.
 */
class StoreInfoRefresher(private val storeManager: DefaultStoreManager) : PurchaserInfoListener {
    override fun onPurchaserInfo(purchaserInfo: PurchaserInfo) {
        storeManager.updateEntitlements(purchaserInfo)
    }
}
