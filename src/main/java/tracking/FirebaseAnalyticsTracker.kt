/*
 * Implements the app's analytics tracker by turning each UI, account, project and studio action
 * into a named event, with most events going through logEvent to both Firebase Analytics and
 * LogDispatcher under a category string. The constructor takes the process-wide FirebaseAnalytics
 * from FirebaseHolder, creating it on first use, so the default FirebaseApp must already be
 * initialized. Project-related events share buildProjectParams, which turns a ProjectInfo into
 * four readable labels. A few calls skip logEvent: Facebook login and logout reach only Firebase,
 * screen closes and the Facebook login status reach only LogDispatcher, and user properties are
 * set directly on Firebase.
 */
package tracking

import android.os.Bundle
import androidx.core.os.bundleOf
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import domain.model.LayerInfo
import domain.model.ProjectInfo
import domain.model.SourceInfo
import domain.model.StreamingTarget
import firebase.FirebaseHolder
import framework.logger.LogDispatcher

class FirebaseAnalyticsTracker : AnalyticsTracker {

    /**
     * Exposed as a plain JVM field and assigned once in init, so every tracker instance points at
     * the same shared FirebaseAnalytics.
     */
    @JvmField
    var analytics: FirebaseAnalytics

    init {
        // Общий экземпляр FirebaseAnalytics создаётся один раз (двойная проверка под блокировкой)
        if (FirebaseHolder.analytics == null) {
            // The second null check inside the lock stops two threads that both passed the outer
            // check from creating the instance twice.
            synchronized(FirebaseHolder.lock) {
                if (FirebaseHolder.analytics == null) {
                    // FirebaseApp.getInstance() throws IllegalStateException if the default app
                    // has not been initialized, so construction fails in that case.
                    val app = FirebaseApp.getInstance()
                    FirebaseHolder.analytics = FirebaseAnalytics.getInstance(app.applicationContext)
                }
            }
        }
        // The block above sets the holder whenever it was null, so this reads the shared instance.
        analytics = FirebaseHolder.analytics!!
    }

    /**
     * Holds the labels that project_create, project_open, project_edit and stream all send under
     * the same four keys.
     */
    private data class ProjectParams(
        val quality: String,
        val orientation: String,
        val target: String,
        val recording: String
    )

    // ─── 1. SYSTEM: сигналы запуска ──────────────────────────────────────────────

    override fun trackAppStart(isFirstRun: Boolean, isEmployee: Boolean, isLoggedIn: Boolean) {
        /**
         * app_start is logged on every call, and first_run only when flagged. Employees also get
         * the employee event and user property.
         */
        logEvent("SYSTEM", "app_start", null)
        if (isFirstRun) logEvent("SYSTEM", "first_run", null)
        if (isEmployee) trackEmployeeLogin()
        /**
         * The login status goes only to LogDispatcher, as a Boolean under "status", and never to
         * Firebase.
         */
        LogDispatcher.instance.dispatch("SYSTEM", "facebook_is_logged_in",
            mapOf("status" to isLoggedIn), false)
    }

    // ─── 2. MENU: клик по любому пункту меню ────────────────────────────────────

    private fun trackMenuTap(element: String) {
        // Every menu item shares the single event name menu_tap and differs only in menu_element;
        // for example, trackFaqMenu sends menu_tap with menu_element = "FAQ".
        logEvent("MENU", "menu_tap", mapOf("menu_element" to element))
    }

