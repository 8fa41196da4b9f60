/*
 * Draws the master screen's list of layers with Jetpack Compose. LayerList reads the project, the
 * editing flag and the dialog state from the view models and passes them to Content. Content
 * builds one reorderable row per layer and a final row for adding a layer. Each row (Layer) shows
 * a delete button while editing and a visibility toggle otherwise, plus a live preview that the
 * host's renderer draws into a TextureView. Popups are Android views anchored to invisible Views
 * embedded with AndroidView. Each recomposition shows or dismisses them according to
 * LayerListViewModel LiveData targets, and their callbacks clear those targets.
 */
@file:JvmName("LayerListComposableKt")

package app.screen.master.layers

import tracking.AnalyticsTracker as Analytics
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalSavedStateRegistryOwner
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import app.components.ui.PopupMenu
import app.framework.DI
import app.screen.NavigationTarget
import app.screen.master.MasterViewModel
import com.recngo.release.R
import com.skydoves.balloon.ArrowPositionRules
import com.skydoves.balloon.BalloonAnimation
import com.skydoves.balloon.BalloonSizeSpec
import com.skydoves.balloon.createBalloon
import domain.model.LayerInfo
import domain.model.LayerItemInfo
import domain.model.ProjectInfo
import domain.model.StreamingTarget
import domain.networking.RemoteLatency
import layers.Layer
import java.util.Locale
import org.burnoutcrew.reorderable.ReorderableItem
import org.burnoutcrew.reorderable.detectReorderAfterLongPress
import org.burnoutcrew.reorderable.rememberReorderableLazyListState
import org.burnoutcrew.reorderable.reorderable
import org.koin.androidx.compose.getViewModel
import org.koin.core.parameter.parametersOf
import layers.Layer as LayerSource
import utils.IllegalRendererException
import utils.RecngoTheme
import utils.RendererHost
import utils.isLandscape

/**
 * Width of the delete and visibility icons, which sit at the leading edge of each row.
 */
private val iconSize = 56.dp
private val spacing = 4.dp
/**
 * Inset of the preview and its checkered background inside the rounded border, equal to the
 * vertical spacing of 4.dp.
 */
private val padding: Dp = spacing
/**
 * Width of the quick text editor popup. It sets the Compose column width and is also converted to
 * pixels for the popup's container view.
 */
private val quickEditWidth = 280.dp

/**
 * Callback type shared by the delete, text update and similar per-layer actions.
 */
private typealias LayerCallback = (LayerInfo) -> Unit

/** Fills the area with the tiled checkered pattern shown behind transparent layer previews. */
@Composable
fun CheckeredBackground(modifier: Modifier) {
    // The drawable is force-unwrapped, so a null result from getDrawable throws here instead of
    // drawing nothing.
    val bitmap = ResourcesCompat.getDrawable(LocalContext.current.resources, R.drawable.checkered_bg, null)!!
        .toBitmap()
        .asImageBitmap()
    Canvas(modifier) {
        // A framework Paint is used so the shader can be assigned directly and drawPaint can fill
        // the whole canvas clip with repeated tiles instead of one stretched image.
        val paint = Paint().asFrameworkPaint()
        paint.isAntiAlias = true
        paint.shader = ImageShader(bitmap, TileMode.Repeated, TileMode.Repeated)
        drawContext.canvas.nativeCanvas.drawPaint(paint)
        paint.reset()
    }
}

/**
 * Lays out the layer rows and the trailing add row for a project. View models may be null, as in
 * PreviewContent, and every call on them is then skipped. Drag moves report list indices to
 * moveLayer and log the move; deleting and text updates go through the supplied callbacks.
 * layerApi turns a LayerInfo into the source drawn in each preview; it defaults to returning null,
 * so no preview is attached.
 */
