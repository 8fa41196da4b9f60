/*
 * Shows the layer list as Compose content inside a fragment, with view models resolved through
 * Koin.
 */
package app.screen.master.layers

import androidx.compose.ui.platform.ComposeView
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class LayerListFragment : androidx.fragment.app.Fragment() {

   /**
    * Shared with the host activity, so other fragments see the same instance.
    */
   private val masterViewModel: app.screen.master.MasterViewModel by sharedViewModel<app.screen.master.MasterViewModel>()
   /**
    * Built lazily, with the shared MasterViewModel passed in as its constructor parameter.
    */
   private val layerListViewModel: LayerListViewModel by viewModel<LayerListViewModel>(
      null,
      parameters = { parametersOf(masterViewModel) }
   )

   override fun onCreateView(
      inflater: android.view.LayoutInflater,
      container: android.view.ViewGroup?,
      savedInstanceState: android.os.Bundle?
   ): android.view.View = ComposeView(inflater.context).apply {
      setContent {
         LayerList(masterViewModel)
      }
   }

   companion object
}
