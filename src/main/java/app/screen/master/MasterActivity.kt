/*
 * Hosts the master screen for one project, fixed to one orientation by the Landscape or Portrait
 * subclass that createIntent picks. onCreate reads the project id from the intent, points the view
 * model at it, builds the fragment navigator and the presenters, and feeds each presenter the
 * active project through observers. Shared DataModels values link the navigator and the
 * presenters: panel expansion, selected source, bottom bar state and the recording flag. onStart
 * attaches the preview surface and onStop clears it. The keep-alive timer starts in onStart and
 * onResume and is cancelled in onStop and onDestroy, and the link listeners registered in onResume
 * are cleared again in onPause.
 */
package app.screen.master

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import android.graphics.Rect
import android.view.TouchDelegate
import app.components.ui.TimeTextBinder as CounterBinder
import app.framework.DI
import app.interactor.create
import app.interactor.layerFactory
import app.interactor.navigation
import app.interactor.subscription
import app.navigation.NavigationObserver as LoginStateObserver
import app.screen.InfoDialogFragment
import app.screen.NavDrawerActivity
import app.screen.NavigationTarget
import app.screen.layers.LayerEditorFragment
import app.screen.master.audiomix.AudioMixFragment
import app.screen.master.control.PublishDialog
import app.screen.master.control.RecordControlPresenter
import app.screen.master.control.RecordStatusBinder
import app.screen.master.control.TransitionSpinnerAdapter
import app.screen.master.control.project
import app.screen.master.main.MainVideoPresenter
import app.screen.master.panel.MasterPanelBottombarPresenter
import app.screen.master.remote.RemoteServerPresenter
import app.screen.master.remote.project
import app.screen.master.sources.SourceManagerFragment
import app.screen.projects.projects.EditProjectFragment
import app.screen.projects.projects.EditProjectPresenter
import app.screen.projects.subscription.SubscriptionRequiredDialog
import app.screen.projects.subscription.SubscriptionsFragment
import app.screen.welcome.quickstream.QuickStreamTargetSelectorDialog
import com.recngo.release.R
import connection.ConnectionStateBinder
import domain.model.ProjectInfo
import domain.model.SourceInfo
import domain.streaming.VideoBitrateQuality
import layers.Layer
import domain.streaming.render.DefaultRenderer
import equalizer.EqualizerRenderer
import links.LinkListeners
import framework.datamodel.event.DataModels
import framework.logger.logger
import framework.viewmodel.adapter.activity.PermissionAdapter
import framework.viewmodel.adapter.control.ButtonAdapter
import framework.viewmodel.adapter.dialog.BaseDialog as ValueDialog
import framework.viewmodel.adapter.text.TextViewAdapter as TextAdapter
import framework.viewmodel.adapter.view.ViewVisibilityAdapter as VisibilityAdapter
import java.util.Timer
import java.util.TimerTask
import app.navigation.ScreenRouter
import app.reactive.MutableValue
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import rendering.Renderer
import tracking.AnalyticsTracker as Analytics
import unnamed.AccountViewModel
import utils.MasterHost
import utils.NetworkMonitor
import utils.distinctBy
import app.screen.master.NavigationObserver as NavigationEventObserver
import app.screen.master.MasterObserver as MasterStateObserver
import app.screen.master.LayerListObserver as LayersObserver
import app.screen.master.ProjectObserver as SourceSwitchObserver
import app.screen.master.MasterObserver2 as ReloadObserver
import app.screen.master.ViewClickHandler as LogoClickListener

/**
 * Abstract, so only the nested Landscape and Portrait subclasses are launched; orientation is
 * fixed per class and is passed on to every NavigationTarget.Master.Main this activity builds.
 */
