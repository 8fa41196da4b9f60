/*
 * Each project update that still contains this fragment's source rebuilds the camera settings
 * controls under the fragment's root view. The source is created from the matching entry, then
 * each control's caption and toggle labels are set and the control is wrapped in an adapter. All
 * adapters, together with the callback objects, are handed to one CameraSettingsPresenter
 * constructor. The observer keeps the presenter it built last, so the next update can take it out
 * of fragment.presenters and destroy it first.
 */
package app.screen.master.sourcesettings

import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.ToggleButton
import androidx.lifecycle.Observer
import com.google.android.material.slider.Slider
import com.recngo.release.R
import domain.model.ProjectInfo
import framework.viewmodel.adapter.control.SliderAdapter
import framework.viewmodel.adapter.control.SpinnerAdapter
import framework.viewmodel.adapter.selector.CompoundButtonAdapter
import framework.viewmodel.adapter.text.TextViewAdapter
import kotlin.jvm.internal.Ref

/**
 * Builds a fresh CameraSettingsPresenter on every project change in place of the last one in the
 * fragment's presenters. isFreeSpaceVisible is shared by reference, so the free-space listeners see one
 * common flag.
 */
class CameraSettingsObserver(private val fragment: CameraSettingsFragment, private val view: View, private val isFreeSpaceVisible: Ref.BooleanRef) : Observer<ProjectInfo?> {
    /**
     * Null until a project containing this source arrives; it is left unchanged when an update is
     * skipped.
     */
    private var presenter: CameraSettingsPresenter? = null

    override fun onChanged(project: ProjectInfo?) {
        // A null project builds nothing. If this source is no longer in the project, nothing is
        // built.
        if (project == null) return
        // The match is made by id, so an edited entry for the same source is still found; if ids
        // repeat, find returns the first one.
        val sourceInfo = project.sources.find { it.id == fragment.sourceInfo.id }
        if (sourceInfo != null) {
            val interactor = fragment.interactor
            val id = sourceInfo.id
            // The project's video width and height are passed in, so a change in output size
            // reaches the presenter through the newly created source.
            val source = fragment.source.createSource(sourceInfo, project.videoWidth, project.videoHeight)
            // Every !! lookup requires the id to exist in the layout; a missing view throws here,
            // before the old presenter is touched, so that presenter stays registered.
            val cameraView = view.findViewById<View>(R.id.camera)!!
            cameraView.findViewById<TextView>(R.id.caption)!!.setText(R.string.source_settings_camera)
            // The inflater comes from the camera view's context and is shared by two of the
            // selector lambdas.
            val inflater = LayoutInflater.from(cameraView.context)
            val cameraSelectView = cameraView.findViewById<Spinner>(R.id.spinner)!!
            val cameraAdapter = SpinnerAdapter(
                    cameraSelectView,
                    CameraSelectorLambda1(inflater),
                    CameraSelectorLambda2,
                    CameraSelectorLambda3(inflater),
                    CameraSelectorLambda4,
                    "",
                    CameraSelectorLambda5)
            val flashlightView = view.findViewById<View>(R.id.flashlight)!!
            flashlightView.findViewById<TextView>(R.id.caption)!!.setText(R.string.source_settings_flashlight)
            val flashlightToggleView = flashlightView.findViewById<CompoundButton>(R.id.toggle)!!
            val flashlightAdapter = CompoundButtonAdapter(flashlightToggleView)
            val autofocusView = view.findViewById<View>(R.id.autofocus)!!
            autofocusView.findViewById<TextView>(R.id.caption)!!.setText(R.string.source_settings_autofocus)
            val autofocusToggleView = autofocusView.findViewById<CompoundButton>(R.id.toggle)!!
            val autofocusAdapter = CompoundButtonAdapter(autofocusToggleView)
            val whiteBalanceToggleWrapper = view.findViewById<View>(R.id.white_balance)!!
            val whiteBalanceToggle = whiteBalanceToggleWrapper.findViewById<ToggleButton>(R.id.toggle)!!
            // The checked state shows the auto label and the unchecked state shows the manual
            // label.
            whiteBalanceToggle.textOn = whiteBalanceToggleWrapper.resources.getString(R.string.source_settings_whitebalance_auto)
            whiteBalanceToggle.textOff = whiteBalanceToggleWrapper.resources.getString(R.string.source_settings_whitebalance_manual)
            val whiteBalanceAdapter = CompoundButtonAdapter(whiteBalanceToggle)
            val whiteBalanceSliderFactory = ViewCreatedLambda1(fragment, view)
            val whiteBalanceSlider = view.findViewById<View>(R.id.white_balance)!!
            // The slider value text is looked up inside the same white_balance container as the
            // toggle above.
            val whiteBalanceSliderValue = whiteBalanceSlider.findViewById<TextView>(R.id.slider_value)!!
            val whiteBalanceSliderValueAdapter = TextViewAdapter(whiteBalanceSliderValue)
            val zoomToggleView = view.findViewById<View>(R.id.zoom)!!
            val zoomToggleButton = zoomToggleView.findViewById<CompoundButton>(R.id.toggle)!!
            val zoomToggleButtonAdapter = CompoundButtonAdapter(zoomToggleButton)
            val zoomCaptionView = view.findViewById<View>(R.id.zoom)!!
            zoomCaptionView.findViewById<TextView>(R.id.caption)!!.setText(R.string.source_settings_zoom)
            val zoomSliderValue = zoomCaptionView.findViewById<Slider>(R.id.slider)!!
            val zoomSliderThumb = zoomCaptionView.findViewById<View>(R.id.slider_thumb)!!
            val zoomSliderAdapter = SliderAdapter(zoomSliderValue, ZoomLambda, zoomSliderThumb, true)
            val zoomValue = view.findViewById<View>(R.id.zoom)!!
            val zoomSliderValueTextView = zoomValue.findViewById<TextView>(R.id.slider_value)!!
            val zoomTextAdapter = TextViewAdapter(zoomSliderValueTextView)
            val freeSpaceView = view.findViewById<View>(R.id.space)!!
            val textView = freeSpaceView.findViewById<TextView>(R.id.value)!!
            val textViewAdapter = TextViewAdapter(textView)
            // The two lambdas given isFreeSpaceVisible hold the same Ref object that this observer
            // received, so they work on one flag across every presenter built here.
            val onNotRemote = ViewCreatedLambda2(isFreeSpaceVisible, view)
            val onInactive = ViewCreatedLambda3(fragment)
            val onSetupResult = ViewCreatedLambda4(view, isFreeSpaceVisible)
            // On the first update this is skipped. Otherwise the old presenter is removed from the
            // list and destroyed, so the list never holds both the old and the new presenter.
            presenter?.let { fragment.presenters.remove(it); it.destroy() }
            // This local shadows the field; the field is updated only after the presenter is
            // registered.
            val presenter = CameraSettingsPresenter(interactor, id, source, cameraAdapter, flashlightAdapter, autofocusAdapter, whiteBalanceAdapter,
                    whiteBalanceSliderFactory, whiteBalanceSliderValueAdapter, zoomToggleButtonAdapter, zoomSliderAdapter, zoomTextAdapter, textViewAdapter, onNotRemote, onInactive, onSetupResult)
            fragment.presenters.add(presenter)
            this.presenter = presenter
        }
    }
}
