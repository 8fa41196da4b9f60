/*
 * Presents the store's subscription packages and lets the user buy or restore them. Each load
 * fetches the package list, computes shared flags (subscribed, lifetime), and hands every package
 * to one of the row callbacks chosen by package id. The controls those callbacks return are
 * observed so that a tap starts buyProduct, and every subscription is registered through
 * addDisposable. A successful purchase or restore runs updateUI again, and construction wires the
 * restore button and failed-load dialog before the first load starts.
 */
package app.screen.projects.subscription

import callbacks.ActionSource
import callbacks.LayerRectListener
import app.interactor.analytics
import app.interactor.api
import app.interactor.resources
import app.interactor.storeManager
import callbacks.QuintFunction
import callbacks.TripleConsumer
import android.app.Activity
import android.os.Handler
import android.os.Looper
import app.interactor.AppInteractor
import app.reactive.ButtonHost
import com.recngo.release.R
import domain.services.StoreManagerApi
import framework.viewmodel.adapter.control.ButtonAdapter
import framework.viewmodel.adapter.dialog.DialogAdapter
import callbacks.ApiCallback
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import ui.PanelControl
import app.ui.base.BasePresenter

/**
 * Each row callback takes price, owned flag, renewal text, an enabled-offer flag and the lifetime
 * flag, and may return a control whose clicks start a purchase; the restore dialogs are used only
 * inside init.
 */
