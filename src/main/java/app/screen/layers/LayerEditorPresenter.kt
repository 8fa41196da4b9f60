/*
 * Edits one layer on a working copy, `layerUnderEditing`, and turns UI events into new `LayerInfo`
 * values built with `copy`. `updateLayer` then refreshes `displayedItems` and publishes the result
 * through `layerState`. Some edits (name, transitions) change only the working copy and are not
 * published until a later `updateLayer` call or a save. Save passes the working copy to `onSave`,
 * close passes null, and `onDestroy` clears `layerState`.
 */
package app.screen.layers

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import app.interactor.AppInteractor
import app.reactive.ButtonHost
import app.reactive.EnablementTarget
import binding.ItemMover
import app.reactive.Launcher
import app.reactive.MutableValue
import app.reactive.Observable
import app.reactive.ObservableValue
import cache.ItemCache
import domain.model.LayerInfo
import domain.model.LayerItemInfo
import domain.model.ProjectInfo
import domain.model.Transition
import app.ui.base.BasePresenter
import ui.ItemListControl
import ui.PanelControl

class LayerEditorPresenter(
    private val context: Context,
    private val interactor: AppInteractor,
    private val project: ProjectInfo,
    info: LayerInfo,
    layerState: MutableValue<LayerInfo?>,
    name: MutableValue<String>,
    editName: ButtonHost,
    editNameDialog: Launcher<String, String?>,
    inTransition: ItemListControl<Transition.TransitionType.EnterType?>,
    outTransition: ItemListControl<Transition.TransitionType.ExitType?>,
    private val displayedItems: ItemCache<String, LayerItemInfo>,
    private val selectedItem: Observable<LayerItemInfo?>,
    private val moveItem: ItemMover<Int, Int>,
    addImageItem: ButtonHost,
    addTextItem: ButtonHost,
    addRectItem: ButtonHost,
    pickImage: Launcher<Unit?, Uri?>,
    edit: PanelControl,
    finishEditing: PanelControl,
    editState: ObservableValue<Boolean>,
    delete: EnablementTarget<String>,
    save: ButtonHost?,
    close: ButtonHost?,
    onSave: (LayerInfo?) -> Unit
) : BasePresenter() {
    private val layerState = layerState
    /**
     * Set by the first `updateLayer` call in `init`, so every subscription below can read it; any
     * read before that call would throw.
     */
    private lateinit var layerUnderEditing: LayerInfo
    private val pickImage = pickImage
    private val onSave = onSave

    init {
        // Must run before the lines below, because they all read `layerUnderEditing`.
        updateLayer(info)
        name.value = info.name

        addSubscription(editName.onClick {
            // The dialog is seeded with the current working name rather than `info.name`, so a
            // second edit starts from the last accepted value.
            editNameDialog.launch(layerUnderEditing.name)
        })

        addSubscription(editNameDialog.subscribe { newName ->
            newName?.let {
                layerUnderEditing = layerUnderEditing.copy(name = newName)
                name.value = newName
            }
        })

        addSubscription(selectedItem.subscribe { item ->
            item?.let {
                // The selected item is matched by id. It replaces the stored item at the same
                // index only when the two differ, so the order is kept and unchanged selections
                // cause no republish. An id that is not in the layer gives -1 and is ignored.
                val index = layerUnderEditing.items.indexOfFirst { it.id == item.id }
                if (index != -1) {
                    if (item != layerUnderEditing.items[index]) {
                        val items = layerUnderEditing.items.toMutableList()
                        items[index] = item
                        updateLayer(layerUnderEditing.copy(items = items))
                    }
                }
            }
        })

        // Both durations are read once here and default to 1500 when there is no transition.
        // Switching an `Enter(FadeIn, 800)` to `SlideInFromLeft` therefore gives
        // `Enter(SlideInFromLeft, 800)`.
        var enterDuration = layerUnderEditing.enter?.duration ?: 1500L
        var exitDuration = layerUnderEditing.exit?.duration ?: 1500L

        inTransition.setItems(listOf(
            Transition.TransitionType.FadeIn,
            Transition.TransitionType.SlideInFromLeft,
            Transition.TransitionType.SlideInFromRight,
            Transition.TransitionType.SlideInFromTop,
            Transition.TransitionType.SlideInFromBottom
        ))
        inTransition.value = layerUnderEditing.enter?.enterType

        // Choosing null removes the enter transition. Like a rename, this change stays in the
        // working copy only.
        addSubscription(inTransition.subscribe { item ->
            layerUnderEditing = layerUnderEditing.copy(
                enter = if (item != null) Transition.Enter(item, enterDuration) else null
            )
        })

        outTransition.setItems(listOf(
            Transition.TransitionType.FadeOut,
            Transition.TransitionType.SlideOutToLeft,
            Transition.TransitionType.SlideOutToRight,
            Transition.TransitionType.SlideOutToTop,
            Transition.TransitionType.SlideOutToBottom
        ))
        outTransition.value = layerUnderEditing.exit?.exitType

        addSubscription(outTransition.subscribe { item ->
            layerUnderEditing = layerUnderEditing.copy(
                exit = if (item != null) Transition.Exit(item, exitDuration) else null
            )
        })

        layerUnderEditing.items.forEach { item ->
            displayedItems.put(item)
        }

        addSubscription(moveItem.onMove { from, to ->
            displayedItems.move(from, to, null)
            val layerItems = layerUnderEditing.items.toMutableList()
            layerItems.add(to, layerItems.removeAt(from))
            layerUnderEditing = layerUnderEditing.copy(items = layerItems)
            // This publishes directly instead of calling `updateLayer`, because the cache is
            // already in the new order.
            layerState.value = layerUnderEditing
        })

        addSubscription(addTextItem.onClick {
            // The id is made unique by the current time in milliseconds. Its position is `(x, y,
            // width, height)` in fractions, so `0.45 + 0.1/2 = 0.5` centres the item. The colour
            // channels are divided by 255 to fall in 0..1, which makes it opaque white.
            updateLayer(
                layerUnderEditing.copy(
                    items = layerUnderEditing.items.plus(
                        LayerItemInfo.LayerItemText(
                            id = "text-${System.currentTimeMillis()}",
                            name = "Text",
                            position = LayerItemInfo.Position(0.45f, 0.45f, 0.1f, 0.1f),
                            text = LayerItemInfo.LayerText(
                                text = "Text",
                                color = LayerItemInfo.LayerColor(
                                    red = 255f / 255f,
                                    green = 255f / 255f,
                                    blue = 255f / 255f,
                                    alpha = 255f / 255f
                                ),
                                fontSize = 64,
                                fontName = "serif",
                                align = LayerItemInfo.LayerTextAlign.CENTER
                            )
                        )
                    )
                )
            )
        })

        addSubscription(addRectItem.onClick {
            // A 0.4 by 0.2 box starting at (0.3, 0.4) is centred at `0.3+0.2` and `0.4+0.1`, which
            // both equal 0.5.
            updateLayer(
                layerUnderEditing.copy(
                    items = layerUnderEditing.items.plus(
                        LayerItemInfo.LayerItemRect(
                            id = "rect-${System.currentTimeMillis()}",
                            name = "Solid Fill",
                            position = LayerItemInfo.Position(0.3f, 0.4f, 0.4f, 0.2f),
                            color = LayerItemInfo.LayerColor(
                                red = 0f / 255f,
                                green = 82f / 255f,
                                blue = 114f / 255f,
                                alpha = 255f / 255f
                            )
                        )
                    )
                )
            )
        })

        addSubscription(addImageItem.onClick {
            // Adding an image takes two steps: this call opens the picker, and the chosen URI
            // arrives in the subscription below.
            pickImage.launch(null)
        })

        addSubscription(pickImage.subscribe { uri ->
            uri?.let {
                val options = BitmapFactory.Options()
                // With this flag, only the image header is read to fill `outWidth` and
                // `outHeight`; no bitmap is allocated.
                options.inJustDecodeBounds = true

                context.contentResolver.openInputStream(uri).use {
                    BitmapFactory.decodeStream(it, null, options)
                }

                val relativePosition: LayerItemInfo.Position
                // The longer side of the image gets 0.4 of the matching video dimension. The other
                // side is scaled by both aspect ratios so the image keeps its shape in pixels.
                val aspectRatio = options.outWidth.toFloat() / options.outHeight.toFloat()
                val videoAspectRatio = project.videoWidth.toFloat() / project.videoHeight.toFloat()
                val size = 0.4f
                val height: Float
                val x: Float
                val y: Float

                if (aspectRatio > 1) {
                    // Image is wider than tall
                    height = size / aspectRatio * videoAspectRatio
                    x = size
                    y = height
                    val xPos = (1f - x) / 2
                    val yPos = (1f - y) / 2
                    relativePosition = LayerItemInfo.Position(xPos, yPos, x, y)
                } else {
                    // Image is taller than wide
                    x = aspectRatio * size / videoAspectRatio
                    y = size
                    val xPos = (1f - x) / 2
                    val yPos = (1f - y) / 2
                    relativePosition = LayerItemInfo.Position(xPos, yPos, x, y)
                }

                updateLayer(
                    layerUnderEditing.copy(
                        items = layerUnderEditing.items.plus(
                            LayerItemInfo.LayerItemImage(
                                id = "image-${System.currentTimeMillis()}",
                                name = "Image",
                                position = relativePosition,
                                aspect = aspectRatio,
                                uri = it.toString()
                            )
                        )
                    )
                )
            }
        })

        addSubscription(edit.onClick {
            editState.value = true
        })

        addSubscription(finishEditing.onClick {
            editState.value = false
        })

        // `editState` decides which of the two panels is shown: `edit` when it is false and
        // `finishEditing` when it is true.
        addSubscription(editState.subscribe {
            edit.visible = !it
            finishEditing.visible = it
        })

        addSubscription(delete.subscribe { itemId ->
            updateLayer(
                layerUnderEditing.copy(
                    items = layerUnderEditing.items.filter {
                        // Every item with the given id is removed. An unknown id leaves the list
                        // unchanged, but it is still republished.
                        it.id != itemId
                    }
                )
            )
        })

        save?.let{
            addSubscription(save.onClick {
                interactor.logger.log("Save clicked.")
                // Hands over the working copy, including any unpublished name or transition edits.
                onSave(layerUnderEditing)
            })
        }

        close?.let{
            addSubscription(close.onClick {
                // Null tells the caller the editor closed without a layer to save.
                onSave(null)
            })
        }
    }

    private fun updateLayer(layer: LayerInfo) {
        layerUnderEditing = layer
        // Each item is put into the cache, and `layerState` is published inside the same `update`
        // block, so observers get the new layer as part of that cache update.
        displayedItems.update {
            for (item in layer.items) {
                displayedItems.put(item)
            }
            layerState.value = layer
        }
    }

    override fun onDestroy() {
        // Clears the shared state so observers no longer see a layer being edited.
        layerState.value = null
    }
}