    override fun trackNewsMenu() = trackMenuTap("News")
    override fun trackLoginMenu() = trackMenuTap("Login")
    override fun trackFacebookLoginMenu() = trackMenuTap("Login to Facebook")
    override fun trackFacebookLogoutMenu() = trackMenuTap("Logout from Facebook")
    override fun trackChangePasswordMenu() = trackMenuTap("Change Password")
    override fun trackSubscriptionsMenu() = trackMenuTap("Subscriptions")
    override fun trackTutorialsMenu() = trackMenuTap("Video tutorials")
    override fun trackContactUsMenu() = trackMenuTap("Contact Us")
    override fun trackFaqMenu() = trackMenuTap("FAQ")
    override fun trackEulaMenu() = trackMenuTap("End User Licence Agreement")
    override fun trackAboutMenu() = trackMenuTap("About")
    override fun trackPrivacyMenu() = trackMenuTap("Privacy Policy")
    override fun trackLogoutMenu() = trackMenuTap("Logout")
    override fun trackSwitchProjectMenu() = trackMenuTap("Switch project")
    override fun trackProjectSettingsMenu() = trackMenuTap("Project Settings")

    // ─── 3. USER: аутентификация ─────────────────────────────────────────────────

    override fun trackRegistrationSuccess() = logEvent("USER", "successful_registration", null)

    override fun trackRegistrationError(message: String) =
        logEvent("USER", "registration_error", mapOf("message" to message))

    override fun trackLogin() = logEvent("USER", "login", null)

    override fun trackLoginError(message: String) =
        logEvent("USER", "login_error", mapOf("message" to message))

    override fun trackFacebookLogin() {
        // Отправляется только в Firebase, без внутреннего логгера
        analytics.logEvent("facebook_login", null)
    }

    override fun trackFacebookLoginError(message: String) =
        logEvent("USER", "facebook_login_error", mapOf("message" to message))

    override fun trackFacebookLogout() {
        // Отправляется только в Firebase, без внутреннего логгера
        analytics.logEvent("facebook_logout", null)
    }

    override fun trackChangePassword() = logEvent("USER", "change_password", null)

    override fun trackChangePasswordError(message: String) =
        logEvent("USER", "change_password_error", mapOf("message" to message))

    override fun trackForgotPassword() = logEvent("USER", "forgot_password", null)

    override fun trackForgotPasswordError(message: String) =
        logEvent("USER", "forgot_password_error", mapOf("message" to message))

    /**
     * Sets a Firebase user property only, with no event and nothing sent to LogDispatcher.
     */
    override fun setUserType(type: String) =
        analytics.setUserProperty("user_type", type)

    override fun trackLogout() = logEvent("USER", "logout", null)

    // ─── 4. SUBSCRIPTIONS ────────────────────────────────────────────────────────

    override fun trackPurchase(productId: String, price: Double, currencyCode: String) {
        // The product goes into a nested Bundle because bundleOf stores an array of Bundles as a
        // Parcelable array under ITEMS, while the price is stored as a Double under VALUE.
        val extra = Bundle().apply { putString(FirebaseAnalytics.Param.ITEM_NAME, productId) }
        logEvent("SUBSCRIPTIONS", "purchase",
            mapOf(FirebaseAnalytics.Param.CURRENCY to currencyCode,
                FirebaseAnalytics.Param.VALUE to price,
                FirebaseAnalytics.Param.ITEMS to arrayOf(extra)))
    }

    // ─── 5. INTRO ────────────────────────────────────────────────────────────────

    override fun trackIntroOpenStudio() = logEvent("INTRO", "intro_open_studio", null)

    override fun trackIntroClose() = logEvent("INTRO", "intro_close", null)

    // ─── 6. PROJECT LIST ─────────────────────────────────────────────────────────

    override fun trackProjectCreate(projectInfo: ProjectInfo) {
        // For example, High quality, Landscape, a YouTube target and a non-null localRecord with
        // remoteRecord false give quality "high", orientation "landscape", target "YouTube" and
        // recording "local recording enabled".
        val p = buildProjectParams(projectInfo)
        logEvent("PROJECT", "project_create",
            mapOf("quality" to p.quality, "orientation" to p.orientation,
                "target" to p.target, "recording" to p.recording))
    }

    override fun trackProjectOpen(projectInfo: ProjectInfo) {
        val p = buildProjectParams(projectInfo)
        logEvent("PROJECT", "project_open",
            mapOf("quality" to p.quality, "orientation" to p.orientation,
                "target" to p.target, "recording" to p.recording))
    }

