/*
 * Builds the master panel toolbar from a horizontal slider and optional edit and finish buttons,
 * then hands them to a single presenter. The slider chooses among the sources, layers and
 * audio-mix panels. The fragment only looks up views and wraps them. Navigation and edit mode are
 * handled by the presenter. The target stored by newInstance is set on the slider before the
 * presenter subscribes to it.
 */
package app.screen.master.panel

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

import app.components.system.BaseFragment
import app.screen.NavigationTarget
import app.screen.master.MasterActivity

import com.recngo.release.R

import framework.viewmodel.adapter.control.ButtonAdapter
import framework.viewmodel.adapter.selector.HorizontalSelectorSlider

class MasterPanelToolbarFragment : BaseFragment<NavigationTarget>(R.layout.master_panel_toolbar_fragment) {

    companion object {
        fun newInstance(initialTarget: NavigationTarget): Fragment {
            return MasterPanelToolbarFragment().also { it.setInitialValue(initialTarget) }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val selectorLayout = view.findViewById<View>(R.id.panel_selector)!!
        val interactor = getInteractor()
        // Only tabs whose views exist in the layout are included, kept in this order. A missing
        // view drops its pair.
        val navigationTarget = listOfNotNull<Pair<NavigationTarget, View>>(
            selectorLayout.findViewById<View>(R.id.sources)?.let { Pair(NavigationTarget.Master.SourceList, it) },
            selectorLayout.findViewById<View>(R.id.layers)?.let { Pair(NavigationTarget.Master.Layers, it) },
            selectorLayout.findViewById<View>(R.id.audiomix)?.let { Pair(NavigationTarget.Master.AudioMix, it) }
        )
        val panelSelector = HorizontalSelectorSlider(
            selectorLayout, navigationTarget, selectorLayout.findViewById(R.id.selector)!!
        )
        panelSelector.setValue(getInitialValue())
        val editButton = view.findViewById<View>(R.id.edit)?.let { ButtonAdapter(it) }
        val finishButton = view.findViewById<View>(R.id.finish_editing)?.let { ButtonAdapter(it) }

        // The edit flag comes from the hosting MasterActivity. With any other host the presenter
        // receives null, and edit mode does nothing.
        presenters.add(MasterPanelToolbarPresenter(
            interactor, panelSelector, editButton, finishButton,
            (view.context as? MasterActivity)?.bottomBarVisible))
    }
}
