/*
 * Declares the store contract: entitlements identified by string ids, read-only flags for
 * subscription and feature access, and asynchronous calls that list, buy and restore packages and
 * report back through callbacks. Each entitlement id is the key looked up in the purchaser's
 * entitlement data and is also matched against package identifiers. EntitlementInfo carries the
 * renewal state and an optional expiry date. PackageInfo pairs a store product with its
 * entitlement and with whether that entitlement is active.
 */
package domain.services

import callbacks.ActionSource
import callbacks.BinaryAction
import callbacks.Callback1

import android.app.Activity

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

import domain.model.ApiError

import java.util.Date

interface StoreManagerApi {
    enum class Entitlement(
        val id: String,
    ) {
        ProMonthly("pro_monthly"),
        ProYearly("pro_yearly"),
        Pro7DayGig("pro_7day_gig"),
        /**
         * Distinct from Pro7DayGig; the gig-check flag and subscription status read this entry.
         */
        Pro7DayGigCheck("7_day_gig"),

        FeatureRemoteControl("remote_control"),
        FeatureTextGraphicsLayers("text_and_graphics_layers"),
        FeatureUnlimitedSources("unlimited_sources"),
        FeatureSourceTransitions("source_transitions"),
        FeatureCustomRTMPTarget("custom_rtmp_target"),
        FeatureExternalAudioSource("external_audio_source"),
        FeatureExternalSourceRecording("external_source_recording"),
        FeatureRemoveWatermark("remove_watermark");

        companion object {

        }
    }

    val canRecordExternalSource: Boolean
    val isSubscribed: Boolean

    val hasGigCheck: Boolean
    val hasProMonthly: Boolean
    val hasProYearly: Boolean

    val canRemoveWatermark: Boolean
    val canUseCustomRtmpTarget: Boolean
    val canUseExternalAudio: Boolean
    val canUseRemoteControl: Boolean
    val canUseSourceTransitions: Boolean
    val canUseTextGraphicsLayers: Boolean
    val canUseUnlimitedSources: Boolean

    data class EntitlementInfo(
        val id: Entitlement,
        val willRenew: Boolean,
        val expirationDate: Date?
    )

    data class PackageInfo(
        val id: String,
        val isActive: Boolean,
        val entitlement: Entitlement,
        val entitlementInfo: EntitlementInfo?,
        val product: SkuDetails
    )


    fun restorePurchases(
        success: ActionSource<Unit>,
        failure: ActionSource<Unit>
    )

    fun getPackages(
        success: Callback1<Collection<PackageInfo>, Unit>,
        failure: Callback1<ApiError.Other, Unit>
    )

    /**
     * failure receives whether the user cancelled, plus an error that may be null when no purchase
     * attempt was made.
     */
    fun purchasePackage(
        activity: Activity,
        id: String,
        success: Callback1<Purchase, Unit>,
        failure: BinaryAction<Boolean,
            ApiError.PurchaseFailed?, Unit>
    )

    fun isAnonymous(): Boolean
    /**
     * The callback defaults to null, so callers can ignore the login result.
     */
    fun logIn(id: String, callback: Callback1<Boolean, Unit>? = null)
    fun logOut()

    fun syncPurchases()

    fun getEntitlementInfo(entitlement: Entitlement): EntitlementInfo?
}
