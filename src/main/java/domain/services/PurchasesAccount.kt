package domain.services

import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener

// RevenueCat 4.0 names logging in and out identify and reset; these give them the names the store manager uses.

internal fun Purchases.logIn(appUserId: String, listener: ReceivePurchaserInfoListener) = identify(appUserId, listener)

internal fun Purchases.logOut() = reset()
