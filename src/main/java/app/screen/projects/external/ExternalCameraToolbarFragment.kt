/*
 * Toolbar fragment built from its layout. Once its view exists, it wires the logo as a button
 * whose click starts ExternalCameraActivity from this fragment.
 */
package app.screen.projects.external

import android.os.Bundle
import android.view.View
import app.components.system.BaseFragment
import com.recngo.release.R
import framework.viewmodel.adapter.control.ButtonAdapter

class ExternalCameraToolbarFragment : BaseFragment<Any>(R.layout.external_camera_toolbar_fragment) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ButtonAdapter(
            view = view.findViewById(R.id.logo),
            onClick = { ExternalCameraActivity.start(this) }
        )
    }
}
