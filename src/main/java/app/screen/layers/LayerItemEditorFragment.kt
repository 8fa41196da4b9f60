/*
 * Builds a list of property rows for the host's current layer item when the view is created, then
 * hands the rows' adapters to a LayerItemEditorPresenter. Which rows exist depends on the item's
 * type at that moment. Text items get colour, content, size, font and alignment rows, rect items
 * get a colour row, and every item gets bounds and name rows. The fragment also supplies the
 * colour and font picker adapters and owns the dialog used to edit a single property.
 */
package app.screen.layers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import app.components.system.BaseFragment

import com.recngo.release.R

import domain.model.LayerItemInfo
import domain.model.ProjectInfo

import app.reactive.ObservableValue

import coloradapter.ColorImageAdapter

import framework.viewmodel.adapter.control.ButtonAdapter
import framework.viewmodel.adapter.dialog.InputDialogAdapter
import framework.viewmodel.adapter.selector.HorizontalSelectorSlider
import framework.viewmodel.adapter.text.EditTextAdapter
import framework.viewmodel.adapter.text.TextViewAdapter

class LayerItemEditorFragment : BaseFragment<Unit>(R.layout.layer_editor_item_editor_fragment),
                                ColorPicker.AdapterProvider, FontPicker.AdapterProvider
{
	// The parent fragment or activity must implement this. itemState is read here to choose the
	// rows and is given to the presenter, and itemEditorClosed is called by the back button.
	interface LayerItemHost
	{
		val projectInfo : ProjectInfo?
		val itemState : ObservableValue<LayerItemInfo?>

		fun itemEditorClosed()
	}


	private val colorPickerHost = ColorPicker.Adapter(this)
	private val fontPickerHost = FontPicker.Adapter(this)
	// Text input dialog for one property. The first lambda fills the inflated layout from a
	// PropertyEdit, and the next two give the button labels. The last one maps a cancel or a null
	// input to null.
	private val editPropertyDialog: InputDialogAdapter<LayerItemEditorFragment, LayerItemEditorPresenter.PropertyEdit, String?> = InputDialogAdapter(
	this,
	{
		layout, property ->
		layout.findViewById<TextView>(R.id.title)!!.text = property.title
		layout.findViewById<TextView>(R.id.unit)!!.text = property.unit ?: ""
		EditTextAdapter(layout.findViewById<EditText>(R.id.input)!!).apply { value = property.initialValue }
	},
	{ this.getString(R.string.layer_editor_dialog_save) },
	{ this.getString(R.string.layer_editor_dialog_cancel) },
	{ this.editPropertyDialog },
	{ _, value, ok -> if (value == null || !ok) null else value })


	override fun onViewCreated(view : View, savedInstanceState : Bundle?)
	{
		// The parent fragment is tried first, then the activity. If neither is a host, creation
		// fails.
		val host = parentFragment as? LayerItemHost ?: activity as? LayerItemHost
		           ?: throw IllegalStateException("Neither parent fragment, nor parent activity is a layer item editor host.")
		val properties = view.findViewById<ViewGroup>(R.id.item_properties)!!
		// The item type is read only once, here. A later change to the item's type does not add or
		// remove rows, because rows are built only in this method.
		val isTextItem = host.itemState.value is LayerItemInfo.LayerItemText

		// Rows are appended to properties in call order, so the order of these calls is the order
		// on screen. For items that are not text, all five text fields are null.
		val textColor = if (isTextItem) createColorProperty(properties, R.string.layer_editor_text_color, true) else null
		val textValue = if (isTextItem) createTextProperty(properties, R.layout.layer_editor_item_property_long_text, R.string.layer_editor_text_content, true) else null
		val textSize = if (isTextItem) createTextProperty(properties, R.layout.layer_editor_item_property_simple, R.string.layer_editor_text_size, true) else null
		val fontFamily = if (isTextItem) createTextProperty(properties, R.layout.layer_editor_item_property_simple, R.string.layer_editor_text_font_name, true) else null
		val textAlignment = if (isTextItem)
		{
			val alignRow = LayoutInflater.from(properties.context).inflate(R.layout.layer_editor_item_property_alignment, properties, false)
			alignRow.findViewById<TextView>(R.id.title)!!.setText(R.string.layer_editor_text_align)
			properties.addView(alignRow)
			// Each alignment value is paired with its button view. The slider gets these pairs,
			// the selector view and both separators.
			val textAlignValues = listOf<Pair<LayerItemInfo.LayerTextAlign, View>>(
					LayerItemInfo.LayerTextAlign.LEFT to alignRow.findViewById(R.id.left)!!,
					LayerItemInfo.LayerTextAlign.CENTER to alignRow.findViewById(R.id.center)!!,
					LayerItemInfo.LayerTextAlign.RIGHT to alignRow.findViewById(R.id.right)!!)
			HorizontalSelectorSlider(alignRow.findViewById(R.id.slider)!!,
			                         textAlignValues,
			                         alignRow.findViewById(R.id.selector)!!,
			                         listOf(alignRow.findViewById(R.id.separator1)!!, alignRow.findViewById<View>(R.id.separator2)!!))
		}
		else
		{
			null
		}

		val isImageItem = host.itemState.value is LayerItemInfo.LayerItemImage
		// A rect item gets a colour row with no separator, unlike the text colour row.
		val rectColor = if (host.itemState.value is LayerItemInfo.LayerItemRect) createColorProperty(properties, R.string.layer_editor_rect_color, false)
		                else null

		// Every item type gets the bounds and name rows. Only height has no separator, because it
		// is the last row before the layer section title.
		addSectionTitle(properties, R.string.layer_editor_bounds_title)
		val boundsLeftValue = createTextProperty(properties, R.layout.layer_editor_item_property_simple, R.string.layer_editor_bounds_left, true)
		val boundsTopValue = createTextProperty(properties, R.layout.layer_editor_item_property_simple, R.string.layer_editor_bounds_top, true)
		val boundsWidthValue = createTextProperty(properties, R.layout.layer_editor_item_property_simple, R.string.layer_editor_bounds_width, true)
		val boundsHeightValue = createTextProperty(properties, R.layout.layer_editor_item_property_simple, R.string.layer_editor_bounds_height, false)

		addSectionTitle(properties, R.string.layer_editor_layer_title)
		val layerNameValue = createTextProperty(properties, R.layout.layer_editor_item_property_long_text, R.string.layer_editor_layer_name_short, true)

		// Without project info, no presenter is created and nothing binds the rows to the item,
		// though the back button still works. The canvas size comes from the project's video
		// dimensions.
		host.projectInfo.let { info ->
			if (info != null) {
				presenters += LayerItemEditorPresenter(interactor = interactor(),
										   itemData = host.itemState,
										   canvasWidth = info.videoWidth,
										   canvasHeight = info.videoHeight,
										   nameField = layerNameValue,
										   leftField = boundsLeftValue,
										   topField = boundsTopValue,
										   widthField = boundsWidthValue,
										   heightField = boundsHeightValue,
										   textColorField = textColor,
										   textField = textValue,
										   textSizeField = textSize,
										   fontFaceField = fontFamily,
										   textAlignField = textAlignment,
										   rectColorField = rectColor,
										   propertyEditor = editPropertyDialog,
										   fontPicker = fontPickerHost,
										   colorPicker = colorPickerHost)
			}
		}
		ButtonAdapter(view.findViewById<View>(R.id.back)!!) { host.itemEditorClosed() }
	}

	// Inflates a colour row and appends it, plus an optional separator. It returns a field with
	// the resolved title, a colour adapter on the color view, and the whole row as its button.
	private fun createColorProperty(properties : ViewGroup, titleResource : Int, hasSeparator : Boolean) : LayerItemEditorPresenter.EditorField<Int>
	{
		val inflater = LayoutInflater.from(properties.context)
		val layout = inflater.inflate(R.layout.layer_editor_item_property_color, properties, false)
		layout.findViewById<TextView>(R.id.title)!!.setText(titleResource)
		properties.addView(layout)
		if (hasSeparator)
		{
			// With attachToRoot set to true, the separator is added straight to properties.
			inflater.inflate(R.layout.layer_editor_item_separator, properties, true)
		}
		return LayerItemEditorPresenter.EditorField(getString(titleResource),
		                                            ColorImageAdapter(layout.findViewById(R.id.color)!!),
		                                            ButtonAdapter(layout))
	}

	// Works like createColorProperty, except that the layout resource is passed in and the value
	// is shown through a TextViewAdapter.
	private fun createTextProperty(properties : ViewGroup, resource : Int, titleResource : Int, hasSeparator : Boolean) : LayerItemEditorPresenter.EditorField<String?>
	{
		val inflater = LayoutInflater.from(properties.context)
		val layout = inflater.inflate(resource, properties, false)
		layout.findViewById<TextView>(R.id.title)!!.setText(titleResource)
		properties.addView(layout)
		if (hasSeparator)
		{
			inflater.inflate(R.layout.layer_editor_item_separator, properties, true)
		}
		return LayerItemEditorPresenter.EditorField(getString(titleResource),
		                                            TextViewAdapter(layout.findViewById(R.id.value)),
		                                            ButtonAdapter(layout))
	}

	private fun addSectionTitle(properties : ViewGroup, resource : Int)
	{
		val inflater = LayoutInflater.from(properties.context)
		val layout = inflater.inflate(R.layout.layer_editor_item_property_section_title, properties, false)
		layout.findViewById<TextView>(R.id.title)!!.setText(resource)
		properties.addView(layout)
	}

	// adapter() serves ColorPicker and the adapter property serves FontPicker. Both return
	// instances built when the fragment is constructed.
	override fun adapter() = colorPickerHost
	override val adapter get() = fontPickerHost
}