@Composable
fun Content(
    project: ProjectInfo,
    masterViewModel: MasterViewModel?,
    layerListViewModel: LayerListViewModel?,
    isEditing: Boolean = true,
    onDeleteLayer: LayerCallback = {},
    layerApi: (LayerInfo) -> LayerSource? = { null },
    onLayerTextUpdated: LayerCallback?,
) {
    val analytics: Analytics by inject()
    // The add row's index equals project.layers.size, so getOrNull returns null and null == false
    // is false. Example: with three layers, index 3 is never a valid drop target, and neither is
    // any locked layer.
    val state = rememberReorderableLazyListState(
        onMove = { from, to ->
            layerListViewModel?.moveLayer(from.index, to.index)
            analytics.layerMoved()
        },
        // locked layers keep their position
        canDragOver = { item, _ -> project.layers.getOrNull(item.index)?.isLocked == false },
    )
    // Drag gestures are attached only in editing mode. Otherwise a long press does nothing and the
    // order stays fixed.
    val reorderModifier = if (isEditing) {
        Modifier.reorderable(state).detectReorderAfterLongPress(state)
    } else {
        Modifier
    }
    LazyColumn(
        Modifier.background(MaterialTheme.colors.background, RectangleShape).then(reorderModifier),
        state = state.listState,
    ) {
        // Keying by layer id lets each row keep its remembered TextureView and anchor views while
        // the order changes. LazyColumn throws if two items share a key, so ids must be unique.
        items(project.layers, key = { it.id }) { item ->
            ReorderableItem(state, key = item.id) { isDragging ->
            Layer(
                masterViewModel,
                layerListViewModel,
                isEditing,
                isDragging,
                project,
                item,
                onDeleteLayer,
                layerApi,
                onLayerTextUpdated,
            )
            }
        }
        item {
            // The add row's placeholder uses the same aspect ratio as the layer previews so it
            // lines up with them.
            AddLayer(masterViewModel, layerListViewModel, aspectRatio(project))
        }
    }
}

/**
 * Sliders button for one unlocked layer. Tapping asks the view model to show options for this
 * item; the popup opens once the observed layerOptions equals this item. Besides the options
 * popup, it also hosts the quick text editor, anchored to the same invisible view.
 */
@Composable
private fun EditLayerButton(
    modifier: Modifier,
    masterViewModel: MasterViewModel?,
    layerListViewModel: LayerListViewModel?,
    item: LayerInfo,
    onLayerTextUpdated: LayerCallback?,
) {
    val analytics: Analytics by inject()
    Box(
        Modifier
            .width(40.dp)
            .fillMaxHeight()
            .clickable { layerListViewModel?.showLayerOptions(item) }
            .then(modifier)
    ) {
        Image(
            painterResource(R.drawable.ic_sliders),
            stringResource(R.string.toolbar_edit),
            Modifier.fillMaxSize().padding(10.dp),
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(colorResource(R.color.master_audiocontrol_text_active)),
        )
        val context = LocalContext.current
        // invisible view the popups are anchored to
        val editAnchor = remember(item.id) { View(context) }
        AndroidView(factory = { editAnchor }, modifier = Modifier.fillMaxSize())
        // In portrait this is the only anchor for the quick text editor, because the separate Aa
        // button is only added in landscape.
        QuickEditableTextListMenu(item, layerListViewModel, editAnchor, onLayerTextUpdated)
        val selectedLayer = layerListViewModel?.layerOptions?.observeAsState()
        // Compares the observed value with this row's item using ==, so only the matching row
        // builds and shows its options popup.
        if (selectedLayer?.value == item) {
            // wide screens get a separate quick edit button instead of this entry
            val quickEditTextEditMenuItem = if (!isLandscape(LocalConfiguration.current)) {
                listOf(PopupMenu.Item(R.string.layer_texts_edit) { layerListViewModel?.showQuickTextEdit(item) })
            } else {
                emptyList()
            }
            val lifecycleOwner = LocalLifecycleOwner.current
            // The popup and its menu entries are rebuilt whenever the layer changes. The entries keep the
            // item and orientation from the time they were created.
            val balloon = remember(item) {
                PopupMenu(
                    context,
                    lifecycleOwner,
                    R.string.layer_options_popup_title,
                    quickEditTextEditMenuItem + listOf(
                        PopupMenu.Item(R.string.layer_options_edit) {
                            masterViewModel?.navigate(NavigationTarget.Master.LayerEditor(item.id))
                            // Clearing the target makes the if above false, so later
                            // recompositions stop calling show for this row.
                            layerListViewModel?.layerOptionsTarget?.value = null
                        },
                        PopupMenu.Item(R.string.layer_options_copy) {
                            layerListViewModel?.copyLayer(item)
                            analytics.layerCopied()
                        },
                    ),
                ) {
                    // Dismissing the popup also clears the target; otherwise the next
                    // recomposition would show it again.
                    layerListViewModel?.layerOptionsTarget?.value = null
                }
            }
            // Shown against the invisible view that fills the button, so the popup points at the
            // sliders icon.
            balloon.show(editAnchor)
        }
    }
}

