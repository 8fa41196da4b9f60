/*
 * Models canvas layers as a closed set of image, text and rectangle variants that share an id,
 * name, position and optional aspect. Each variant is an immutable data class, so moving or
 * resizing a layer goes through withPosition, which returns a copy with only the position
 * replaced. Text and rectangle layers always report a null aspect.
 */
package domain.model

import java.io.Serializable

/**
 * Serializable so a layer can be passed whole; the nested Position, LayerText and LayerColor types
 * implement it as well.
 */
sealed interface LayerItemInfo : Serializable {
    val id: String
    val name: String
    val position: Position
    /**
     * Only image layers can hold a non-null value here; the text and rectangle variants fix it to
     * null.
     */
    val aspect: Float?

    data class Position(
        val left: Float,
        val top: Float,
        val width: Float,
        val height: Float,
    ) : Serializable

    /**
     * Returns a new layer of the same variant and leaves the receiver unchanged.
     */
    fun withPosition(position: Position): LayerItemInfo

    data class LayerItemImage(
        override val id: String,
        override val name: String,
        override val position: Position,
        override val aspect: Float?,
        val uri: String,
    ) : LayerItemInfo {
        override fun withPosition(position: Position): LayerItemInfo = copy(
            position = position
        )
    }

    data class LayerItemText(
        override val id: String,
        override val name: String,
        override val position: Position,
        val text: LayerText,
    ) : LayerItemInfo {
        override val aspect: Float?
            get() = null

        override fun withPosition(position: Position): LayerItemInfo = copy(
            position = position
        )
    }

    data class LayerItemRect(
        override val id: String,
        override val name: String,
        override val position: Position,
        val color: LayerColor,
    ) : LayerItemInfo {
        override val aspect: Float?
            get() = null

        override fun withPosition(position: Position): LayerItemInfo = copy(
            position = position
        )
    }

    data class LayerText(
        val text: String,
        val color: LayerColor,
        val fontSize: Int,
        val fontName: String,
        val align: LayerTextAlign,
    ) : Serializable

    enum class LayerTextAlign {
        LEFT,
        CENTER,
        RIGHT,
    }

    data class LayerColor(
        val red: Float,
        val green: Float,
        val blue: Float,
        val alpha: Float,
    ) : Serializable {
        // Packs the 0..1 channel values into a single ARGB int.
        fun toArgb(): Int {
            // Each channel is scaled to 0..255 and rounded half up: 0.5f gives 127.5 + 0.5 = 128.
            val (r, g, b, a) = arrayOf(red, green, blue, alpha).map { (it * 255.0f + 0.5f).toInt() }
            // Alpha goes in the top byte, so opaque red (1, 0, 0, 1) packs to 0xFFFF0000.
            return (a shl 24) or (r shl 16) or (g shl 8) or b
        }
    }
}
