/*
 * Binds a camera source's settings (camera choice, torch, autofocus, white balance, zoom and
 * remaining time) to UI controls and pushes user changes back to the source. Setup runs once from
 * the constructor: it resolves the source, fills the camera selector and calls bindSource, which
 * reads the source's current values into the controls and attaches the observers. Each observer
 * first checks that the session connection is up; if it is not, it calls onInactive and leaves the
 * source unchanged. The cleanup functions in subscriptions are shared by bindSource, which runs
 * and clears them on each rebind, and by dispose.
 */
package app.screen.master.sourcesettings

import android.os.Handler
import android.os.Looper
import app.interactor.AppInteractor
import app.interactor.BaseInteractor
import app.reactive.MutableValue
import app.reactive.ObservableValue
import com.recngo.release.R
import ui.ItemListControl
import ui.ValueControl
import domain.model.SourceInfo
import domain.source.CameraSource
import domain.source.Source
import domain.streaming.source.remotecamera.RemoteCameraSource
import app.ui.base.BasePresenter

class CameraSettingsPresenter(
	val interactor: AppInteractor,
	val sourceId: String,
	val source: Source?,
	
	val cameraSelector: ItemListControl<String>,
	val flashLight: ValueControl<Boolean>,
	val autoFocus: ObservableValue<Boolean>,
	val whiteBalanceAuto: ValueControl<Boolean>,
	val whiteBalanceSliderFactory: (valueCount: Int) -> ValueControl<Int>,
	val whiteBalanceLabel: MutableValue<String?>,
	val zoomEnabled: ObservableValue<Boolean>,
	val zoomSlider: ValueControl<Float>,
	val zoomLabel: MutableValue<String?>,
	val remainingTimeLabel: MutableValue<String>,
	val onNotRemote: (Boolean) -> Unit,
	val onInactive: () -> Unit,
	val onSetupResult: (success: Boolean) -> Unit
): BasePresenter() {
	/**
	 * Each entry detaches one observer; bindSource runs them all and then empties the list.
	 */
	val subscriptions = mutableListOf<() -> Unit>()
	/**
	 * Handler on the main looper, so the posted refresh and reset tasks run on the main thread.
	 */
	val mainHandler = Handler(Looper.getMainLooper())
	
	init {
		initViews()
		addSubscription((interactor as BaseInteractor).framework.remoteCameras.observe(
			{ camera: SourceInfo.RemoteCamera ->
				if (camera.id == sourceId) {
					mainHandler.post(CameraSettingsRefreshTask(this))
				}
			},
			{ camera: SourceInfo.RemoteCamera ->
				if (camera.id == sourceId) {
					mainHandler.post(CameraSettingsResetTask(this))
				}
			}
		))
	}
	
	/**
	 * Runs every cleanup currently in the list.
	 */
	override fun dispose() {
		subscriptions.forEach { it() }
	}
	
	/**
	 * Reports the outcome through onSetupResult: false when there is no source or a remote camera
	 * is not in the session, true once binding succeeds.
	 */
	fun initViews() {
		if (source == null) {
			// No source
			onSetupResult(false)
		} else {
			// Check if device is local or remote
			if (source is RemoteCameraSource) {
				// Resolve to the remote device
				val remoteCamera = interactor.sessionState.remoteCameras.find(source.sourceId)
				// Returns before onNotRemote and bindSource, so no control is bound for a missing
				// remote camera.
				if (remoteCamera == null) {
					// Camera not connected. Error and return.
					onSetupResult(false)
					return
				}
				
				source.onEvent = { _, remainingTime ->
					remainingTimeLabel.setValue(remainingTime)
				}
			} else {
				onNotRemote(false)
			}
			
			// Every source that gets this far, remote ones included, must be a CameraSource;
			// otherwise this throws IllegalStateException. After the check the source is
			// smart-cast.
			check(source is CameraSource)
			val cameraSource = source
			
			cameraSelector.setItems(cameraSource.availableCameras.map({ it.displayName }))
			cameraSelector.setValue(cameraSource.camera.displayName)
			addSubscription(cameraSelector.observe { selection ->
				if (!interactor.sessionState.connection.isConnected()) {
					onInactive()
				} else {
					// Matches by display name and uses the first hit. If no camera has that name,
					// first throws NoSuchElementException.
					val cameraInfo = cameraSource.availableCameras.first { cameraInfo -> cameraInfo.displayName == selection }
					
					cameraSource.selectCamera(cameraInfo)
					
					bindSource(cameraSource)
				}
			})
			// Rebinds when the source reports new settings (an external camera's own state), so the
			// controls show them.
			addSubscription(cameraSource.registerStopCallback { bindSource(cameraSource) })
			bindSource(cameraSource)
			
			// We have a camera
			onSetupResult(true)
		}
	}
	
	fun bindSource(source: CameraSource) {
		// Cleanups run before the list is cleared, so observers from an earlier bind stop before
		// new ones are attached.
		subscriptions.forEach { it() }
		subscriptions.clear()
		
		// Video light settings
		flashLight.setEnabled(source.isLive)
		flashLight.setValue(source.isTorchEnabled)
		
		subscriptions += flashLight.observe {
			if (!interactor.sessionState.connection.isConnected()) {
				onInactive()
			} else {
				// Control only the torch
				source.isTorchEnabled = it
			}
		}
		
		autoFocus.setValue(source.isAutoFocusSupported)
		subscriptions += autoFocus.observe {
			if (!interactor.sessionState.connection.isConnected()) {
				onInactive()
			} else {
				source.isAutoFocusEnabled = it
				
			}
		}
		
		// White balance settings
		val whiteBalanceModes = source.supportedWhiteBalanceModes
		// The slider is used only with more than two modes, giving one position per mode. For
		// example, with modes [Auto, Daylight, Shade] and Shade current, the slider gets 3 values
		// and is set to 2. A current mode that is missing from the list gives index -1, so the
		// slider falls back to 0.
		if (whiteBalanceModes.size > 2) {
			val whiteBalanceSlider = whiteBalanceSliderFactory(whiteBalanceModes.size)
			whiteBalanceSlider.setValue(whiteBalanceModes.indexOf(source.whiteBalance).takeIf { it != -1 } ?: 0)
			
			// Set enabled if not auto
			whiteBalanceSlider.setEnabled(source.whiteBalance != CameraSource.WhiteBalanceMode.Auto)
			whiteBalanceAuto.setValue(source.whiteBalance == CameraSource.WhiteBalanceMode.Auto)
			whiteBalanceLabel.setValue(whiteBalanceName(source.whiteBalance))
			
			subscriptions += whiteBalanceSlider.observe {
				if (!interactor.sessionState.connection.isConnected()) {
					onInactive()
				} else {
					source.whiteBalance = whiteBalanceModes[it]
					whiteBalanceLabel.setValue(whiteBalanceName(source.whiteBalance))
				}
			}
			subscriptions += whiteBalanceAuto.observe {
				if (!interactor.sessionState.connection.isConnected()) {
					onInactive()
				} else if (it) {
					source.whiteBalance = CameraSource.WhiteBalanceMode.Auto
					whiteBalanceSlider.setEnabled(false)
					whiteBalanceLabel.setValue(whiteBalanceName(source.whiteBalance))
				} else {
					// Switching auto off reapplies the mode at the slider's current position.
					source.whiteBalance = whiteBalanceModes[whiteBalanceSlider.getValue()]
					whiteBalanceSlider.setEnabled(true)
					whiteBalanceLabel.setValue(whiteBalanceName(source.whiteBalance))
				}
			}
		} else {
			interactor.logger.warn("Camera does not support white balance control.")
			
			// No control
			whiteBalanceSliderFactory(2).setEnabled(false)
			whiteBalanceAuto.setValue(true)
			whiteBalanceAuto.setEnabled(false)
			whiteBalanceLabel.setValue(whiteBalanceName(source.whiteBalance))
		}
		
		// Zoom settings
		val (minZoom, maxZoom) = source.zoomRange
		val zoomRange = maxZoom - minZoom
		val initialZoom = source.zoom
		val canZoom = zoomRange > 0f
		
		// Maps zoom linearly onto the slider. For example, with a range of 1 to 5 and zoom 3, the
		// slider gets (3 - 1) / 4 = 0.5. The slider is enabled only when max is above min.
		zoomSlider.setValue(((initialZoom - minZoom) / zoomRange))
		zoomSlider.setEnabled(canZoom)
		
		zoomEnabled.setValue(canZoom)
		zoomLabel.setValue(formatZoom(initialZoom))
		
		subscriptions += zoomSlider.observe {
			if (!interactor.sessionState.connection.isConnected()) {
				onInactive()
			} else {
				// This is the inverse of the mapping above: a slider value of 0.25 over 1 to 5
				// gives 0.25 × 4 + 1 = 2.0, shown as "2.0x".
				val value = it * zoomRange + minZoom
				
				source.zoom = value
				zoomLabel.setValue(formatZoom(value))
			}
		}
		subscriptions += zoomEnabled.observe {
			if (!interactor.sessionState.connection.isConnected()) {
				onInactive()
			} else if (it) {
				val value = zoomSlider.getValue() * zoomRange + minZoom
				
				source.zoom = value
				zoomSlider.setEnabled(true)
				zoomLabel.setValue(formatZoom(value))
			} else {
				// Turning zoom off resets the source to 1 and clears the label, but the slider
				// keeps its position for when zoom is turned back on.
				source.zoom = 1f
				zoomSlider.setEnabled(false)
				zoomLabel.setValue(null)
			}
		}
		
		if (source is RemoteCameraSource) {
			// The label shows "--" until the source's onEvent callback, set in initViews, supplies
			// a remaining time.
			remainingTimeLabel.setValue("--")
		}
	}
	
	/**
	 * Formats the zoom value.
	 */
	fun formatZoom(zoom: Float): String {
		// Formats with one decimal and a trailing x, using the default locale, so the decimal
		// separator can be a comma.
		return "%.1fx".format(zoom)
	}
	
	/**
	 * Returns null for any mode not listed here, Auto included, which leaves the white balance
	 * label empty.
	 */
	fun whiteBalanceName(mode: CameraSource.WhiteBalanceMode): String? {
		return when (mode) {
			CameraSource.WhiteBalanceMode.Incandescent -> interactor.contextProvider.getString(R.string.source_settings_whitebalance_incandescent)
			CameraSource.WhiteBalanceMode.WarmFlourescent -> interactor.contextProvider.getString(R.string.source_settings_whitebalance_warm)
			CameraSource.WhiteBalanceMode.Fluorescent -> interactor.contextProvider.getString(R.string.source_settings_whitebalance_fluorescent)
			CameraSource.WhiteBalanceMode.Twilight -> interactor.contextProvider.getString(R.string.source_settings_whitebalance_twilight)
			CameraSource.WhiteBalanceMode.Daylight -> interactor.contextProvider.getString(R.string.source_settings_whitebalance_daylight)
			CameraSource.WhiteBalanceMode.CloudyDaylight -> interactor.contextProvider.getString(R.string.source_settings_whitebalance_cloudy)
			CameraSource.WhiteBalanceMode.Shade -> interactor.contextProvider.getString(R.string.source_settings_whitebalance_shade)
			else -> null
		}
	}
}