/**
 * Screen entry point. It gets LayerListViewModel from Koin with masterViewModel as its parameter
 * and shows a spinner until the project LiveData has a value. Independently of that, it draws the
 * orientation error and text editor dialogs whenever their LiveData asks for them.
 */
@Composable
fun LayerList(masterViewModel: MasterViewModel) {
    val layerListViewModel = getViewModel<LayerListViewModel>(parameters = { parametersOf(masterViewModel) })
    val project = masterViewModel.project.observeAsState().value
    val isEditing by masterViewModel.isEditing.observeAsState()
    // generate(layer, width, height) builds the drawable source of a layer for the project's video
    // size; both the previews and the text update callback go through it.
    val layerApi = DI.framework.layers
    // Builds a fresh source for the project's video size and passes the edited layer to its
    // update. Before the project has loaded, nothing happens.
    val onLayerTextUpdated: LayerCallback = { layer ->
        if (project != null) {
            layerApi.generate(layer, project.videoWidth, project.videoHeight).update(layer)
        }
    }
    RecngoTheme {
        if (project != null) {
            // isEditing is null until the LiveData first emits, and null is treated as not
            // editing.
            Content(
                project,
                masterViewModel,
                layerListViewModel,
                isEditing ?: false,
                onDeleteLayer = { layerListViewModel.deleteLayer(it) },
                layerApi = { layerApi.generate(it, project.videoWidth, project.videoHeight) },
                onLayerTextUpdated = onLayerTextUpdated,
            )
        } else {
            CircularProgressIndicator()
        }
        // These dialogs sit outside the project check, so they can appear while the spinner is
        // still shown.
        val showOrientationError = layerListViewModel.showOrientationError.observeAsState().value
        if (showOrientationError == true) {
            OrientationError(layerListViewModel)
        }
        val editedTextItem = layerListViewModel.editedTextItem.observeAsState().value
        if (editedTextItem != null) {
            TextItemEditor(layerListViewModel, editedTextItem)
        }
    }
}

/**
 * Padlock shown in place of the edit controls for locked layers, sized like the sliders button.
 */
@Composable
private fun LockedIndicator(modifier: Modifier) {
    Image(
        painterResource(R.drawable.ic_locked),
        stringResource(R.string.transition_locked),
        Modifier.width(40.dp).fillMaxHeight().then(modifier).padding(10.dp),
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(colorResource(R.color.master_audiocontrol_text_active)),
    )
}

/**
 * Picks the trailing controls of a row. Locked layers get only the padlock. Unlocked layers get
 * the sliders button, preceded in landscape by the Aa quick edit button when at least one item is
 * a text item. Example: an unlocked layer with no text items in landscape shows only the sliders.
 */
@Composable
private fun LockedOrEditButton(
    modifier: Modifier = Modifier,
    masterViewModel: MasterViewModel?,
    layerListViewModel: LayerListViewModel?,
    item: LayerInfo,
    onLayerTextUpdated: LayerCallback?,
) {
    if (!item.isLocked) {
        val texts = item.items.filterIsInstance<LayerItemInfo.LayerItemText>()
        if (texts.isNotEmpty() && isLandscape(LocalConfiguration.current)) {
            QuickEditTextButton(layerListViewModel, item, onLayerTextUpdated)
        }
        EditLayerButton(modifier, masterViewModel, layerListViewModel, item, onLayerTextUpdated)
    } else {
        LockedIndicator(modifier)
    }
}

