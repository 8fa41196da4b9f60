/*
 * Runs once a purchase completes. It refreshes the presenter's subscription state and product
 * list, then logs the purchase.
 */
package app.screen.projects.subscription

import app.interactor.analytics

import domain.services.StoreManagerApi

class PurchaseRunnable(
    val presenter: SubscriptionPresenter,
    val product: StoreManagerApi.PackageInfo,
    val price: Double
) : Runnable {

    override fun run() {
        presenter.onSubscriptionUpdated()
        presenter.loadProducts()
        // The price is the value passed in, while the currency comes from the product's own store
        // data.
        presenter.appContext.services().analytics.logPurchase(
            product.packageId, price, product.product.priceCurrencyCode
        )
    }
}
