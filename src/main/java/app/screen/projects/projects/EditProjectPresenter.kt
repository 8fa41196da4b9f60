/*
 * Runs the project edit form through one snapshot type, ProjectEditState. The init block fills the
 * spinners and subscribes to the controls. setProject or initEditor turns the project into a
 * snapshot, and applyState writes it to the fields. captureState reads the fields back into a
 * snapshot. That snapshot goes into the shared editState before the editor opens the Facebook
 * target screen, and setProject restores it afterwards. saveClicked checks the snapshot, builds
 * the ProjectInfo for onUpdate and clears editState. setProject has to be called after
 * construction, and only its first call takes effect.
 */
package app.screen.projects.projects

import android.os.Build
import app.interactor.AppInteractor
import app.interactor.appFramework
import app.reactive.ButtonHost
import app.reactive.Launcher
import app.reactive.MutableValue
import app.screen.NavigationTarget
import app.ui.base.BasePresenter
import com.recngo.release.R
import domain.model.ProjectInfo
import domain.model.StreamingTarget
import domain.networking.RemoteLatency
import domain.services.FacebookService
import framework.viewmodel.adapter.activity.PermissionAdapter
import framework.viewmodel.adapter.control.SpinnerAdapter
import framework.viewmodel.adapter.selector.CompoundButtonAdapter
import framework.viewmodel.adapter.selector.HorizontalSelectorSlider
import java.io.Serializable
import ui.ValueHolder
import ui.VisibleControl

/**
 * The project editor: fills the form from the project (or the edit state kept by the host while
 * the editor is away, e.g. choosing the Facebook target), shows the fields of the chosen target,
 * and saves the form as a project through onUpdate. Targets that stream to the user's own RTMP
 * servers (custom, AH CDN, Wowza) need the custom-RTMP feature; without it the choice is reverted
 * and onRoadmap shows the subscription dialog.
 */
