package domain.services

import callbacks.ActionSource
import callbacks.BinaryAction
import callbacks.Callback1

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.Purchase
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaserInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesErrorCode

import billing.callbacks.OfferingsListener
import billing.callbacks.PurchaseListener
import billing.callbacks.RestoreListener

import com.recngo.release.BuildConfig
import domain.model.ApiError

import framework.logger.Logger

class DefaultStoreManager(
    private val context: Context,
    logger: Logger,
    onPropertyUserChanged: Callback1<String, Unit>,
    checkGmsAvailable: Boolean
) : StoreManagerApi {
    private val loggerOld = logger
    private val onPlanChanged = onPropertyUserChanged
    /**
     * When false, isSubscribed returns true whatever the map holds, which in turn makes every can*
     * getter true.
     */
    private val checksEntitlements = checkGmsAvailable

    /**
     * Set to true only at the end of configure; methods check it before touching
     * Purchases.sharedInstance so configuration happens once, on first use.
     */
    private var initialized = false
    private val debugEnabled = false

    /**
     * Holds only entitlements that were active in the last PurchaserInfo passed to
     * updateEntitlements; the presence of a key is what "has" means here.
     */
    private val entitlements =
        mutableMapOf<StoreManagerApi.Entitlement, StoreManagerApi.EntitlementInfo>()


    private fun hasEntitlement(entitlement: StoreManagerApi.Entitlement): Boolean {
        return entitlements.containsKey(entitlement)
    }

    /**
     * Keys off Pro7DayGigCheck (id "7_day_gig"), not Pro7DayGig.
     */
    override val hasGigCheck: Boolean get() = hasEntitlement(StoreManagerApi.Entitlement.Pro7DayGigCheck)
    override val hasProYearly: Boolean get() = hasEntitlement(StoreManagerApi.Entitlement.ProYearly)
    override val hasProMonthly: Boolean get() = hasEntitlement(StoreManagerApi.Entitlement.ProMonthly)

    /**
     * Each feature is available either through a subscription or through its own single feature
     * entitlement.
     */
    override val canUseCustomRtmpTarget: Boolean get() = isSubscribed || hasEntitlement(StoreManagerApi.Entitlement.FeatureCustomRTMPTarget)
    override val canUseExternalAudio: Boolean get() = isSubscribed || hasEntitlement(StoreManagerApi.Entitlement.FeatureExternalAudioSource)
    override val canUseRemoteControl: Boolean get() = isSubscribed || hasEntitlement(StoreManagerApi.Entitlement.FeatureRemoteControl)
    override val canRecordExternalSource: Boolean get() = isSubscribed || hasEntitlement(StoreManagerApi.Entitlement.FeatureExternalSourceRecording)
    override val canRemoveWatermark: Boolean get() = isSubscribed || hasEntitlement(StoreManagerApi.Entitlement.FeatureRemoveWatermark)
    override val canUseSourceTransitions: Boolean get() = isSubscribed || hasEntitlement(StoreManagerApi.Entitlement.FeatureSourceTransitions)
    override val canUseTextGraphicsLayers: Boolean get() = isSubscribed || hasEntitlement(StoreManagerApi.Entitlement.FeatureTextGraphicsLayers)
    override val canUseUnlimitedSources: Boolean get() = isSubscribed || hasEntitlement(StoreManagerApi.Entitlement.FeatureUnlimitedSources)

    /**
     * Example with checking on and only FeatureRemoteControl in the map: isSubscribed is false,
     * canUseRemoteControl is true, canRemoveWatermark is false.
     */
    override val isSubscribed: Boolean
        get() = !checksEntitlements || hasGigCheck || hasProMonthly || hasProYearly

    override fun getEntitlementInfo(entitlement: StoreManagerApi.Entitlement): StoreManagerApi.EntitlementInfo? {
        return entitlements[entitlement]
    }

    override fun isAnonymous(): Boolean {
        // Before configure has run, this reports anonymous without touching the SDK.
        return !initialized || Purchases.sharedInstance.isAnonymous
    }

    override fun logIn(id: String, callback: Callback1<Boolean, Unit>?) {
        // Configuring with the id first makes the SDK start as that user; logIn still runs
        // afterwards, and its outcome reaches the callback as true or false.
        if (!initialized) {
            configure(id)
        }

        Purchases.sharedInstance.logIn(id, LogInCallback(callback))
    }

    override fun restorePurchases(success: ActionSource<Unit>, failure: ActionSource<Unit>) {
        if (!initialized) {
            configure(null)
        }

        Purchases.sharedInstance.restorePurchases(
            object : RestoreListener {
                // The map is replaced before success runs, so the caller already sees updated
                // getters; on error the map is left as it was and the error detail is not passed
                // on.
                override fun onSuccess(purchaserInfo: PurchaserInfo) {
                    updateEntitlements(purchaserInfo)
                    success()
                }

                override fun onError(error: PurchasesError) {
                    failure()
                }
            }
        )
    }

    override fun getPackages(
        success: Callback1<Collection<StoreManagerApi.PackageInfo>, Unit>,
        failure: Callback1<ApiError.Other, Unit>
    ) {
        if (!initialized) {
            configure(null)
        }
        // On an offerings error, only the error code name is reported and no refresh happens; on
        // success, entitlements are reloaded first so that each PackageInfo's active flag reflects
        // fresh purchaser info, or the old map if that reload fails.
        Purchases.sharedInstance.getOfferings(object : OfferingsListener {
            override fun onSuccess(offerings: Offerings) {
                refreshEntitlements {
                    val packages = mutableListOf<StoreManagerApi.PackageInfo>()
                    // With no current offering, nothing is added and success still receives an
                    // empty list.
                    offerings.current?.availablePackages?.forEach { product ->
                        when (product.identifier) {
                            "pro_monthly" -> StoreManagerApi.Entitlement.ProMonthly
                            "pro_yearly" -> StoreManagerApi.Entitlement.ProYearly
                            "pro_7day_gig" -> StoreManagerApi.Entitlement.Pro7DayGig
                            "7_day_gig"  -> StoreManagerApi.Entitlement.Pro7DayGigCheck
                            "remote_control" -> StoreManagerApi.Entitlement.FeatureRemoteControl
                            "text_and_graphics_layers" -> StoreManagerApi.Entitlement.FeatureTextGraphicsLayers
                            "unlimited_sources" -> StoreManagerApi.Entitlement.FeatureUnlimitedSources
                            "source_transitions" -> StoreManagerApi.Entitlement.FeatureSourceTransitions
                            "custom_rtmp_target" -> StoreManagerApi.Entitlement.FeatureCustomRTMPTarget
                            "external_audio_source" -> StoreManagerApi.Entitlement.FeatureExternalAudioSource
                            "external_source_recording" -> StoreManagerApi.Entitlement.FeatureExternalSourceRecording
                            "remove_watermark" -> StoreManagerApi.Entitlement.FeatureRemoveWatermark

                            else -> null
                        }?.let {
                            // The let block yields Unit, which is non-null, so the warning after
                            // ?: is logged only for identifiers that match no case. Example:
                            // "pro_yearly" with ProYearly active gives PackageInfo("pro_yearly",
                            // true, ProYearly, its info, product.product).
                            packages += StoreManagerApi.PackageInfo(
                                product.identifier, hasEntitlement(it), it, entitlements[it], product.product
                            )
                        } ?: loggerOld.w("Unknown store package ${product.identifier}, skipping!")

                    }
                    success(packages)
                    // The first matching branch wins. Yearly and monthly both active gives
                    // "pro_yearly"; only a gig-check entitlement gives "free"; only feature
                    // entitlements, with checking on, gives "custom".
                    when {
                        hasProYearly -> onPlanChanged("pro_yearly")
                        hasProMonthly -> onPlanChanged("pro_monthly")
                        isSubscribed || entitlements.size <= 0 -> onPlanChanged("free")
                        else -> onPlanChanged("custom")
                    }
                }
            }

            override fun onError(error: PurchasesError) {
                failure(ApiError.Other(error.code.name))
            }
        })
    }

    // Reloads the purchaser's entitlements before running the given action
    private fun refreshEntitlements(onComplete: () -> Unit) {
        if (!initialized) {
            configure(null)
        }
        // onComplete runs on both paths, so the caller always continues; on error the existing map
        // is kept.
        Purchases.sharedInstance.getPurchaserInfo(object : RestoreListener {
            override fun onSuccess(purchaserInfo: PurchaserInfo) {
                updateEntitlements(purchaserInfo)
                onComplete()
            }

            override fun onError(error: PurchasesError) {
                onComplete()
            }
        })
    }

    override fun purchasePackage(
        activity: Activity,
        id: String,
        success: Callback1<Purchase, Unit>,
        failure: BinaryAction<Boolean, ApiError.PurchaseFailed?, Unit>
    ) {
        if (!initialized) {
            configure(null)
        }
        // A null package means either that the id was not found or that offerings failed; both
        // report not-cancelled with no error object.
        val onPackage: (Package?) -> Unit = { skuDetails ->
            if (skuDetails == null) {
                loggerOld.e("Failed to retrieve Store Package '$id'")
                failure(false, null)
            } else {
                Purchases.sharedInstance.purchasePackage(activity, skuDetails, object :
                    PurchaseListener {

                    override fun onCompleted(purchase: Purchase, purchaserInfo: PurchaserInfo) {
                        updateEntitlements(purchaserInfo)

                        success(purchase)
                    }

                    override fun onError(error: PurchasesError, userCancelled: Boolean) {
                        // A pending payment is reported by its enum name so callers can recognise
                        // it; other errors pass the SDK's message text.
                        val err = if (error.code == PurchasesErrorCode.PaymentPendingError) {
                            PurchasesErrorCode.PaymentPendingError.name
                        } else {
                            error.message
                        }
                        failure(userCancelled, ApiError.PurchaseFailed(err))
                    }
                })
            }
        }
        if (!initialized) {
            configure(null)
        }
        Purchases.sharedInstance.getOfferings(object : OfferingsListener {
            override fun onSuccess(offerings: Offerings) {
                // Looks up the package only in the current offering, by exact identifier.
                onPackage(offerings.current?.availablePackages?.find {
                    it.identifier == id
                })
            }

            override fun onError(error: PurchasesError) {
                onPackage(null)
            }
        })
    }

    override fun logOut() {
        if (!initialized) {
            configure(null)
        }
        Purchases.sharedInstance.logOut()
    }

    /**
     * Sets the SDK's shared instance for the given user; null lets the SDK pick an anonymous one.
     */
    private fun configure(userId: String?) {
        // debugEnabled is fixed at false, so the SDK's debug logging stays off.
        Purchases.debugLogsEnabled = debugEnabled
        // A run can point the SDK at another RevenueCat host (a stand-in) with -Drecngo.revenuecat.url=
        System.getProperty("recngo.revenuecat.url")?.let { Purchases.proxyURL = java.net.URL(it) }
        Purchases.configure(context, BuildConfig.REVENUE_CAT_KEY, userId)

        // The listener is set after configure, because sharedInstance is available only once the
        // SDK has been configured.
        Purchases.sharedInstance.updatedPurchaserInfoListener = StoreInfoRefresher(this)

        // Setting the flag last means that if configure throws, the next call tries again.
        initialized = true
    }

    internal fun updateEntitlements(info: PurchaserInfo) {
        // The map is rebuilt from scratch: only enum ids are looked up, and only active entries
        // are kept. Example: "pro_monthly" active and "remove_watermark" expired leaves just
        // ProMonthly.
        entitlements.clear()
        StoreManagerApi.Entitlement.values().forEach {
            info.entitlements[it.id]?.let { info ->
                if (info.isActive) {
                    entitlements[it] = StoreManagerApi.EntitlementInfo(it, info.willRenew, info.expirationDate)
                }
            }
        }
    }

    override fun syncPurchases() {
        Purchases.sharedInstance.syncPurchases()
    }

}