    override fun trackProjectEdit(projectInfo: ProjectInfo) {
        val p = buildProjectParams(projectInfo)
        logEvent("PROJECT", "project_edit",
            mapOf("quality" to p.quality, "orientation" to p.orientation,
                "target" to p.target, "recording" to p.recording))
    }

    override fun trackProjectDuplicate() = logEvent("PROJECT", "project_duplicate", null)

    override fun trackProjectRemove() = logEvent("PROJECT", "project_remove", null)

    /**
     * Logged under the SYSTEM category with a fixed version "v2", unlike the other project events.
     */
    override fun trackDemoProjectCreated(orientation: String) =
        logEvent("SYSTEM", "create_demo_project",
            mapOf("version" to "v2", "orientation" to orientation))

    override fun trackProjectCreateError(message: String) =
        logEvent("PROJECT", "project_create_error", mapOf("message" to message))

    override fun trackProjectOpenError(message: String) =
        logEvent("PROJECT", "project_open_error", mapOf("message" to message))

    override fun trackProjectEditError(message: String) =
        logEvent("PROJECT", "project_edit_error", mapOf("message" to message))

    // ─── 7. STUDIO ───────────────────────────────────────────────────────────────

    override fun trackSourceAdd(source: SourceInfo) =
        logEvent("STUDIO", "source_add", mapOf("source_type" to sourceTypeName(source)))

    override fun trackSourceSettings() = logEvent("STUDIO", "source_settings", null)

    override fun trackLayerEnable() = logEvent("STUDIO", "layer_enable", null)

    override fun trackLayerDisable() = logEvent("STUDIO", "layer_disable", null)

    override fun trackSourceMove() = logEvent("STUDIO", "source_move", null)

    override fun trackLayerMove() = logEvent("STUDIO", "layer_move", null)

    override fun trackSourceDelete() = logEvent("STUDIO", "source_delete", null)

    override fun trackLayerDelete() = logEvent("STUDIO", "layer_delete", null)

    /**
     * The count stays an Int, so bundleOf stores it with putInt and LogDispatcher receives the
     * same Int.
     */
    override fun trackLayerAdd(elementCount: Int) =
        logEvent("STUDIO", "layer_add", mapOf("layer_item_count" to elementCount))

    override fun trackLayerEdit(elementCount: Int) =
        logEvent("STUDIO", "layer_edit", mapOf("layer_item_count" to elementCount))

    override fun trackLayerCopy() = logEvent("STUDIO", "layer_copy", null)

    override fun trackLayerPaste() = logEvent("STUDIO", "layer_paste", null)

    override fun trackLayerTextEdit() = logEvent("STUDIO", "layer_text_edit", null)

    override fun trackStreamStop(
        sources: List<SourceInfo>,
        layers: List<LayerInfo>,
        streamDurationSeconds: Int
    ) {
        // Every value is sent as a string. camera_quantity counts only CameraInfo sources,
        // layer_quantity counts only unlocked layers, and media_quantity counts local images plus
        // local videos; a 125-second stream sends length_of_recording "125".
        logEvent("STUDIO", "stream_stop",
            mapOf("camera_quantity" to sources.count { it is SourceInfo.CameraInfo }.toString(),
                "length_of_recording" to streamDurationSeconds.toUInt().toString(),
                "layer_quantity" to layers.count { !it.isLocked }.toString(),
                "media_quantity" to sources.count { it is SourceInfo.LocalImage || it is SourceInfo.LocalVideo }.toString()))
    }

    /**
     * Starting a stream uses the event name "stream" and carries the same project labels as the
     * project events.
     */
    override fun trackStreamStart(projectInfo: ProjectInfo) {
        val p = buildProjectParams(projectInfo)
        logEvent("STUDIO", "stream",
            mapOf("quality" to p.quality, "orientation" to p.orientation,
                "target" to p.target, "recording" to p.recording))
    }