class SubscriptionPresenter(private val interactor: AppInteractor,
                            private val activity: Activity,
                            private val monthlyProAction: QuintFunction<in String, in Boolean, in String?, in Boolean, in Boolean, PanelControl?>,
                            private val yearlyProAction: QuintFunction<in String, in Boolean, in String?, in Boolean, in Boolean, PanelControl?>,
                            private val sevenDayProAction: QuintFunction<in String, in Boolean, in String?, in Boolean, in Boolean, PanelControl?>,
                            private val inactiveFeatureAction: LayerRectListener<in String, in String, in String, in Boolean, PanelControl>,
                            private val activeFeatureAction: TripleConsumer<in String, in String, in String?>,
                            private val onLoadingFinished: ActionSource<Unit?>,
                            private val onLoadFailedDismissed: ActionSource<Unit?>,
                            private val failedToLoadProductsDialog: DialogAdapter<*>,
                            val onSubscriptionUpdated: ActionSource<Unit?>,
                            private val onSevenDayPurchased: ActionSource<Unit>,
                            restoreButton: ButtonHost,
                            successfulRestoreDialog: DialogAdapter<*>,
                            failedToRestoreDialog: DialogAdapter<*>) : BasePresenter() {
    /**
     * Bound to the main looper so the delayed post-purchase task runs on the UI thread whatever
     * thread the API callback used.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Returns null when the package has no expiration date; otherwise the date in long locale form
     * is inserted into the renew or expire string, depending on willRenew.
     */
    private fun describeRenewal(product: StoreManagerApi.PackageInfo): String? {
        val expiration = product.entitlementInfo?.expirationDate?.let {
            DateFormat.getDateInstance(DateFormat.LONG).format(it)
        }

        return expiration?.let {
            val messageId = if (product.entitlementInfo?.willRenew == true)
                R.string.subscription_feature_renew else R.string.subscription_feature_expire
            interactor.resources().getString(
                messageId,
                expiration)
        }
    }

    private fun updateUI() {

        // Every call runs the row callbacks again and registers fresh click subscriptions;
        // onLoadingFinished fires on both success and failure.
        interactor.services().storeManager.getPackages({ products ->
            onLoadingFinished.invoke()


            // Read once per load, so every row below sees the same subscription state.
            val isSubscribed = interactor.services().storeManager.isSubscribed()

            // an active monthly or yearly plan that runs for more than a year counts as lifetime
            val hasLifetimeSubscription = products.any {pkg ->
                pkg.isActive &&
                        (pkg.packageId == "pro_monthly" || pkg.packageId == "pro_yearly") &&
                        (pkg.entitlementInfo?.expirationDate ?: Date()).after(Calendar.getInstance().apply {
                            // A missing expiration falls back to now, which is never after now
                            // plus one year, so a plan without a date never counts as lifetime.
                            time = Date()
                            // Plus one year: an expiration thirteen months out qualifies, eleven
                            // months out does not.
                            add(Calendar.YEAR, 1)
                        }.time)
            }

            for (product in products) {
                when {
                    product.packageId == "pro_monthly" -> {
                        val price = product.product.price
                        // The offer flag is true only when this package is inactive, nothing is
                        // subscribed and no lifetime plan exists.
                        monthlyProAction.invoke(price, interactor.services().storeManager.hasProMonthly(), describeRenewal(product),
                                !product.isActive && !isSubscribed && !hasLifetimeSubscription, hasLifetimeSubscription)
                                ?.observe {
                                    // With a lifetime plan the monthly row still reports clicks
                                    // but no purchase starts.
                                    if (!hasLifetimeSubscription) {
                                        buyProduct(product)

                                    }
                                }
                                ?.let { addDisposable(it) }
                    }
                    product.packageId == "pro_yearly" -> {
                        val price = product.product.price
                        // Unlike the monthly row, the owned flag is cleared when a lifetime plan
                        // exists.
                        yearlyProAction.invoke(price, interactor.services().storeManager.hasProYearly() && !hasLifetimeSubscription, describeRenewal(product),
                                !product.isActive && !isSubscribed && !hasLifetimeSubscription, hasLifetimeSubscription)
                                ?.observe {
                                    buyProduct(product)
                                }
                                ?.let { addDisposable(it) }
                    }
                    product.packageId == "pro_7day_gig" -> {
                        // The seven-day expiry comes from the store's Pro7DayGigCheck entitlement
                        // rather than from this package, and always uses the expire wording.
                        val gig7Entitlement = interactor.services().storeManager.getEntitlementInfo(StoreManagerApi.Entitlement.Pro7DayGigCheck)

                        val price = product.product.price
                        val expirationDate = gig7Entitlement?.expirationDate?.let {
                            DateFormat.getDateInstance(DateFormat.LONG).format(it)
                        }
                        sevenDayProAction.invoke(price, interactor.services().storeManager.hasGigCheck(), expirationDate?.let {
                            interactor.resources().getString(R.string.subscription_feature_expire, expirationDate)
                        }, !product.isActive && !isSubscribed && !hasLifetimeSubscription, hasLifetimeSubscription)
                                ?.observe {
                                    buyProduct(product)
                                }
                                ?.let {
                                    addDisposable(it)
                                }
                    }
                    // Every remaining package except the id 7_day_gig becomes a feature row; a
                    // 7_day_gig package produces no row at all.
                    product.packageId != "7_day_gig" -> {
                        if (product.isActive) {
                            // Resource keys are built from the entitlement id, so an id of export
                            // gives subscription_feature_export_title and
                            // subscription_feature_export_description.
                            activeFeatureAction.invoke("subscription_feature_${product.entitlement.id}_title",
                                    "subscription_feature_${product.entitlement.id}_description",
                                    describeRenewal(product))
                        } else {
                            val price = product.product.price
                            // An inactive feature row shows its price; the fourth argument is true
                            // only when nothing is subscribed.
                            inactiveFeatureAction.invoke("subscription_feature_${product.entitlement.id}_title",
                                    "subscription_feature_${product.entitlement.id}_description",
                                    price, !isSubscribed)
                                    .observe {
                                        interactor.logger().debug("Purchase clicked: ${product.packageId}")
                                        buyProduct(product)
                                    }
                                    .let { addDisposable(it) }
                        }
                    }
                }
            }

        }, { other ->
            interactor.logger().error("Could not list products: $other")
            onLoadingFinished.invoke()
            // The dialog's dismissal is forwarded through onLoadFailedDismissed, as wired in init.
            failedToLoadProductsDialog.show()
        })
    }

    private fun buyProduct(product: StoreManagerApi.PackageInfo) {
        interactor.logger().info("Buy ${product.packageId}")
        // The activity is passed because the store purchase flow needs a foreground screen.
        interactor.services().storeManager.purchasePackage(activity, product.packageId, {
            interactor.logger().info("Successful purchase: ${product.packageId}")
            // Micros to units: 4990000 micros gives 4.99.
            val price: Double = product.product.priceAmountMicros.toDouble() / 1000000.toDouble()
            if (product.packageId == "pro_7day_gig") {
                onSevenDayPurchased.invoke()


                // For the seven-day package, the API call must succeed first, then purchases are
                // synced and the follow-up task is posted one second later with this presenter,
                // the product and the computed price; an API error is only logged.
                interactor.services().api.execute(ApiCallback({
                    interactor.services().storeManager.syncPurchases()

                    mainHandler.postDelayed(PurchaseRunnable(this, product, price), 1000)

                }, {error ->
                    interactor.logger().error("Purchase error of ${product.packageId}: $error")
                }))
            } else {
                // Other packages are tracked immediately and the screen reloads so rows show the
                // new ownership.
                interactor.services().analytics.trackPurchase(product.packageId,
                        price,
                        product.product.priceCurrencyCode)
                updateUI()
            }
        }, { canceled, failed ->
            if (canceled) {
                interactor.logger().debug("Purchase canceled: ${product.packageId}")
            } else {
                interactor.logger().error("Purchase error of ${product.packageId}: $failed")
            }
        })
    }

    /** The screen's interactor, as the delayed purchase task reaches it. */
    val appContext: AppInteractor get() = interactor

    /** Reloads the packages and their states (after a purchase). */
    fun loadProducts() = updateUI()

    init {
        // The restore button must be a ButtonAdapter; any other ButtonHost makes this cast throw
        // while the presenter is being built.
        addDisposable((restoreButton as ButtonAdapter).observe {
            interactor.logger().debug("Restoring purchases")
            interactor.services().storeManager.restorePurchases({
                interactor.logger().debug("Restoring finished")
                successfulRestoreDialog.show()

                // Reloading after the dialog is shown lets rows reflect the restored entitlements.
                updateUI()
            }, {
                interactor.logger().debug("Restoring failed")
                failedToRestoreDialog.show()
            })
        })

        // Registered before the first load so a failure from it already has a listener.
        addDisposable(failedToLoadProductsDialog.onResult {
            onLoadFailedDismissed.invoke()
        })

        // The first load starts during construction, after mainHandler and both subscriptions
        // above are in place.
        updateUI()
    }
}

/** The package id (pro_monthly, pro_yearly, ...), under the name the subscription screen uses. */
internal val StoreManagerApi.PackageInfo.packageId: String get() = id

/** The store's plan states, in the call form the subscription screen uses. */
internal fun StoreManagerApi.isSubscribed(): Boolean = isSubscribed

/**
 * Feeds the monthly row's owned flag, which the lifetime check does not clear.
 */
internal fun StoreManagerApi.hasProMonthly(): Boolean = hasProMonthly

/**
 * Combined in updateUI with the lifetime check before reaching the yearly row.
 */
internal fun StoreManagerApi.hasProYearly(): Boolean = hasProYearly

/**
 * Feeds the seven-day row's owned flag.
 */
internal fun StoreManagerApi.hasGigCheck(): Boolean = hasGigCheck
