/*
 * Keeps a set of editor fields in step with one observed layer item and writes the user's edits
 * back into that item. Each emission of itemData refreshes the field states: the name, the
 * position converted from canvas fractions to pixels, and the text or rectangle attributes when
 * the item is of that kind. A field click stores a pending callback in onNameChosen, onColorChosen
 * or onFontChosen, then launches the matching launcher. The launcher's observer runs that callback
 * once and clears it. The callback copies the item with the new value and assigns it to itemData,
 * which triggers the refresh again.
 */
package app.screen.layers

import app.interactor.AppInteractor
import app.interactor.BaseInteractor
import com.recngo.release.R
import app.reactive.ButtonHost
import app.reactive.Launcher
import app.reactive.MutableValue
import app.reactive.ObservableValue
import ui.ValueControl
import app.ui.base.BasePresenter
import domain.model.LayerItemInfo
import framework.viewmodel.adapter.dialog.InputDialogAdapter
import framework.viewmodel.adapter.selector.HorizontalSelectorSlider
import java.io.Serializable

/**
 * Item positions are fractions of canvasWidth and canvasHeight, and the pixel values shown and
 * typed are scaled by them. The nullable text and rectangle fields are wired only when they are
 * supplied.
 */
class LayerItemEditorPresenter(
        val interactor: AppInteractor,
        val itemData: ObservableValue<LayerItemInfo?>,
        val canvasWidth: Int,
        val canvasHeight: Int,
        val nameField: EditorField<String?>,
        val leftField: EditorField<String?>,
        val topField: EditorField<String?>,
        val widthField: EditorField<String?>,
        val heightField: EditorField<String?>,
        val textColorField: EditorField<Int>?,
        val textField: EditorField<String?>?,
        val textSizeField: EditorField<String?>?,
        val fontFaceField: EditorField<String?>?,
        val textAlignField: ValueControl<LayerItemInfo.LayerTextAlign?>?,
        val rectColorField: EditorField<Int>?,
        val propertyEditor: Launcher<PropertyEdit, String?>,
        val fontPicker: Launcher<String?, String>,
        val colorPicker: Launcher<Int?, Int>) : BasePresenter() {
    /**
     * These unit suffixes are appended to the displayed pixel and point values and passed as the
     * unit to the property editor.
     */
    val pxUnit: String
    val ptUnit: String
    init {
        // The cast throws ClassCastException if the interactor is not a BaseInteractor.
        val baseInteractor = interactor as BaseInteractor
        pxUnit = baseInteractor.stringProvider.getString(R.string.layer_editor_px)
        ptUnit = baseInteractor.stringProvider.getString(R.string.layer_editor_pt)

        // A null item sets every base field to null. A non-text item sets the text color to 0, and
        // a non-rectangle item sets the rectangle color to 0. Example: left 0.25 on a 1080-wide
        // canvas shows "270" followed by pxUnit.
        addDisposable(itemData.observe {
            nameField.state.value = it?.name
            leftField.state.value = it?.position?.left?.toPixels(canvasWidth)?.let { "$it $pxUnit" }
            topField.state.value = it?.position?.top?.toPixels(canvasHeight)?.let { "$it $pxUnit" }
            widthField.state.value = it?.position?.width?.toPixels(canvasWidth)?.let { "$it $pxUnit" }
            heightField.state.value = it?.position?.height?.toPixels(canvasHeight)?.let { "$it $pxUnit" }

            val t = (it as? LayerItemInfo.LayerItemText)?.text
            textColorField?.state?.value = t?.color?.toArgb() ?: 0
            textField?.state?.value = t?.text
            textSizeField?.state?.value = t?.let { "${it.fontSize} $ptUnit" }
            // A null font name leaves the field null. A name missing from fontDisplayNames shows
            // the unselected-font string.
            fontFaceField?.state?.value = t?.fontName?.let { FontPicker.fontDisplayNames[it] ?: interactor.strings().getString(R.string.layer_editor_text_font_unselected) }
            textAlignField?.value = t?.align ?: LayerItemInfo.LayerTextAlign.LEFT
            val r = (it as? LayerItemInfo.LayerItemRect)
            rectColorField?.state?.value = r?.color?.toArgb() ?: 0
        })

        addDisposable(nameField.binding.onClick(::editName))
        addDisposable(leftField.binding.onClick(::editLeft))
        addDisposable(topField.binding.onClick(::editTop))
        addDisposable(widthField.binding.onClick(::editWidth))
        addDisposable(heightField.binding.onClick(::editHeight))

        rectColorField?.binding?.onClick(::editRectColor)?.let { addDisposable(it) }
        textColorField?.binding?.onClick(::editTextColor)?.let { addDisposable(it) }
        textSizeField?.binding?.onClick(::editTextSize)?.let { addDisposable(it) }
        textField?.binding?.onClick(::editText)?.let { addDisposable(it) }
        fontFaceField?.binding?.onClick(::editFontFace)?.let { addDisposable(it) }
        textAlignField?.let {
            // The cast throws if the supplied ValueControl is not a HorizontalSelectorSlider.
            addDisposable((it as HorizontalSelectorSlider<LayerItemInfo.LayerTextAlign>).observe(::alignmentChanged))
        }

        // The name, position, text size and text editors all share this one result stream. Only
        // the callback from the most recent click receives the result, and clearing it makes any
        // later result with no new click do nothing.
        addDisposable(propertyEditor.observe { result ->
            onNameChosen?.invoke(result)
            onNameChosen = null
        })

        addDisposable(colorPicker.observe { color ->
            onColorChosen?.invoke(color)
            onColorChosen = null
        })

        addDisposable(fontPicker.observe { font: String ->
            onFontChosen?.invoke(font)
            onFontChosen = null
        })
    }
    /**
     * Each edit method overwrites the callback for its launcher, so a second click before a result
     * replaces the first pending edit.
     */
    var onNameChosen: ((String?) -> Unit)? = null
    var onColorChosen: ((Int?) -> Unit)? = null
    var onFontChosen: ((String) -> Unit)? = null
    /**
     * The conversion truncates toward zero, so 0.333 × 1080 = 359.64 becomes 359. A null fraction
     * gives null.
     */
    fun Float?.toPixels(maxSize: Int): Int? = this?.let { (it * maxSize).toInt() }

    // Converts a packed ARGB value into the item's float color components.
    private fun Int.toLayerColor(): LayerItemInfo.LayerColor {
        // The mask turns the value into its unsigned 32 bits so each shift yields the right byte.
        // Example: 0xFF336699 gives red 0.2, green 0.4, blue 0.6 and alpha 1.0.
        val argb = toLong() and 0xFFFFFFFFL
        return LayerItemInfo.LayerColor(
                (argb shr 16 and 0xFFL) / 255.0f,
                (argb shr 8 and 0xFFL) / 255.0f,
                (argb and 0xFFL) / 255.0f,
                (argb shr 24 and 0xFFL) / 255.0f)
    }

    /**
     * A null or blank name is ignored. An item of any other subtype is assigned back unchanged.
     */
    private fun editName() {
        onNameChosen = { name: String? ->
            if (name != null && name.isNotBlank())
                itemData.value = when (val item = itemData.value){
                    is LayerItemInfo.LayerItemImage ->  item.copy(name = name)
                    is LayerItemInfo.LayerItemText -> item.copy(name = name)
                    is LayerItemInfo.LayerItemRect -> item.copy(name = name)
                    else -> item
                }

        }

        propertyEditor.launch(PropertyEdit(nameField.title, null, itemData.value?.name))
    }

    private fun editLeft() {
        onNameChosen = { name: String? ->
            if (name != null) {
                // Input that is not an integer, including text with the unit attached, is ignored.
                // Example: 270 on a 1080-wide canvas stores 270 / 1080 = 0.25. If the item is null
                // it stays null.
                name.toIntOrNull()?.let {
                    val newValue = it / canvasWidth.toFloat()
                    itemData.value = itemData.value?.let { item -> item.withPosition(item.position.copy(left = newValue)) }
                }
            }
        }

        // The editor starts from the current left value in whole pixels, or from null when there
        // is no item.
        propertyEditor.launch(PropertyEdit(leftField.title, pxUnit, itemData.value?.position?.left?.toPixels(canvasWidth)?.toString()))
    }

    private fun editTop() {
        onNameChosen = { name: String? ->
            if (name != null) {
                // The value is divided by the canvas height, because top is a fraction of it.
                name.toIntOrNull()?.let {
                    val newValue = it / canvasHeight.toFloat()
                    itemData.value = itemData.value?.let { item -> item.withPosition(item.position.copy(top = newValue)) }
                }
            }
        }

        propertyEditor.launch(PropertyEdit(topField.title, pxUnit, itemData.value?.position?.top?.toPixels(canvasHeight)?.toString()))
    }

    private fun editWidth() {
        onNameChosen = { name: String? ->
            if (name != null) {
                name.toIntOrNull()?.let {
                    // The value is scaled the same way as left, against canvasWidth.
                    val newValue = it / canvasWidth.toFloat()
                    itemData.value = itemData.value?.let { item -> item.withPosition(item.position.copy(width = newValue)) }
                }
            }
        }

        propertyEditor.launch(PropertyEdit(widthField.title, pxUnit, itemData.value?.position?.width?.toPixels(canvasWidth)?.toString()))
    }

    private fun editHeight() {
        onNameChosen = { name: String? ->
            if (name != null) {
                name.toIntOrNull()?.let {
                    // The value is scaled the same way as top, against canvasHeight.
                    val newValue = it / canvasHeight.toFloat()
                    itemData.value = itemData.value?.let { item -> item.withPosition(item.position.copy(height = newValue)) }
                }
            }
        }

        propertyEditor.launch(PropertyEdit(heightField.title, pxUnit, itemData.value?.position?.height?.toPixels(canvasHeight)?.toString()))
    }

    private fun editRectColor() {
        onColorChosen = { color: Int? ->
            if (color != null) {
                (itemData.value as? LayerItemInfo.LayerItemRect)?.let {
                    itemData.value = it.copy(color = color.toLayerColor())
                }
            }
        }

        // The picker opens on the current ARGB color, or on null when the item is not a rectangle.
        colorPicker.launch((itemData.value as? LayerItemInfo.LayerItemRect)?.color?.toArgb())
    }

    private fun editTextColor() {
        onColorChosen = { color: Int? ->
            if (color != null) {
                (itemData.value as? LayerItemInfo.LayerItemText)?.let {
                    // Only the text color changes, and the other text attributes are kept by the
                    // nested copy.
                    itemData.value = it.copy(text = it.text.copy(color = color.toLayerColor()))
                }
            }
        }

        colorPicker.launch((itemData.value as? LayerItemInfo.LayerItemText)?.text?.color?.toArgb())
    }

    /**
     * The expression body returns null when no text size field exists. The new size replaces
     * fontSize in whole points, and non-integer input is ignored.
     */
    private fun editTextSize(): Unit? = textSizeField?.let {
        onNameChosen = { size: String? ->
            val t = (itemData.value as? LayerItemInfo.LayerItemText)
            if (t != null && size != null) {
                size.toIntOrNull()?.let { v ->
                    itemData.value = t.copy(text = t.text.copy(fontSize = v))
                }
            }
        }

        propertyEditor.launch(PropertyEdit(it.title, ptUnit, (itemData.value as? LayerItemInfo.LayerItemText)?.text?.fontSize?.toString()))
    }

    /**
     * Null or blank text is ignored. The item must still be a text item when the result arrives.
     */
    private fun editText(): Unit? = textField?.let {
        onNameChosen = { text: String? ->
            val t = (itemData.value as? LayerItemInfo.LayerItemText)
            if (t != null && text != null && text.isNotBlank())
                itemData.value = t.copy(text = t.text.copy(text = text))
        }

        propertyEditor.launch(PropertyEdit(it.title, null, (itemData.value as? LayerItemInfo.LayerItemText)?.text?.text))
    }

    private fun editFontFace(): Unit? = fontFaceField?.let {
        // The font picker has its own callback slot, so a pending name or color edit does not take
        // the chosen font.
        onFontChosen = { font: String ->
            val t = (itemData.value as? LayerItemInfo.LayerItemText)
            if (t != null)
                itemData.value = t.copy(text = t.text.copy(fontName = font))
        }

        fontPicker.launch((itemData.value as? LayerItemInfo.LayerItemText)?.text?.fontName)
    }

    private fun alignmentChanged(align: LayerItemInfo.LayerTextAlign?) {
        (itemData.value as? LayerItemInfo.LayerItemText)?.let {
            // A null alignment is stored as LEFT, which matches the default shown by the refresh.
            // Non-text items are ignored.
            itemData.value = it.copy(text = it.text.copy(align = align ?: LayerItemInfo.LayerTextAlign.LEFT))
        }
    }

    /**
     * This carries the dialog title, the optional unit suffix and the starting text to the
     * property editor launcher. It is Serializable so it can pass through that launcher.
     */
    class PropertyEdit(val title: String, val unit: String?, val initialValue: String?) : Serializable

    /**
     * Each field groups its title, its displayed state and the click source that starts its edit.
     */
    class EditorField<T>(val title: String, val state: MutableValue<T>, val binding: ButtonHost)
}
