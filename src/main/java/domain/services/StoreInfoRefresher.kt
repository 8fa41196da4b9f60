/*
 * Feeds each purchaser info update to DefaultStoreManager.updateEntitlements so entitlements
 * follow the latest state.
 */
package domain.services

import billing.callbacks.PurchaserInfoUpdateListener
import com.revenuecat.purchases.PurchaserInfo

class StoreInfoRefresher(private val storeManager: DefaultStoreManager) : PurchaserInfoUpdateListener {
    override fun onPurchaserInfoReceived(purchaserInfo: PurchaserInfo) {
        storeManager.updateEntitlements(purchaserInfo)
    }
}
