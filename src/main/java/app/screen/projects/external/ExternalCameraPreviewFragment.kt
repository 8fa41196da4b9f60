/*
 * Shows the live preview of an external stream and the status overlays around it. onAttach reads
 * the parameters, builds camera and audio permission adapters and takes over the back button.
 * onViewCreated finds and hides the badge views, creates one renderer and hands everything to an
 * ExternalCameraPreviewPresenter. The presenter drives the badges, the preview, the local-record
 * alert and the bitrate overlay through the adapters and lambdas given here. Back presses open the
 * activity's exit dialog instead of leaving directly.
 */
package app.screen.projects.external

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.view.TextureView
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import app.components.system.BaseFragment
import com.recngo.release.R
import domain.source.ExternalStreamParameters
import domain.streaming.VideoBitrateQuality
import domain.streaming.render.DefaultRenderer
import framework.viewmodel.adapter.activity.PermissionAdapter
import framework.viewmodel.adapter.view.ViewVisibilityAdapter
import preview.TexturePreviewAdapter

class ExternalCameraPreviewFragment: BaseFragment<ExternalStreamParameters>(R.layout.external_camera_preview_fragment) {

    /**
     * Enabled from the start, so every back press opens the exit confirmation while the fragment
     * is attached; onDetach removes it.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            ExternalCameraActivity.showExitDialog(this@ExternalCameraPreviewFragment)
        }
    }

    private lateinit var params: ExternalStreamParameters
    private lateinit var cameraPermission: PermissionAdapter
    private lateinit var audioPermission: PermissionAdapter
    private lateinit var liveBadge: View
    private lateinit var recordBadge: View
    private lateinit var liveRecordBadge: View
    private lateinit var standbyBadge: View
    /**
     * These are not forced with !!, so the bitrate lambda uses ?. and does nothing when the layout
     * lacks these views.
     */
    private var bitrateWrapper: View? = null
    private var bitrateText: TextView? = null

    private lateinit var renderer: DefaultRenderer

    /**
     * params must be set here, before onViewCreated passes them to the presenter. The back
     * callback is only registered when the host is a ComponentActivity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        params = requireParams()
        cameraPermission = PermissionAdapter(context, this, Manifest.permission.CAMERA, null)
        audioPermission = PermissionAdapter(context, this, Manifest.permission.RECORD_AUDIO, null)

        (context as? ComponentActivity)?.onBackPressedDispatcher?.addCallback(backCallback)
    }

    /**
     * Removing the callback stops a detached fragment from intercepting back. The callback is
     * added again on the next attach.
     */
    override fun onDetach() {
        super.onDetach()
        backCallback.remove()
    }

    override fun onViewCreated(view: View, nullableArgs: Bundle?) {
        // Each badge starts hidden until the presenter shows it. !! throws at once if the layout
        // lacks the view.
        liveBadge = view.findViewById<View>(R.id.live_badge)!!.also { it.visibility = View.GONE }
        recordBadge = view.findViewById<View>(R.id.record_badge)!!.also { it.visibility = View.GONE }
        liveRecordBadge = view.findViewById<View>(R.id.live_record_badge)!!.also { it.visibility = View.GONE }
        standbyBadge = view.findViewById<View>(R.id.standby_badge)!!.also { it.visibility = View.GONE }

        val surface = view.findViewById<TextureView>(R.id.preview)
        bitrateWrapper = view.findViewById(R.id.bitrate_wrapper)
        bitrateText = view.findViewById(R.id.bitrate_text)

        val context = requireContext()
        // The preview adapter and the presenter get the same renderer instance.
        renderer = DefaultRenderer(context, this)
        presenters.add(

            ExternalCameraPreviewPresenter(
                screenInteractor = interactor(),
                params = params,
                audioPermissionAdapter = audioPermission,
                cameraPermissionAdapter = cameraPermission,
                liveBadgeAdapter = ViewVisibilityAdapter(liveBadge, View.GONE),
                recordBadgeAdapter = ViewVisibilityAdapter(recordBadge, View.GONE),
                liveRecordBadgeAdapter = ViewVisibilityAdapter(liveRecordBadge, View.GONE),
                standbyBadgeAdapter = ViewVisibilityAdapter(standbyBadge, View.GONE),
                previewAdapter = TexturePreviewAdapter(surface, renderer),
                localRecordFinishedAlertAdapter = {
                    val context = interactor().context()
                    if (context != null) {
                        // Shown only while the interactor still has a context. The OK button just
                        // dismisses it.
                        AlertDialog.Builder(context, R.style.Dialog)
                            .setTitle(R.string.localrecord_title)
                            .setMessage(R.string.localrecord_finished)
                            .setPositiveButton("OK") { _, _ -> }
                            .show()
                    }
                },
                renderer = renderer,

                streamBitrateChangeAction = { bitrate: Int, quality: VideoBitrateQuality, isError: Boolean ->

                    if (isError) {
                        // Error state: network error text in the alert colour on the error
                        // background. The wrapper is made visible in this branch and in the normal
                        // one.
                        bitrateText?.text = getString(R.string.network_error)
                        bitrateText?.setTextColor(ResourcesCompat.getColor(resources, R.color.alert_light, null))
                        bitrateWrapper?.background = ResourcesCompat.getDrawable(resources, R.drawable.onscreen_error_bg, null)

                    } else {
                        // Colour follows quality: Low gives orange, Medium gives yellow, and any
                        // other value gives green.
                        val color = when (quality) {
                            VideoBitrateQuality.Low -> R.color.equalizer_orange_high
                            VideoBitrateQuality.Medium -> R.color.equalizer_yellow_high
                            else -> R.color.equalizer_green_high
                        }

                        // Text is the bitrate formatted by toBitrateSpeedString with "/s"
                        // appended.
                        bitrateText?.text = "${bitrate.toBitrateSpeedString()}/s"
                        bitrateText?.setTextColor(ResourcesCompat.getColor(resources, color, null))
                        bitrateWrapper?.background = ResourcesCompat.getDrawable(resources, R.drawable.master_equalizer_bg, null)
                    }

                    bitrateWrapper?.visibility = View.VISIBLE
                }
            )
        )
    }

    /**
     * ExternalCameraActivity builds this fragment through create(params), which this companion
     * supplies.
     */
    companion object : app.screen.projects.external.Companion<ExternalCameraPreviewFragment, ExternalStreamParameters>
}
