/*
 * Hosts the connect screen for an external camera. The optional PIN passed as args chooses between
 * connecting to the user's own studio (null) and connecting to the studio with that PIN. The
 * fragment wraps its loading, title, subtitle and cancel views in adapters and gives them to a
 * ConnectAsExternalPresenter, which does the connecting.
 */
package app.screen.projects.external

import android.os.Bundle
import android.view.View
import app.components.system.BaseFragment
import com.recngo.release.R
import framework.viewmodel.adapter.control.ButtonAdapter
import framework.viewmodel.adapter.text.TextViewAdapter
import framework.viewmodel.adapter.view.LoadingIndicatorAdapter
import org.koin.android.ext.android.inject
import tracking.AnalyticsTracker
import utils.UserPreferences

class ConnectAsExternalFragment : BaseFragment<String>(
    R.layout.external_camera_connect_fragment
) {
    private val settings: UserPreferences by inject()
    private var slavePin: String? = null

    val overlayManager: AnalyticsTracker by inject()

    override fun onResume() {
        super.onResume()
        // onViewCreated runs before onResume, so slavePin already holds args here. Null shows the
        // connect overlay, and a PIN shows the pin overlay.
        if (slavePin == null) overlayManager.show("slave_connect_overlay")
        else overlayManager.show("slave_pin_overlay")
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        slavePin = args
        if (slavePin == null)
            overlayManager.hide("slave_connect_overlay")
        else overlayManager.hide("slave_pin_overlay")
        // The presenter starts its first attempt in its constructor and is kept in destroyHelpers.
        // The !! on loading and cancel throws if either view is missing from the layout.
        ConnectAsExternalPresenter(
            interactor,
            LoadingIndicatorAdapter(view.findViewById(R.id.loading)!!),
            TextViewAdapter(view.findViewById(R.id.title)),
            TextViewAdapter(view.findViewById(R.id.subtitle)),
            ButtonAdapter(view.findViewById(R.id.cancel)!!),
            slavePin,
            settings
        ).also { destroyHelpers.add(it) }
    }

    companion object
}

/** The connect screen: to the user's own studio when pin is null, else to the studio with this PIN. */
fun ConnectAsExternalFragment.Companion.build(pin: String?) = ConnectAsExternalFragment().apply { args = pin }
