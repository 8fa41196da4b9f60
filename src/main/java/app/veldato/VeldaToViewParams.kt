/*
 * Holds optional, mostly nullable display settings for a view: drawables for four sides given as
 * resource ids or Drawable objects, an RTL flag, padding, icon size, tint colour and width, height
 * or square size resources.
 */
package app.veldato

import android.graphics.drawable.Drawable

data class VeldaToViewParams(
    var drawableStartRes: Int? = null,
    var drawableEndRes: Int? = null,
    var drawableBottomRes: Int? = null,
    var drawableTopRes: Int? = null,
    var drawableStart: Drawable? = null,
    var drawableEnd: Drawable? = null,
    var drawableBottom: Drawable? = null,
    var drawableTop: Drawable? = null,
    var isRtlLayout: Boolean = false,
    val compoundDrawablePadding: Int? = null,
    val iconWidth: Int? = null,
    val iconHeight: Int? = null,
    var compoundDrawablePaddingRes: Int? = null,
    var tintColor: Int? = null,
    var widthRes: Int? = null,
    var heightRes: Int? = null,
    var squareSizeRes: Int? = null
)