class EditProjectPresenter(
    val interactor: AppInteractor,
    private val dataSet: NavigationTarget.EditProject,
    private val editState: MutableValue<ProjectEditState?>,
    private val name: MutableValue<String>,
    private val orientation: ValueHolder<ProjectInfo.Orientation>,
    private val quality: SpinnerAdapter<ProjectInfo.Quality, *>,
    private val target: SpinnerAdapter<Int, *>,
    private val youtubeSettings: VisibleControl,
    private val youtubeStreamKey: MutableValue<String>,
    private val facebookSettings: VisibleControl,
    private val facebookTarget: MutableValue<String>,
    openFacebookPrivacySelector: ButtonHost,
    private val facebookPrivacy: HorizontalSelectorSlider<StreamingTarget.Facebook.PostPrivacy>,
    private val facebookPostTitle: MutableValue<String>,
    private val facebookPostMessage: MutableValue<String>,
    private val customSettings: VisibleControl,
    private val customUrl: MutableValue<String>,
    private val customKey: MutableValue<String>,
    private val wowzaCloudSettings: VisibleControl,
    private val wowzaCloudUrl: MutableValue<String>,
    private val wowzaCloudKey: MutableValue<String>,
    private val wowzaCloudUsername: MutableValue<String>,
    private val wowzaCloudPassword: MutableValue<String>,
    private val writeStoragePermission: PermissionAdapter,
    private val localRecordEstimation: VisibleControl,
    private val localRecordEstimationTitle: MutableValue<String>,
    private val localRecord: CompoundButtonAdapter,
    private val remoteRecord: CompoundButtonAdapter,
    private val remoteLatency: SpinnerAdapter<Int, *>,
    save: ButtonHost,
    cancel: ButtonHost,
    private val keyboard: MutableValue<Boolean>,
    private val errorDialog: Launcher<String, Boolean>,
    private val onRoadmap: () -> Unit,
    private val onFinish: () -> Unit,
    private val onUpdate: (ProjectInfo) -> Unit
) : BasePresenter() {

    /**
     * The form's content while the editor is not shown. targetType is the target code of the
     * target spinner: 0 YouTube, 1 Facebook, 2 custom RTMP, 3 disabled (record only), 4 AH CDN,
     * 5 Wowza Cloud.
     */
    class ProjectEditState : Serializable {
        var projectId: String? = null
        var name: String? = null
        var orientation: ProjectInfo.Orientation = ProjectInfo.Orientation.Landscape
        var quality: ProjectInfo.Quality = ProjectInfo.Quality.Medium
        var targetType: Int = TARGET_YOUTUBE
        var youtubeKey: String? = null
        /**
         * No view holds this value: captureState copies it from the current editState, so it comes
         * from whatever last wrote editState.
         */
        var facebookTarget: FacebookService.NamedItem? = null
        var facebookPrivacy: StreamingTarget.Facebook.PostPrivacy = StreamingTarget.Facebook.PostPrivacy.Self
        var facebookTitle: String? = null
        var facebookMessage: String? = null
        /**
         * The custom target and the two login targets share this field and streamKey. username and
         * password are only read from the login target's fields.
         */
        var rtmpUrl: String? = null
        var streamKey: String? = null
        var username: String? = null
        var password: String? = null
        var localRecord: Boolean = false
        var remoteRecord: Boolean = false
        var remoteLatency: Int = RemoteLatency.LOW.value
    }

    /** The id the saved project gets: the edited project's, or a new one (EditProjectInitializer). */
    var projectId: String? = dataSet.projectId

    // Null for a new project. saveClicked copies it, so any ProjectInfo fields the form does not
    // show keep their stored values.
    private var project: ProjectInfo? = null
    // Set by the first setProject or initEditor call, so a later update of the stored list cannot
    // overwrite what the user typed.
    private var initialized = false

    init {
        quality.setItems(listOf(ProjectInfo.Quality.Low, ProjectInfo.Quality.Medium, ProjectInfo.Quality.High))
        // The items are the codes themselves, listed in code order, so each item's position equals
        // its code.
        target.setItems(listOf(TARGET_YOUTUBE, TARGET_FACEBOOK, TARGET_CUSTOM, TARGET_DISABLED, TARGET_AH_CDN, TARGET_WOWZA_CLOUD))
        remoteLatency.setItems(RemoteLatency.values().map { it.value })

        addSubscription(target.observe { type -> onTargetSelected(type) })
        addSubscription(quality.observe { updateFreeSpace() })
        addSubscription(localRecord.observe { checked -> onLocalRecordChanged(checked) })
        // Snapshots the whole form before leaving, so setProject can restore it when the editor
        // returns from the Facebook target screen.
        addSubscription(openFacebookPrivacySelector.observe {
            editState.value = captureState()
            interactor.navigator().navigate(NavigationTarget.SelectFacebookTarget(dataSet))
        })
        addSubscription(save.observe { saveClicked() })
        addSubscription(cancel.observe {
            // Dropping the snapshot means the next time the editor opens, it fills the form from
            // the project again.
            editState.value = null
            keyboard.value = false
            onFinish()
        })
    }

    /**
     * The project to edit, null for a new one (or one no longer stored); only the first call fills
     * the form, so later updates of the stored list do not overwrite what the user typed.
     */
    fun setProject(project: ProjectInfo?) {
        if (initialized) return
        this.project = project
        val state = editState.value
        // A kept snapshot is used only if it belongs to this same project id. For a new project
        // both ids are null, so an unsaved new-project form is restored.
        if (state != null && state.projectId == dataSet.projectId) {
            initialized = true
            // A new project still runs the initializer, which assigns projectId, before the kept
            // form is applied.
            if (dataSet.projectId == null) EditProjectInitializer(this).run()
            applyState(state)
        } else {
            initEditor(project)
        }
    }

    /** Fills the form from the project, or with the defaults of a new project when it is null. */
    fun initEditor(project: ProjectInfo?) {
        // Set first, so any setProject call after this one returns at once.
        initialized = true
        this.project = project
        if (project == null) EditProjectInitializer(this).run() else projectId = project.id
        val state = ProjectEditState().apply {
            projectId = dataSet.projectId
            if (project != null) {
                name = project.name
                orientation = project.orientation
                quality = project.quality
                // Any non-null localRecord on the project counts as checked.
                localRecord = project.localRecord != null
                remoteRecord = project.remoteRecord
                remoteLatency = project.externalLatency
                when (val t = project.target) {
                    is StreamingTarget.YouTube -> {
                        targetType = TARGET_YOUTUBE
                        youtubeKey = t.streamKey
                    }
                    is StreamingTarget.Facebook -> {
                        targetType = TARGET_FACEBOOK
                        facebookTarget = facebookEntry(t)
                        facebookPrivacy = t.postPrivacy ?: StreamingTarget.Facebook.PostPrivacy.Self
                        facebookTitle = t.postTitle
                        facebookMessage = t.postContent
                    }
                    is StreamingTarget.AuthTarget -> {
                        // This inner when covers the three AuthTarget subtypes; each one maps to
                        // its own code.
                        targetType = when (t) {
                            is StreamingTarget.Custom -> TARGET_CUSTOM
                            is StreamingTarget.AhCdn -> TARGET_AH_CDN
                            is StreamingTarget.WowzaCloud -> TARGET_WOWZA_CLOUD
                        }
                        rtmpUrl = t.rtmpUrl
                        streamKey = t.streamKey
                        username = t.username
                        password = t.password
                    }
                    is StreamingTarget.Disabled -> targetType = TARGET_DISABLED
                }
            }
        }
        // Storing the snapshot here lets captureState carry the project's Facebook target into
        // later snapshots.
        editState.value = state
        applyState(state)
    }

    /** Shows the free recording time on this device for the chosen quality and orientation. */
    fun updateFreeSpace() {
        val checked = localRecord.value
        localRecordEstimation.setVisible(checked)
        // While local recording is off, the estimate is hidden and storage is never queried.
        if (!checked) return
        // Built only to read videoWidth and videoHeight for the orientation and quality currently
        // chosen.
        val probe = ProjectInfo(
            id = "", name = "", orientation = orientation.value, quality = quality.value,
            target = StreamingTarget.Disabled(null), localRecord = StreamingTarget.LocalRecord,
            remoteRecord = false, externalLatency = 0, createdAt = 0
        )
        val storage = interactor.appFramework.storageSpace
        localRecordEstimationTitle.value = interactor.navigator().getString(R.string.local_record_estimation) + ": " +
                storage.remainingTime(storage.availableSpace(), probe.videoWidth, probe.videoHeight)
    }

    private fun applyState(state: ProjectEditState) {
        // While this is true, onTargetSelected skips the licence check. A stored project with an
        // own-server target therefore still loads when the feature is gone, even if the spinner
        // reports the write below.
        applying = true
        name.value = state.name
        orientation.value = state.orientation
        quality.value = state.quality
        youtubeStreamKey.value = state.youtubeKey
        facebookTarget.value = state.facebookTarget?.name ?: ""
        facebookPrivacy.value = state.facebookPrivacy
        facebookPostTitle.value = state.facebookTitle
        facebookPostMessage.value = state.facebookMessage
        // Only TARGET_CUSTOM has its own URL and key fields. Every other code, YouTube included,
        // writes rtmpUrl and streamKey into the login-target fields, the same way captureState
        // reads them.
        val authFields = if (state.targetType == TARGET_CUSTOM) listOf(customUrl, customKey)
        else listOf(wowzaCloudUrl, wowzaCloudKey)
        authFields[0].value = state.rtmpUrl
        authFields[1].value = state.streamKey
        wowzaCloudUsername.value = state.username
        wowzaCloudPassword.value = state.password
        localRecord.value = state.localRecord
        remoteRecord.value = state.remoteRecord
        remoteLatency.value = state.remoteLatency
        // Set before the spinner write, so a refused choice made later reverts to this target.
        selectedTarget = state.targetType
        target.value = state.targetType
        // Called directly, so the right panel shows whether or not the spinner reports the value
        // it was given.
        showTargetSettings(state.targetType)
        applying = false
        // Runs once, after applying is cleared and every field holds its final value.
        updateFreeSpace()
    }

    private fun captureState() = ProjectEditState().apply {
        projectId = dataSet.projectId
        name = this@EditProjectPresenter.name.value
        orientation = this@EditProjectPresenter.orientation.value
        quality = this@EditProjectPresenter.quality.value
        targetType = target.value
        youtubeKey = youtubeStreamKey.value
        facebookTarget = editState.value?.facebookTarget
        facebookPrivacy = this@EditProjectPresenter.facebookPrivacy.value ?: StreamingTarget.Facebook.PostPrivacy.Self
        facebookTitle = facebookPostTitle.value
        facebookMessage = facebookPostMessage.value
        // For TARGET_CUSTOM, username and password stay null, so a custom target never keeps
        // credentials.
        if (targetType == TARGET_CUSTOM) {
            rtmpUrl = customUrl.value
            streamKey = customKey.value
        } else {
            rtmpUrl = wowzaCloudUrl.value
            streamKey = wowzaCloudKey.value
            username = wowzaCloudUsername.value
            password = wowzaCloudPassword.value
        }
        localRecord = this@EditProjectPresenter.localRecord.value
        remoteRecord = this@EditProjectPresenter.remoteRecord.value
        remoteLatency = this@EditProjectPresenter.remoteLatency.value
    }

    // Last target accepted through the licence check; onTargetSelected puts the spinner back to it
    // when a choice is refused.
    private var selectedTarget = TARGET_YOUTUBE
    private var applying = false

    private fun onTargetSelected(type: Int) {
        // Example: YouTube (0) is selected, the user picks code 2 and the feature is not
        // available. The spinner goes back to 0, onRoadmap runs, and selectedTarget stays 0.
        if (!applying && type in CUSTOM_RTMP_TARGETS && !interactor.appFramework.storeManager.canUseCustomRtmpTarget) {
            // Licence gate: the custom RTMP feature (or a subscription) is needed for own servers.
            target.value = selectedTarget
            onRoadmap()
            return
        }
        selectedTarget = type
        showTargetSettings(type)
    }

    private fun showTargetSettings(type: Int) {
        youtubeSettings.setVisible(type == TARGET_YOUTUBE)
        facebookSettings.setVisible(type == TARGET_FACEBOOK)
        customSettings.setVisible(type == TARGET_CUSTOM)
        // The two login targets share one panel, because they use the same four fields.
        wowzaCloudSettings.setVisible(type == TARGET_AH_CDN || type == TARGET_WOWZA_CLOUD)
    }

    private fun onLocalRecordChanged(checked: Boolean) {
        // Before Android 10 the recording is written to shared storage, which needs the permission.
        if (checked && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            writeStoragePermission.request { granted ->
                if (!granted) localRecord.value = false
                updateFreeSpace()
            }
        } else {
            updateFreeSpace()
        }
    }

    private fun saveClicked() {
        // Every check runs before the first return, so one dialog lists all missing fields at
        // once.
        val state = captureState()
        val errors = StringBuilder()
        if (state.name.isNullOrBlank()) appendError(errors, R.string.create_project_error_name_missing)
        val streamingTarget: StreamingTarget.RemoteTarget = when (state.targetType) {
            TARGET_YOUTUBE -> {
                if (state.youtubeKey.isNullOrBlank()) appendError(errors, R.string.create_project_error_youtube_key_missing)
                // A target is built even when the key is blank; only the errors text decides
                // whether the project is saved.
                StreamingTarget.YouTube(state.youtubeKey ?: "")
            }
            TARGET_FACEBOOK -> {
                val entry = state.facebookTarget
                // With no entry, postTarget falls to Wall and targetToken is null, but the error
                // stops the save.
                if (entry == null) appendError(errors, R.string.create_project_error_facebook_target_missing)
                StreamingTarget.Facebook(
                    postTarget = when (entry) {
                        is FacebookService.GroupEntry -> StreamingTarget.Facebook.PostTarget.Group
                        is FacebookService.PageEntry -> StreamingTarget.Facebook.PostTarget.Page
                        else -> StreamingTarget.Facebook.PostTarget.Wall
                    },
                    postTitle = state.facebookTitle,
                    postContent = state.facebookMessage,
                    postPrivacy = state.facebookPrivacy,
                    targetToken = entry?.id,
                    pageAccessToken = (entry as? FacebookService.PageEntry)?.pageAccessToken
                )
            }
            // Record-only projects need no target fields and add no errors.
            TARGET_DISABLED -> StreamingTarget.Disabled(null)
            else -> {
                val url = state.rtmpUrl
                if (url.isNullOrBlank()) appendError(errors, R.string.create_project_error_rtmp_url_missing)
                // A blank key, user or password becomes null instead of an empty string.
                val key = state.streamKey?.takeIf { it.isNotBlank() }
                val user = state.username?.takeIf { it.isNotBlank() }
                val pass = state.password?.takeIf { it.isNotBlank() }
                when (state.targetType) {
                    // Example: code 4, a URL, an empty key and user "u" give AhCdn(url, null, "u",
                    // pass).
                    TARGET_AH_CDN -> StreamingTarget.AhCdn(url ?: "", key, user, pass)
                    TARGET_WOWZA_CLOUD -> StreamingTarget.WowzaCloud(url ?: "", key, user, pass)
                    else -> StreamingTarget.Custom(url ?: "", key, null, null)
                }
            }
        }
        // Example: a blank name and a blank YouTube key give a two-line message; nothing is saved
        // and editState is kept.
        if (errors.isNotEmpty()) {
            errorDialog.launch(errors.toString())
            return
        }
        // Editing copies the stored project, so its id and createdAt are kept. A new project takes
        // projectId, or a time-based id if projectId is still null. In both branches the name is
        // non-blank here, because a blank name would already have returned.
        val saved = (project?.copy(
            name = state.name!!.trim(),
            orientation = state.orientation,
            quality = state.quality,
            target = streamingTarget,
            localRecord = if (state.localRecord) StreamingTarget.LocalRecord else null,
            remoteRecord = state.remoteRecord,
            externalLatency = state.remoteLatency
        ) ?: ProjectInfo(
            id = projectId ?: "project-" + System.currentTimeMillis(),
            name = state.name!!.trim(),
            orientation = state.orientation,
            quality = state.quality,
            target = streamingTarget,
            localRecord = if (state.localRecord) StreamingTarget.LocalRecord else null,
            remoteRecord = state.remoteRecord,
            externalLatency = state.remoteLatency,
            createdAt = System.currentTimeMillis()
        ))
        val analytics = interactor.appFramework.analytics
        // The event type depends on whether an existing project was loaded, not on projectId.
        if (project == null) analytics.trackProjectCreate(saved) else analytics.trackProjectEdit(saved)
        // The project goes to onUpdate before the snapshot is cleared and the editor is closed.
        // Only then can it be opened when openAfter is set.
        onUpdate(saved)
        editState.value = null
        keyboard.value = false
        onFinish()
        if (dataSet.openAfter) interactor.navigator().navigate(NavigationTarget.Master.Main(saved.orientation, saved.id))
    }

    private fun appendError(errors: StringBuilder, message: Int) {
        // Each message goes on its own line after the same fixed prefix.
        errors.append("\u00a0\u2022\u00a0").append(interactor.navigator().getString(message)).append('\n')
    }

    private fun facebookEntry(target: StreamingTarget.Facebook): FacebookService.NamedItem? {
        // A Facebook target with no token gives no entry, so saving it again fails with the
        // missing-target error.
        val id = target.targetToken ?: return null
        return when (target.postTarget) {
            // Only the id is stored in the project, so it is also used as the entry's name.
            StreamingTarget.Facebook.PostTarget.Group -> FacebookService.GroupEntry(id, id)
            StreamingTarget.Facebook.PostTarget.Page -> FacebookService.PageEntry(id, id, true, target.pageAccessToken ?: "")
            else -> FacebookService.PersonalWall(id, interactor.navigator().getString(R.string.create_project_facebook_target_wall))
        }
    }

    companion object {
        const val TARGET_YOUTUBE = 0
        const val TARGET_FACEBOOK = 1
        const val TARGET_CUSTOM = 2
        const val TARGET_DISABLED = 3
        const val TARGET_AH_CDN = 4
        const val TARGET_WOWZA_CLOUD = 5

        /**
         * The codes that onTargetSelected checks against the custom RTMP licence.
         */
        private val CUSTOM_RTMP_TARGETS = setOf(TARGET_CUSTOM, TARGET_AH_CDN, TARGET_WOWZA_CLOUD)
    }
}

/** The host's edit state, under the name the Facebook target screen reads it by. */
val EditProjectFragment.EditStateOwner.editState: MutableValue<EditProjectPresenter.ProjectEditState?>
    get() = getEditState()