abstract class MasterActivity(@JvmField val orientation: ProjectInfo.Orientation) :
	NavDrawerActivity(R.layout.main_nav),
	LayerEditorFragment.LayerEditorHost,
	SubscriptionRequiredDialog.OnSubscribeListener,
	SourceManagerFragment.Host,
	EditProjectFragment.EditStateOwner,
	MasterHost {

	/**
	 * Assigned in onCreate before any navigation; navigate, onLayerSelected and onBackPressed
	 * throw UninitializedPropertyAccessException if reached earlier.
	 */
	lateinit var masterFragmentManager: MasterFragmentNavigator
	/**
	 * The three permission adapters share one success value created in onCreate, so a grant
	 * reported by any of them sets the same flag.
	 */
	lateinit var cameraPermission: PermissionAdapter
	lateinit var audioPermission: PermissionAdapter
	lateinit var writeStoragePermission: PermissionAdapter
	/**
	 * Nullable because it is read with findViewById and only used with safe calls:
	 * onStreamStatusChanged shows it and onRecordingReset hides it.
	 */
	@JvmField
	var bitrateWrapper: View? = null
	@JvmField
	var bitrateText: TextView? = null
	/**
	 * Read from the "project" extra in onCreate; navigate compares it against incoming Main
	 * targets to decide between restarting and switching fragments.
	 */
	lateinit var projectId: String
	@JvmField
	var remoteServerPresenter: RemoteServerPresenter? = null
	/**
	 * Holds only the latest keep-alive task, so cancelling it stops periodic refreshes until
	 * startKeepAlive runs again.
	 */
	@JvmField
	var keepAliveTask: TimerTask? = null

	/**
	 * Handed out through getEditState as the edit state the EditProjectFragment reads and writes.
	 */
	@JvmField
	val projectState = DataModels.Value<EditProjectPresenter.ProjectEditState?>(null)
	/**
	 * Shared between the fragment navigator and the bottom bar presenter's layerListVisible, so
	 * both follow the same expansion state.
	 */
	@JvmField
	val panelExpanded = DataModels.Value(false)
	@JvmField
	val selectedSource = DataModels.Value<SourceInfo?>(null)
	/**
	 * Every change is copied into masterViewModel.isLoading by the observer set up in onCreate.
	 */
	@JvmField
	val bottomBarVisible = DataModels.Value(false)
	/**
	 * Shared by the control presenter and the record presenter as the live recording state.
	 */
	@JvmField
	val recordingActive = DataModels.Value(false)

	val masterViewModel: MasterViewModel by viewModel()
	@get:JvmName("studioAccountViewModel") private val accountViewModel: AccountViewModel by viewModel()
	/**
	 * onResume sets drawingEnabled, and onStart and onStop attach and detach the preview
	 * TextureView.
	 */
	@JvmField
	val renderer = DefaultRenderer(this, this)
	private val networkMonitor: NetworkMonitor by inject()
	private val analytics: Analytics by inject()

	/**
	 * Each of the three listed fragments returns to the main view of the current project; because
	 * the project id matches, navigate hands this to the fragment navigator rather than
	 * restarting. Any other fragment is ignored.
	 */
	override fun onFragmentClosed(fragment: Fragment) {
		when (fragment) {
			is AudioMixFragment -> navigate(NavigationTarget.Master.Main(orientation, projectId))
			is EditProjectFragment -> navigate(NavigationTarget.Master.Main(orientation, projectId))
			is SubscriptionsFragment -> navigate(NavigationTarget.Master.Main(orientation, projectId))
		}
	}
	/**
	 * Opening project settings is done here as a side effect: the project_settings item logs,
	 * navigates and reports true, and every other item reports false.
	 */
	override fun isMenuItemEnabled(itemId: Int): Boolean {
		if (itemId == R.id.project_settings) {
			analytics.logProjectSettingsOpened()
			appInteractor.navigation.navigate(NavigationTarget.EditProject(projectId, false))

			return true
		} else {
			return false
		}
	}
	/**
	 * Cancels any previous task first, so calling it from both onStart and onResume leaves only
	 * one task refreshing. Each call creates a new java.util.Timer, and refresh runs on that
	 * timer's background thread, not on the main thread.
	 */
	fun startKeepAlive() {
		keepAliveTask?.cancel()
		val task = object : TimerTask() {
			override fun run() {
				remoteServerPresenter?.refresh()
			}
		}
		val timer = Timer()
		// First run after 30 seconds, then every 30 seconds at a fixed rate.
		timer.scheduleAtFixedRate(task, 30_000L, 30_000L)
		keepAliveTask = task
	}
	/**
	 * Returns true for every target handled here; unknown targets fall through to the base class,
	 * whose result is returned as is.
	 */
	override fun navigate(target: NavigationTarget): Boolean {
		val logger by logger()

		logger.debug("Navigating to $target")

		when (target) {
			is NavigationTarget.QuickDemoWelcome -> {
				val fragment = InfoDialogFragment.create(InfoDialogFragment.Kind.WelcomeForQuickDemo)
				fragment.show(supportFragmentManager, null)
			}
			is NavigationTarget.GeneralWelcome -> {
				val fragment = InfoDialogFragment.create(InfoDialogFragment.Kind.Welcome)
				fragment.show(supportFragmentManager, null)
			}
			is NavigationTarget.QuickStream -> {
				val fragment = QuickStreamTargetSelectorDialog()
				fragment.show(supportFragmentManager, null)
			}
			is NavigationTarget.Master -> {
				// A Main target for another project finishes this activity and starts a new one,
				// so the new project's orientation selects the subclass. Example: showing project
				// "a" in Landscape, Main(Portrait, "b") starts Portrait with extra "b". Main for
				// the same project, or any other Master target, goes to the fragment navigator.
				if (target is NavigationTarget.Master.Main &&
					target.projectId != projectId
				) {
					// Restart activity for different project.
					finish()
					startActivity(
						createIntent(
							this@MasterActivity,
							target.orientation,
							target.projectId,
						),
					)
					return true
				} else {
					masterFragmentManager.navigate(target)
				}
			}
			is NavigationTarget.SubscriptionRequired -> SubscriptionRequiredDialog.show(this,
			                                                                            appInteractor.account.subscription
				                                                                            .isRequired(),)

			else -> return super.navigate(target)
		}
		return true
	}
	override fun onLayerSelected(id: String?) {
		// Always returns to the main view first, so a null id just closes the editor.
		masterFragmentManager.navigate(NavigationTarget.Master.Main(orientation, projectId))
		if (id == null) {
			return
		}
		// Returns quietly if there is no active project; first throws NoSuchElementException if no
		// layer in the project has this id.
		val project = masterViewModel.activeProjectObservable.value ?: return
		// The factory builds the layer for the project's video size, and the result is cast to
		// Layer and refreshed with the stored layer data.
		val layerFactory = DI.framework.layerFactory
		val layer = project.layers.first { it.id == id }
		(layerFactory.create(layer, project.videoWidth, project.videoHeight) as Layer).update(layer)
	}
	/**
	 * The navigator handles back first, for example by closing an open panel. Only when it
	 * declines does the app go to the project list, and super is never called.
	 */
	override fun onBackPressed() {
		if (!masterFragmentManager.handleBack()) {
			appInteractor.navigation.navigate(NavigationTarget.Projects)
		}
	}
	public override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// requireNotNull throws IllegalArgumentException if the activity is started without
		// extras.
		val bundle = requireNotNull(intent.extras)
		masterViewModel.navigationEvents.observe(this, NavigationEventObserver(this, 0))
		// Fires only when the width and height pair changes: an edit that keeps 1920x1080 does not
		// notify, but a switch to 1080x1920 does.
		masterViewModel.activeProjectObservable.map { Pair(it.videoWidth, it.videoHeight) }
			.distinctUntilChanged()
			.observe(this, MasterStateObserver(this, 1))
		// Fires only when the layer list differs, ignoring other project changes.
		masterViewModel.activeProjectObservable
			.distinctBy { it?.layers }
			.observe(this, LayersObserver(this, 1))

		masterViewModel.sourceSwitchActionObservable.observe(this, SourceSwitchObserver(this, 2))

		// Throws if the "project" extra is missing; createIntent always puts it.
		projectId = bundle.getString("project")!!
		masterViewModel.prepareProject(projectId)
		// Remember the last opened project.
		masterViewModel.settings.prefs.edit()
			.putString("lastActiveProjectId", projectId)
			.apply()
		masterViewModel.selectProject(projectId)
		// Fullscreen is applied only to landscape on phone layouts; tablets keep the system bars.
		if (orientation == ProjectInfo.Orientation.Landscape &&
			!resources.getBoolean(R.bool.tablet_layout)
		) {
			window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
		}

		// Create fragment navigator.
		masterFragmentManager = if (resources.getBoolean(R.bool.tablet_layout)) {
			TabletMasterFragmentManager(this, panelExpanded, selectedSource)
		} else {
			PhoneMasterFragmentManager(this, panelExpanded)
		}

		// Permission
		val mutablePermissionSuccess = DataModels.Value(false)
		cameraPermission =
				PermissionAdapter(this, this, Manifest.permission.CAMERA, mutablePermissionSuccess)
		audioPermission =
				PermissionAdapter(this, this, Manifest.permission.RECORD_AUDIO, mutablePermissionSuccess)
		writeStoragePermission =
				PermissionAdapter(this,
				                  this,
				                  Manifest.permission.WRITE_EXTERNAL_STORAGE,
				                  mutablePermissionSuccess,)

		bitrateWrapper = findViewById(R.id.bitrate_wrapper)
		bitrateText = findViewById<TextView>(R.id.bitrate_text)

		// presenters is inherited, and each presenter added to it keeps its own view adapters.
		presenters.add(
			MainVideoPresenter(
				appInteractor,
				EqualizerRenderer(findViewById<TextureView>(R.id.equalizer)!!, 0.5f),
			),
		)

		val controlPresenter = MasterControlPresenter(
			appInteractor,
			TextAdapter(findViewById<TextView>(R.id.title), 0, 14),
			findViewById<View?>(R.id.settings)?.let { ButtonAdapter(it) },
			recordingActive,
		)
		presenters.add(controlPresenter)
		// Each presenter gets the active project through its own observer, so every project change
		// reaches it.
		masterViewModel.activeProjectObservable.observe(this@MasterActivity) {
			controlPresenter.project = it
		}

		ScreenRouter.addDevModeTrigger(findViewById<View?>(R.id.title), analytics::logEventRecngoDebugMode, analytics::setRecngoEmployee)

		// The transition spinner falls back to transition_bottom when the layout has no transition
		// view, and throws if neither exists. Views marked with !! must be present in every
		// layout.
		val recordPresenter = RecordControlPresenter(
			interactor = appInteractor,
			liveState = recordingActive,
			recordingState = RecordStatusBinder(
				findViewById<View>(R.id.counter_layout)!!,
				findViewById<TextView>(R.id.counter_caption)!!,
			),
			elapsedTime = CounterBinder(
				findViewById<View>(R.id.counter_layout)!!,
				findViewById<TextView>(R.id.counter)!!,
			),
			startButton = ButtonAdapter(findViewById<View>(R.id.record_start)!!),
			stopButton = ButtonAdapter(findViewById<View>(R.id.record_stop)!!),
			transitionSpinner = TransitionSpinnerAdapter(
				findViewById<Spinner?>(R.id.transition)
					?: findViewById<Spinner>(R.id.transition_bottom)!!,
			),
			audioMixButton = findViewById<View?>(R.id.audiomix)?.let { ButtonAdapter(it, debounce = false) },
			speakerButton = ButtonAdapter(findViewById<View>(R.id.mute)!!, debounce = false),
			speakerIcon = findViewById<ImageView>(R.id.mute)!!,
			surfaceHolder = writeStoragePermission,
			facebookStateListener = { initialState: Boolean ->
				val fragment: ValueDialog<Boolean> = PublishDialog()
				fragment.withArgs(initialState)
				ValueDialog.show(fragment, supportFragmentManager)
			},
			onDelayComplete = {
				val fragmentManager = supportFragmentManager
				val dialog = fragmentManager.fragments.firstOrNull { it is PublishDialog }
				if (dialog != null) {
					// Closes the PublishDialog once the record presenter's delay completes, if one
					// is still showing.
					val transaction = fragmentManager.beginTransaction()
					transaction.remove(dialog)
					transaction.commit()
				}
			},
			onTransitionReset = {
				SubscriptionRequiredDialog.show(this@MasterActivity,
				                                appInteractor.account.subscription.isRequired(),)
			},
			onStartCancelled = {
				SubscriptionRequiredDialog.show(this@MasterActivity, true)
			},
			onStartRejected = {
				val builder = AlertDialog.Builder(this@MasterActivity, R.style.Dialog)
				builder.setMessage(R.string.storagepermission_required)
				builder.setPositiveButton("OK", NoOpDialogClickListener.INSTANCE)
				builder.show()
			},
			onStreamStopped = {
				val builder = AlertDialog.Builder(this@MasterActivity, R.style.Dialog)
				builder.setTitle(R.string.localrecord_title)
				builder.setMessage(R.string.localrecord_finished)
				builder.setPositiveButton("OK", NoOpDialogClickListener.INSTANCE)
				builder.show()
			},
			onRecordingReset = {
				bitrateWrapper?.visibility = View.GONE
			},
			onStreamStatusChanged = { bitrate: Int, quality: VideoBitrateQuality, networkError: Boolean ->
				val colorId: Int
				if (networkError) {
					// On a network error the bitrate is replaced by an error text in alert colour
					// on the error background.
					colorId = R.color.alert_light
					bitrateText?.text = getString(R.string.network_error)
					bitrateText?.setTextColor(ResourcesCompat.getColor(resources, colorId, null))
					bitrateWrapper?.background =
							ResourcesCompat.getDrawable(resources, R.drawable.onscreen_error_bg, null)
				} else {
					// Colour by quality: Low is orange, Medium is yellow, and every other value is
					// green.
					colorId =
							when (quality) {
								VideoBitrateQuality.Low -> R.color.equalizer_orange_high
								VideoBitrateQuality.Medium -> R.color.equalizer_yellow_high
								else -> R.color.equalizer_green_high
							}
					// Binary units: 1024, 1048576 (1024²) and 1.073741824E9 (1024³). Example:
					// 1,500,000 gives 1500000 / 1048576 = 1.43, shown as "1.4 MB/s"; 2048 gives "2
					// kB/s". Below 1024 the double is printed as is, so 500 shows "500.0 b/s".
					// String.format uses the default locale, so the decimal separator follows the
					// device.
					val size = bitrate.toDouble()
					bitrateText?.text = String.format(
						"%s/s",
						when {
							size >= 1.073741824E9 -> "%.1f GB".format(size / 1073741824)
							size >= 1048576.0 -> "%.1f MB".format(size / 1048576)
							size >= 1024.0 -> "%.0f kB".format(size / 1024)
							else -> "$size b"
						},
					)
					bitrateText?.setTextColor(ResourcesCompat.getColor(resources, colorId, null))
					bitrateWrapper?.background =
							ResourcesCompat
								.getDrawable(resources, R.drawable.master_equalizer_bg, null)
				}
				bitrateWrapper?.visibility = View.VISIBLE
			},
			onProjectUpdated = masterViewModel::updateProject,
			renderer = renderer,
		)
		presenters.add(recordPresenter)
		masterViewModel.activeProjectObservable.observe(this@MasterActivity) {
			recordPresenter.project = it
		}
		// Reload events go to an observer that also holds the record presenter.
		masterViewModel.reloadEvents.observe(this@MasterActivity,
		                                     ReloadObserver(this, recordPresenter, 0),)
		masterViewModel.welcomeShownEvents.observe(this@MasterActivity,
		                                           MasterStateObserver(this, 0),)

		// Kept in remoteServerPresenter as well, so the keep-alive task and onResume can call
		// refresh.
		val serverPresenter = RemoteServerPresenter(
			interactor = appInteractor,
			statusColor = ConnectionStateBinder(findViewById<ImageView>(R.id.connection_state)!!),
			showButton = ButtonAdapter(findViewById<View>(R.id.connection_state)!!),
			pinControl = ButtonAdapter(findViewById<View>(R.id.status_dropdown)!!),
			addressText = TextAdapter(findViewById<TextView>(R.id.address), 0, 14),
			refreshButton = ButtonAdapter(findViewById<View>(R.id.refresh)!!),
			settings = networkMonitor,
		)
		remoteServerPresenter = serverPresenter
		presenters.add(serverPresenter)
		masterViewModel.activeProjectObservable.observe(this@MasterActivity) {
			serverPresenter.project = it
		}
		// Login state is reduced to a boolean and deduplicated, so the server presenter is told
		// only when login flips.
		accountViewModel.uiState.map { it is AccountViewModel.UiState.LoggedIn }
			.distinctUntilChanged()
			.observe(this@MasterActivity, LoginStateObserver(serverPresenter, 1))

		val statusDropdown = findViewById<View>(R.id.status_dropdown)!!
		val connectionState = findViewById<View>(R.id.connection_state)!!
		// Posted so that it runs after layout, when the hit rectangles have real bounds. The state
		// icon's touch area is widened to also cover the dropdown arrow, so tapping either one
		// acts on connectionState.
		statusDropdown.post {
			// The dropdown arrow also opens the server status: its area joins the state icon's.
			val area = Rect()
			connectionState.getHitRect(area)
			val arrow = Rect()
			statusDropdown.getHitRect(arrow)
			area.union(arrow)
			(connectionState.parent as? View)?.touchDelegate = TouchDelegate(area, connectionState)
		}

		presenters.add(
			MasterPanelBottombarPresenter(
				editButton = findViewById<View?>(R.id.edit_bottom)?.let { ButtonAdapter(it) },
				finishButton = findViewById<View?>(R.id.finish_editing_bottom)?.let { ButtonAdapter(it) },
				toolbarView = findViewById<View?>(R.id.transition_bottom)?.let { VisibilityAdapter(it, 8) },
				layerListVisible = panelExpanded,
				editState = bottomBarVisible,
			),
		)

		// Keeps masterViewModel.isLoading equal to bottomBarVisible.
		bottomBarVisible.observe {
			masterViewModel.isLoading.value = it
		}

		// The audio player is reopened only when audio permission is granted; a denial leaves it
		// as it is.
		audioPermission.request {
			if (it) {
				audioContext.player.reopen()
			}
		}

		// Ask for notification permission on API 33+.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
			checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
			PackageManager.PERMISSION_GRANTED
		) {
			// Uses its own throwaway success value and an empty callback, so the outcome of the
			// notification request is not acted on.
			PermissionAdapter(
				this,
				this,
				Manifest.permission.POST_NOTIFICATIONS,
				DataModels.Value(false),
			)
				.request {}
		}

		val v = findViewById<View?>(R.id.logo)
		v?.setOnClickListener(LogoClickListener(this, 0))
	}
	/**
	 * Cancelling here stops the keep-alive task even if onStop was skipped. The audio player is
	 * released only when finishing, not when the activity is recreated, for example after a
	 * rotation.
	 */
	override fun onDestroy() {
		super.onDestroy()

		keepAliveTask?.cancel()
		keepAliveTask = null

		if (isFinishing) {
			audioContext.player.release()
		}
	}
	/**
	 * Passing nulls removes the link handlers registered in onResume, so link events are not
	 * handled while paused.
	 */
	override fun onPause() {
		super.onPause()

		LinkListeners.register(null, null, null)
	}
	/**
	 * Refreshes the server at once, then restarts the 30-second keep-alive.
	 */
	override fun onResume() {
		super.onResume()

		// Enable drawing to render contexts.
		renderer.drawingEnabled = true

		remoteServerPresenter?.refresh()

		// Restart keep-alive timer.
		startKeepAlive()
		analytics.logScreen("STUDIO")

		// Three handlers: host info, URL opening and subscription links. Dialogs are posted to the
		// main looper because the callbacks may arrive off the main thread.
		LinkListeners.register(
			{ hostId: String?, hostName: String? ->
			if (hostId != null && hostName != null) {
				Handler(Looper.getMainLooper()).post(ShowInfoDialog(this@MasterActivity, hostId, hostName))
			}
		},
			{ url: String, saltBase64: String?, saltedResponseHashBase64: String? ->
			val currentFragment = masterFragmentManager.activity.supportFragmentManager
				.findFragmentById(masterFragmentManager.containerId)
			// URL links are acted on only when no fragment fills the navigator's container. With
			// both salt values a confirmation dialog is shown; otherwise the URL opens directly.
			if (currentFragment == null) {
				if (saltBase64 != null && saltedResponseHashBase64 != null) {
					Handler(Looper.getMainLooper()).post(
						ShowOpenUrlDialog(this@MasterActivity, saltBase64, saltedResponseHashBase64, url),
					)
				} else {
					ScreenRouter.openUrl(this@MasterActivity, url)
				}
			}
		},
			{ hostName: String?, passwordHashBase64: String? ->
			val currentFragment = masterFragmentManager.activity.supportFragmentManager
				.findFragmentById(masterFragmentManager.containerId)
			// Same fragment check as above: with a host name and password hash a subscriptions
			// dialog is posted, otherwise the screen goes to Subscriptions.
			if (currentFragment == null) {
				if (hostName != null && passwordHashBase64 != null) {
					Handler(Looper.getMainLooper()).post(
						ShowSubscriptionsDialog(this@MasterActivity, hostName, passwordHashBase64),
					)
				} else {
					navigate(NavigationTarget.Subscriptions)
				}
			}
		},
		)
	}
	override fun onStart() {
		super.onStart()

		// Find preview and set to local renderer.
		val preview = findViewById<TextureView>(R.id.preview)
		// The preview surface is attached in onStart and detached in onStop, so the renderer draws
		// to it only while visible.
		renderer.preview = preview

		// Restart keep-alive timer.
		startKeepAlive()
	}
	override fun onStop() {
		super.onStop()

		// Clear preview surface.
		renderer.preview = null

		keepAliveTask?.cancel()
		keepAliveTask = null
	}
	override fun getRenderer(): Renderer {
		return renderer
	}
	/**
	 * Audio is the primary permission and camera the secondary, both backed by the adapters
	 * created in onCreate.
	 */
	override val primaryPermission: PermissionAdapter
		get() = audioPermission
	override val secondaryPermission: PermissionAdapter
		get() = cameraPermission
	override fun onSubscribe() {
		navigate(NavigationTarget.Subscriptions)
	}
	override fun getEditState(): MutableValue<EditProjectPresenter.ProjectEditState?> {
		return projectState
	}

	companion object {
		/**
		 * Chooses the subclass from the orientation and stores projectId under "project", the key
		 * onCreate reads.
		 */
		fun createIntent(
			context: Context,
			orientation: ProjectInfo.Orientation,
			projectId: String,
		): Intent {
			val activityClass =
					when (orientation) {
						ProjectInfo.Orientation.Landscape -> Landscape::class.java
						ProjectInfo.Orientation.Portrait -> Portrait::class.java
					}
			return Intent(context, activityClass).apply {
				putExtra("project", projectId)
			}
		}
	}
	/**
	 * The concrete activities; each fixes its orientation through the superclass constructor.
	 */
	class Landscape : MasterActivity(ProjectInfo.Orientation.Landscape)
	class Portrait : MasterActivity(ProjectInfo.Orientation.Portrait)
}