/**
 * Layer thumbnail: a border tinted by the enabled state, a checkered background, and a transparent
 * TextureView on top, both sized to the project's aspect ratio. The hosting context must implement
 * RendererHost, because its renderer draws the layer into the texture.
 */
@Composable
private fun Preview(
    project: ProjectInfo,
    item: LayerInfo,
    layerApi: (LayerInfo) -> LayerSource?,
) {
    val borderColor = layerTint(item.isEnabled)
    Box(
        Modifier
            .padding(vertical = spacing)
            .border(2.dp, borderColor, RoundedCornerShape(4.dp))
            .clip(RoundedCornerShape(4.dp))
    ) {
        CheckeredBackground(
            Modifier.padding(padding).aspectRatio(aspectRatio(project)).clip(RoundedCornerShape(2.dp))
        )
        val context = LocalContext.current
        // Precondition: without a RendererHost context, composing any preview throws
        // IllegalRendererException.
        if (context !is RendererHost) {
            throw IllegalRendererException(context)
        }
        val renderer = context.renderer
        // Remembered per LayerInfo value, so a changed item gets a new TextureView. isOpaque =
        // false lets the checkered pattern show through transparent pixels.
        val texture = remember(item) {
            TextureView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                isOpaque = false
            }
        }
        // update runs after the view is created and again on recompositions that change what it
        // reads. Each run builds the source through layerApi and attaches it; a null source
        // attaches nothing.
        AndroidView(
            factory = { texture },
            modifier = Modifier.padding(padding).aspectRatio(aspectRatio(project)),
            update = { view ->
                val layer = layerApi(item)
                if (layer != null) {
                    renderer.attach(view, layer)
                }
            },
        )
        // When the item changes or the row leaves composition, a source is generated again through
        // layerApi and passed with the remembered texture to detach.
        DisposableEffect(item) {
            onDispose {
                layerApi(item)?.let { renderer.detach(texture, it) }
            }
        }
    }
}

/**
 * Sample screen: an empty weighted column on the left and a layer panel of the given width on the
 * right. It holds three hard-coded layers, the third with one text item. View models are null and
 * editing is off, so taps only run the null-safe calls. Previews still need a RendererHost
 * context.
 */
@Composable
fun PreviewContent(layerPanelWidth: Dp, projectOrientation: ProjectInfo.Orientation) {
    RecngoTheme {
        Row(Modifier.fillMaxHeight()) {
            Column(Modifier.weight(1f)) {}
            Column(Modifier.width(layerPanelWidth).fillMaxHeight()) {
                val layers = listOf(
                    LayerInfo("1", "one", false, true),
                    LayerInfo("2", "two", true, false),
                    LayerInfo("3", "three", false, false, items = listOf(exampleTextItem())),
                )
                Content(
                    ProjectInfo(
                        "1",
                        "test",
                        projectOrientation,
                        ProjectInfo.Quality.High,
                        StreamingTarget.YouTube("sk"),
                        null,
                        false,
                        RemoteLatency.MEDIUM.value,
                        1L,
                        layers = layers,
                    ),
                    null,
                    null,
                    false,
                    onLayerTextUpdated = null,
                )
            }
        }
    }
}

/**
 * Landscape-only Aa button that asks the view model to open the quick text editor for this layer.
 * It has its own anchor, so the editor popup points at this button.
 */
@Composable
private fun QuickEditTextButton(
    layerListViewModel: LayerListViewModel?,
    item: LayerInfo,
    onLayerTextUpdated: LayerCallback?,
) {
    Box(
        Modifier
            .width(40.dp)
            .fillMaxHeight()
            .clickable { layerListViewModel?.showQuickTextEdit(item) }
    ) {
        Text(
            "Aa",
            Modifier.align(Alignment.Center),
            color = colorResource(R.color.master_audiocontrol_text_active),
            fontSize = 13.sp,
        )
        val context = LocalContext.current
        val editAnchor = remember(item.id) { View(context) }
        AndroidView(factory = { editAnchor }, modifier = Modifier.fillMaxSize())
        QuickEditableTextListMenu(item, layerListViewModel, editAnchor, onLayerTextUpdated)
    }
}

/**
 * Header row of the quick text editor. SpaceBetween pushes the close button to the start and the
 * save button to the end.
 */
