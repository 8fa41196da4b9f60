/*
 * Shows a ColorData value as a swatch and label pair. The image is tinted with the colour through
 * an SRC_IN filter, and the label shows the colour's hex code.
 */
package app.screen.layers

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.widget.ImageView
import android.widget.TextView

import colorbinder.ColorDataBinder
import colordata.ColorData

class ColorSwatchBinder(val swatch : ImageView, val label : TextView) : ColorDataBinder
{
	override fun bind(item : ColorData)
	{
		swatch.colorFilter = PorterDuffColorFilter(item.color, PorterDuff.Mode.SRC_IN)
		// Fully opaque colours are shown without the alpha prefix
		label.text = if (item.argb[0] == 255) item.hexCode.substring(2) else item.hexCode
	}
}
