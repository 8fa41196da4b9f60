package billing.callbacks

import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener

/** RevenueCat's offerings listener, with onSuccess for onReceived. */
interface OfferingsListener : ReceiveOfferingsListener {
    fun onSuccess(offerings: Offerings)

    override fun onReceived(offerings: Offerings) = onSuccess(offerings)
}