@Composable
fun QuickEditTextMenuHeader(layerName: String, onClose: () -> Unit, onSave: () -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(onClick = { onClose() }) {
            Icon(Icons.Default.Close, contentDescription = null)
        }
        // The fixed spacers keep at least 24.dp between the layer name and each button.
        Spacer(Modifier.width(24.dp))
        Text(layerName, color = colorResource(R.color.text_primary), fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(24.dp))
        TextButton(onClick = { onSave() }) {
            Icon(Icons.Default.Check, contentDescription = null)
        }
    }
}

/**
 * Hosts the quick text editor in a popup built with createBalloon, created once per layer id. When
 * the observed quickEdit layer has this item's id, it wraps new Compose content in a FrameLayout,
 * hands it to the popup's root once the popup is initialized, and shows it below the anchor. In
 * every other case it dismisses the popup.
 */
@Composable
fun QuickEditableTextListMenu(
    item: LayerInfo,
    layerListViewModel: LayerListViewModel? = null,
    anchor: View,
    onLayerTextUpdated: LayerCallback?,
) {
    val context = LocalContext.current
    // Matching is by id, not by equality, so the popup stays tied to this row even when the
    // observed layer's contents differ from item.
    val layerUnderEdit = layerListViewModel?.quickEdit?.observeAsState()?.value
    val lifecycleOwner = LocalLifecycleOwner.current
    val savedStateRegistryOwner = LocalSavedStateRegistryOwner.current
    val textEditorMenu = remember(item.id) {
        createBalloon(context) {
            setHeight(BalloonSizeSpec.WRAP)
            setLayout(R.layout.popup_composable)
            setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
            setArrowSize(10)
            setArrowPosition(0.5f)
            setCornerRadius(8f)
            setBackgroundColorResource(R.color.color_background_grey_transparent)
            setBalloonAnimation(BalloonAnimation.ELASTIC)
            setLifecycleOwner(lifecycleOwner)
        }
    }
    // Converts the popup width to pixels for the view container. Example: at density 2.0, 280.dp
    // becomes 560 px.
    val menuWidth = with(LocalDensity.current) { quickEditWidth.toPx() }
    val analytics: Analytics by inject()
    if (layerUnderEdit != null && layerUnderEdit.id == item.id) {
        val width = menuWidth.toInt()
        val menuContent: @Composable () -> Unit = {
            QuickTextEditorMenu(
                quickEditWidth,
                layerUnderEdit,
                onClose = {
                    layerListViewModel?.quickEditTarget?.value = null
                    analytics.quickEditClosed()
                },
                onSave = {
                    onLayerTextUpdated?.invoke(layerUnderEdit)
                    layerListViewModel?.saveQuickEdit()
                    analytics.quickEditSaved()
                },
                onEdit = { text ->
                    layerListViewModel?.editTextItem(text)
                    analytics.quickEditTextOpened()
                },
            )
        }
        // the balloon hosts the compose content in its own view tree
        val composeView = ComposeView(context)
        // A ComposeView inside a popup window is outside the activity's view tree, so it cannot
        // find the lifecycle and saved-state owners it needs to compose. The container below
        // supplies both.
        composeView.setContent { menuContent() }
        val container = FrameLayout(context)
        container.id = android.R.id.content
        container.setViewTreeLifecycleOwner(lifecycleOwner)
        container.setViewTreeSavedStateRegistryOwner(savedStateRegistryOwner)
        container.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        )
        container.addView(composeView)
        // The container gets the pixel width from above and wraps its height, so the popup grows
        // to fit the list of texts.
        textEditorMenu.setOnBalloonInitializedListener { contentView ->
            contentView.findViewById<FrameLayout>(R.id.root)!!
                .addView(container, width, FrameLayout.LayoutParams.WRAP_CONTENT)
        }
        // Clearing the target sends the next recomposition to the dismiss branch. Emptying the
        // root means the next show adds only the new container.
        textEditorMenu.setOnBalloonDismissListener {
            layerListViewModel?.quickEditTarget?.value = null
            textEditorMenu.getContentView().findViewById<FrameLayout>(R.id.root)!!.removeAllViews()
        }
        textEditorMenu.showAsDropDown(anchor)
    } else {
        // Runs when no layer, or a different layer, is under quick edit, so only one row keeps
        // this popup open.
        textEditorMenu.dismiss()
    }
}

