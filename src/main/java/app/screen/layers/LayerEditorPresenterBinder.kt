/*
 * Rebuilds the layer editor each time a project value is observed. It sizes the preview renderer,
 * finds the layer being edited and registers a new LayerEditorPresenter wired to the screen's
 * views. When no layer is selected, it creates a new layer, puts the fragment into add mode and
 * gives the save callback a project copy that already holds that layer. Each call adds another
 * presenter to fragment.presenters.
 */
package app.screen.layers

import android.view.View

import androidx.lifecycle.Observer

import app.render.LayerRenderer

import com.recngo.release.R

import domain.model.LayerInfo
import domain.model.ProjectInfo
import domain.model.Transition

import framework.viewmodel.adapter.control.ButtonAdapter
import framework.viewmodel.adapter.text.TextViewAdapter

import ids.LayerIdGenerator

import lists.Lists

import preview.PreviewSurfaceController

import ui.VisibleControl

class LayerEditorPresenterBinder(
        val fragment: LayerEditorFragment,
        val view: View,
        val addItem: VisibleControl,
        val host: LayerEditorFragment.LayerEditorHost
) : Observer<ProjectInfo> {
    override fun onChanged(t: ProjectInfo) {
        val project = t
        val layerId = fragment.selectedLayerId()
        fragment.renderer?.setOutputSize(project.videoWidth, project.videoHeight)
        // Both branches of the if below assign it, so it is set before the renderer and presenter
        // read it.
        lateinit var layerInfo: LayerInfo
        val projectInfo = if (layerId != null) {
            // first throws NoSuchElementException when the project has no layer with the selected
            // id.
            layerInfo = project.layers.first { it.id == fragment.selectedLayerId() }
            project
        } else {
            // no layer selected: start a new one and append it to the project
            fragment.addMode = true
            // The id comes from LayerIdGenerator, given the existing layers, and the title from
            // string resources. Both transitions are fades with a value of 1500.
            layerInfo = LayerInfo(
                    LayerIdGenerator.generate(project.layers),
                    fragment.fragmentInteractor().strings.get(R.string.layer_editor_new_title),
                    isLocked = false,
                    enter = Transition.Enter(Transition.TransitionType.FadeIn, 1500),
                    exit = Transition.Exit(Transition.TransitionType.FadeOut, 1500)
            )
            // The new layer goes last. Only this copy holds it; the presenter below still gets the
            // unmodified project.
            project.copy(layers = project.layers + layerInfo)
        }
        val layerRenderer = LayerRenderer(fragment.requireContext(), project.videoWidth, project.videoHeight, layerInfo)
        // The preview draws only the edited layer, not the project's other layers.
        fragment.renderer?.setLayers(Lists.of(layerRenderer))
        // The non-null assertions on findViewById throw if the layout lacks those ids. Save and
        // close are optional: when their views are missing, the presenter gets null for them.
        fragment.presenters.add(LayerEditorPresenter(
                context = view.context,
                interactor = fragment.fragmentInteractor(),
                project = project,
                info = layerInfo,
                layerState = PreviewSurfaceController(
                        view.findViewById(R.id.preview)!!,
                        layerRenderer,
                        fragment.renderer!!
                ),
                name = TextViewAdapter(view.findViewById(R.id.title)),
                editName = ButtonAdapter(view.findViewById(R.id.title)!!),
                editNameDialog = fragment.editNameDialog,

                inTransition = fragment.transitionSpinner(view.findViewById(R.id.in_transition)!!),
                outTransition = fragment.transitionSpinner(view.findViewById(R.id.out_transition)!!),
                displayedItems = fragment.layerItems,
                selectedItem = fragment.selectedItem,
                moveItem = fragment.resizeEvent,
                addImageItem = ButtonAdapter(view.findViewById<View>(R.id.add_image_item)!!, clickAction = hideAddItem(addItem)),
                addTextItem = ButtonAdapter(view.findViewById<View>(R.id.add_text_item)!!, clickAction = hideAddItem(addItem)),
                addRectItem = ButtonAdapter(view.findViewById<View>(R.id.add_rect_item)!!, clickAction = hideAddItem(addItem)),
                pickImage = fragment.photoSelector,
                edit = ButtonAdapter(view.findViewById(R.id.edit)!!),
                finishEditing = ButtonAdapter(view.findViewById(R.id.finish_editing)!!),
                editState = fragment.editEnabled,
                delete = fragment.itemTapped,
                save = view.findViewById<View?>(R.id.save)?.let(::ButtonAdapter),
                close = view.findViewById<View?>(R.id.close)?.let(::ButtonAdapter),
                onSave = mapTransition(host, projectInfo, fragment)
        ))
    }
}