    override fun trackStreamError(message: String) =
        logEvent("STUDIO", "stream_error", mapOf("message" to message))

    override fun trackRecordAsExtCam() = logEvent("STUDIO", "record_as_ext_cam", null)

    override fun trackSourceSelect(source: SourceInfo, elementCount: Int) {
        mapOf("source_type" to sourceTypeName(source), "source_index" to elementCount)
        logEvent("STUDIO", "source_select", null)
    }

    override fun trackScreenView(screenName: String) =
        logEvent("SCREEN_VIEW", "screen_view", mapOf("screen_name" to screenName))

    /**
     * The screen name itself becomes the action, and the call goes only to LogDispatcher with no
     * parameters.
     */
    override fun trackScreenClose(screenName: String) {
        LogDispatcher.instance.dispatch("SCREEN_CLOSE", screenName, null, false)
    }

    // ─── 8. SYSTEM ───────────────────────────────────────────────────────────────

    override fun trackEmployeeLogin() {
        // Besides the event, this sets the recngo_employee user property to "true", which Firebase
        // keeps on later events.
        logEvent("SYSTEM", "recngo_employee", null)
        analytics.setUserProperty("recngo_employee", "true")
    }

    /**
     * The flag stays a Boolean, so bundleOf stores it with putBoolean.
     */
    override fun trackDebugMode(enabled: Boolean) =
        logEvent("SYSTEM", "recngo_debug_mode", mapOf("status" to enabled))

    // ─── ВНУТРЕННИЕ ──────────────────────────────────────────────────────────────

    private fun buildProjectParams(info: ProjectInfo) = ProjectParams(
        quality = when (info.quality) {
            // Quality and target are when expressions with no else branch, so a new Quality or
            // StreamingTarget subtype needs its own label here before the code compiles. Any
            // orientation other than Landscape is reported as "portrait".
            ProjectInfo.Quality.Low -> "low"; ProjectInfo.Quality.Medium -> "medium"; ProjectInfo.Quality.High -> "high"
        },
        orientation = if (info.orientation == ProjectInfo.Orientation.Landscape) "landscape" else "portrait",
        target = when (info.target) {
            is StreamingTarget.YouTube -> "YouTube"; is StreamingTarget.Facebook -> "Facebook"
            is StreamingTarget.Custom -> "Custom"; is StreamingTarget.AhCdn -> "AH CDN"
            is StreamingTarget.WowzaCloud -> "Wowza Cloud"; is StreamingTarget.Disabled -> "Streaming disabled"
        },
        recording = when {
            // A non-null localRecord takes precedence, and remoteRecord then only adds to the
            // local label.
            info.localRecord != null -> if (info.remoteRecord) "local recording enabled, remote recording enabled" else "local recording enabled"
            // With no localRecord, remoteRecord true gives "remote recording enabled", and with
            // neither the label is "turned off".
            info.remoteRecord -> "remote recording enabled"; else -> "turned off"
        }
    )

    /**
     * Any SourceInfo subtype not listed here is reported as "unknown".
     */
    private fun sourceTypeName(source: SourceInfo): String = when (source) {
        is SourceInfo.LocalVideo -> "localVideo"; is SourceInfo.LocalImage -> "localImage"
        is SourceInfo.LocalCamera -> "localCamera"; is SourceInfo.RemoteCamera -> "remoteCamera"
        else -> "unknown"
    }

    /** Логирует событие в Firebase и во внутренний логгер. */
    private fun logEvent(category: String, action: String, params: Map<String, Any?>?) {
        // Firebase is called first, with the map turned into a Bundle; null params give a null
        // Bundle, and bundleOf throws IllegalArgumentException for a value type it cannot store,
        // in which case LogDispatcher is never reached. LogDispatcher then receives the same
        // category, action and untouched map.
        analytics.logEvent(action, if (params != null) bundleOf(*params.toList().toTypedArray()) else null)
        LogDispatcher.instance.dispatch(category, action, params, false)
    }
}
