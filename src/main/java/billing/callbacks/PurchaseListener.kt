package billing.callbacks

import com.revenuecat.purchases.interfaces.MakePurchaseListener

/** RevenueCat's purchase listener: onCompleted(purchase, purchaserInfo), onError(error, userCancelled). */
typealias PurchaseListener = MakePurchaseListener