/**
 * Body of the quick text editor. It lists only the layer's text items, each with its name and its
 * text cut to one line with an ellipsis; tapping a row passes that text item to onEdit. The
 * defaults supply a sample layer with two text items for previews.
 */
@Composable
private fun QuickTextEditorMenu(
    width: Dp = quickEditWidth,
    layer: LayerInfo = LayerInfo(
        "1",
        "Example layer",
        true,
        false,
        null,
        null,
        listOf(exampleTextItem(), exampleTextItem()),
    ),
    onClose: () -> Unit = {},
    onSave: () -> Unit = {},
    onEdit: (LayerItemInfo.LayerItemText) -> Unit = {},
) {
    RecngoTheme {
        Column(
            Modifier
                .width(width)
                .background(colorResource(R.color.color_background_grey_transparent))
        ) {
            QuickEditTextMenuHeader(layer.name, onClose, onSave)
            Divider(color = colorResource(R.color.master_separator))
            val texts = layer.items.filterIsInstance<LayerItemInfo.LayerItemText>()
            for (text in texts) {
                Column(Modifier.fillMaxWidth().clickable { onEdit(text) }) {
                    Column(Modifier.padding(12.dp)) {
                        Text(text.name, color = colorResource(R.color.text_secondary))
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text.text.text,
                            color = colorResource(R.color.text_primary),
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    // A divider goes between rows only. A text whose id equals the last text's id
                    // gets none, so duplicate ids also drop the divider.
                    if (text.id != texts.lastOrNull()?.id) {
                        Divider(color = colorResource(R.color.master_separator))
                    }
                }
            }
        }
    }
}

/**
 * Trailing list row with an outlined placeholder and a plus icon; tapping it calls addLayer. When
 * the view model reports a layer to paste, a popup centred on the placeholder offers a new layer
 * or the pasted copy. Dismissing it calls dismissPaste.
 */
@Composable
private fun AddLayer(
    masterViewModel: MasterViewModel? = null,
    layerListViewModel: LayerListViewModel? = null,
    ratio: Float,
) {
    val analytics: Analytics by inject()
    val context = LocalContext.current
    val pasteAnchor = remember { View(context) }
    ConstraintLayout(
        Modifier
            .height(dimensionResource(R.dimen.master_layerselector_item_height))
            .fillMaxWidth()
            .clickable { layerListViewModel?.addLayer() }
    ) {
        // The anchor view below takes a separately created reference, so only the placeholder and
        // the icon need named references.
        val (preview, icon) = createRefs()
        Box(
            Modifier
                .constrainAs(preview) {
                    start.linkTo(parent.start)
                    centerVerticallyTo(parent)
                }
                .padding(vertical = spacing)
                .aspectRatio(ratio)
                .border(2.dp, Color.Gray, RoundedCornerShape(4.dp))
        )
        Icon(
            Icons.Default.Add,
            contentDescription = null,
            Modifier.constrainAs(icon) { centerTo(preview) },
        )
        // invisible view the new-or-paste popup is anchored to
        AndroidView(factory = { pasteAnchor }, modifier = Modifier.constrainAs(createRef()) { centerTo(preview) })
    }
    // With a layer to paste, adding first offers the choice between a new layer and the copy.
    val canPaste = layerListViewModel?.canPaste?.observeAsState()?.value
    // The null check is required because the popup callbacks call the view model without safe
    // calls.
    if (layerListViewModel != null && canPaste == true) {
        val lifecycleOwner = LocalLifecycleOwner.current
        // Built once for the life of this row, so the entries keep the view model and analytics
        // captured at first show.
        val popup = remember {
            PopupMenu(
                context,
                lifecycleOwner,
                R.string.layer_add_options_popup_title,
                listOf(
                    PopupMenu.Item(R.string.layer_add_options_new) { layerListViewModel.newLayer() },
                    PopupMenu.Item(R.string.layer_add_options_paste) {
                        // The paste is logged only when pasteLayer reports success.
                        if (layerListViewModel.pasteLayer()) analytics.layerPasted()
                    },
                ),
            ) { layerListViewModel.dismissPaste() }
        }
        popup.show(pasteAnchor)
    }
}

/**
 * Delete button shown while editing unlocked layers; it deletes through the caller's callback,
 * then logs the deletion.
 */
@Composable
private fun EditingIndicator(onDeleteLayer: LayerCallback, item: LayerInfo) {
    val analytics: Analytics by inject()
    Image(
        painterResource(R.drawable.ic_delete_item),
        stringResource(R.string.toolbar_delete),
        Modifier
            .width(iconSize)
            .fillMaxHeight()
            .clickable {
                onDeleteLayer(item)
                analytics.layerDeleted()
            },
        contentScale = ContentScale.Fit,
    )
}

/**
 * Visibility toggle whose icon and tint follow isEnabled. The logged value is the isEnabled this
 * row was composed with, which is the state before the tap. Example: tapping an enabled layer logs
 * true.
 */
@Composable
private fun EnableToggle(modifier: Modifier, layerListViewModel: LayerListViewModel?, item: LayerInfo) {
    val analytics: Analytics by inject()
    val tint = layerTint(item.isEnabled)
    Image(
        painterResource(if (item.isEnabled) R.drawable.ic_visible else R.drawable.ic_invisible),
        "enabled",
        Modifier
            .width(iconSize)
            .fillMaxHeight()
            .clickable {
                layerListViewModel?.toggleLayer(item)
                analytics.layerToggled(item.isEnabled)
            }
            .then(modifier),
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(tint),
    )
}

/**
 * One list row: a leading delete or toggle control, the preview, the name and transition label in
 * landscape, and the trailing edit controls. Dragging animates the elevation up to 16.dp and swaps
 * the background colour.
 */
@Composable
private fun Layer(
    masterViewModel: MasterViewModel?,
    layerListViewModel: LayerListViewModel?,
    isEditing: Boolean,
    isDragging: Boolean,
    project: ProjectInfo,
    item: LayerInfo,
    onDeleteLayer: LayerCallback,
    layerApi: (LayerInfo) -> LayerSource?,
    onLayerTextUpdated: LayerCallback?,
) {
    val elevation by animateDpAsState(if (isDragging) 16.dp else 0.dp)
    val backgroundColor by animateColorAsState(
        if (isDragging) {
            colorResource(R.color.master_bg_when_dragging)
        } else {
            MaterialTheme.colors.background
        }
    )
    // narrow screens with a portrait project show the edit controls next to the toggle
    val compactControls = !isLandscape(LocalConfiguration.current) &&
        project.orientation == ProjectInfo.Orientation.Portrait
    Row(
        Modifier
            .shadow(elevation)
            .height(dimensionResource(R.dimen.master_layerselector_item_height))
            .fillMaxWidth()
            .background(backgroundColor),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The two visibility conditions are exact opposites, so exactly one leading control shows.
        // A locked layer in edit mode keeps its toggle and gets no delete button.
        AnimatedVisibility(isEditing && !item.isLocked) {
            EditingIndicator(onDeleteLayer, item)
        }
        AnimatedVisibility(!isEditing || item.isLocked) {
            Row {
                EnableToggle(Modifier, layerListViewModel, item)
                // Because they sit in the toggle group, compact edit controls are hidden along
                // with the toggle when editing an unlocked layer.
                if (compactControls) {
                    LockedOrEditButton(
                        masterViewModel = masterViewModel,
                        layerListViewModel = layerListViewModel,
                        item = item,
                        onLayerTextUpdated = onLayerTextUpdated,
                    )
                }
            }
        }
        Preview(project, item, layerApi)
        // Only landscape shows the name and transition label. The weighted spacer pushes the
        // trailing controls to the row's end.
        if (isLandscape(LocalConfiguration.current)) {
            Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.Center) {
                Text(
                    item.name,
                    color = colorResource(R.color.master_audiocontrol_text),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                Spacer(Modifier.height(4.dp))
                // The label reads locked, none when both transitions are null, or "enter / exit".
                // A missing side is passed to transitionTitleRes as null.
                val transitions = if (item.isLocked) {
                    stringResource(R.string.transition_locked)
                } else if (item.enter == null && item.exit == null) {
                    stringResource(R.string.transition_none)
                } else {
                    val enter = item.enter
                    val enterName = stringResource(transitionTitleRes(enter?.type))
                    val exit = item.exit
                    enterName + " / " + stringResource(transitionTitleRes(exit?.type))
                }
                // Locale.ROOT keeps the uppercase label the same whatever the device language, for
                // example a Turkish locale would otherwise change how i is capitalised.
                Text(
                    transitions.uppercase(Locale.ROOT),
                    Modifier
                        .wrapContentSize()
                        .background(Color(0xFF7F7F7F), RoundedCornerShape(3.dp))
                        .padding(horizontal = 4.dp),
                    color = Color(0xFF121212),
                    fontSize = 8.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.5.sp,
                )
            }
            Spacer(Modifier.weight(1f))
        }
        // In landscape the trailing row wraps its content after the spacer. On a portrait device
        // with a landscape project it spans the width and centres the controls.
        if (!compactControls) {
            Row(
                if (isLandscape(LocalConfiguration.current)) Modifier.wrapContentWidth() else Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
            ) {
                LockedOrEditButton(
                    masterViewModel = masterViewModel,
                    layerListViewModel = layerListViewModel,
                    item = item,
                    onLayerTextUpdated = onLayerTextUpdated,
                )
            }
        }
    }
}

/**
 * Orientation warning dialog. Tapping outside and pressing OK both call dismissOrientationError.
 */
@Composable
private fun OrientationError(layerListViewModel: LayerListViewModel) {
    AlertDialog(
        onDismissRequest = { layerListViewModel.dismissOrientationError() },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = { layerListViewModel.dismissOrientationError() }) {
                Text("OK")
            }
        },
        title = { Text("Orientation") },
        text = { Text("This layer does not match the project orientation.") },
        backgroundColor = MaterialTheme.colors.background,
    )
}

