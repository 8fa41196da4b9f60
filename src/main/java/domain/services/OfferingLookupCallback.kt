/*
 * Turns a RevenueCat offerings result into one callback: the current offering's package with the
 * given identifier, or null when there is no current offering or the query fails.
 */
package domain.services

import billing.callbacks.OfferingsListener
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchasesError

class OfferingLookupCallback(
    private val onResult: (Package?) -> Unit,
    private val identifier: String
) : OfferingsListener {
    override fun onOfferingsReceived(offerings: Offerings) {
        onResult(offerings.current?.availablePackages?.first { it.identifier == identifier })
    }

    override fun onError(error: PurchasesError) {
        onResult(null)
    }
}
