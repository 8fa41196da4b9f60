package colorbinder

import colordata.ColorData
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener

/** A ColorPickerView listener that is handed each colour the picker selects. */
interface ColorDataBinder : ColorEnvelopeListener {
    fun bind(item: ColorData)

    override fun onColorSelected(envelope: ColorData, fromUser: Boolean) = bind(envelope)
}