/**
 * Dialog for editing one text item. The typed text is kept with rememberSaveable, so it survives
 * configuration changes, and starts from the item's current text. OK passes the original item and
 * the new string to updateTextItem; dismissing calls closeTextEditor.
 */
@Composable
private fun TextItemEditor(
    layerListViewModel: LayerListViewModel? = null,
    item: LayerItemInfo.LayerItemText = exampleTextItem(),
) {
    var text by rememberSaveable { mutableStateOf(item.text.text) }
    Dialog(onDismissRequest = { layerListViewModel?.closeTextEditor() }) {
        Column(Modifier.background(MaterialTheme.colors.background).padding(16.dp)) {
            TextField(value = text, onValueChange = { text = it })
            TextButton(onClick = { layerListViewModel?.updateTextItem(item, text) }) {
                Text("OK")
            }
        }
    }
}

/**
 * Sample text item used by default parameters and by PreviewContent.
 */
private fun exampleTextItem(): LayerItemInfo.LayerItemText = LayerItemInfo.LayerItemText(
    "1",
    "Title of text",
    LayerItemInfo.Position(0.5f, 0.5f, 0.5f, 0.5f),
    LayerItemInfo.LayerText(
        "This is sample text...",
        LayerItemInfo.LayerColor(1f, 1f, 1f, 1f),
        48,
        "default",
        LayerItemInfo.LayerTextAlign.CENTER,
    ),
)

/**
 * Tint for the preview border and visibility icon, chosen by whether the layer is enabled.
 */
@Composable
private fun layerTint(enabled: Boolean): Color = colorResource(
    if (enabled) R.color.source_control_active_icon else R.color.source_control_inactive_icon
)

/**
 * Landscape projects use 16:9 (about 1.78) and all others 9:16 (0.5625). Example: a preview 96.dp
 * tall in a portrait project is 54.dp wide.
 */
private fun aspectRatio(project: ProjectInfo): Float =
    if (project.orientation == ProjectInfo.Orientation.Landscape) 16f / 9f else 9f / 16f
