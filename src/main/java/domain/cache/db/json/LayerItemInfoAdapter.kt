/*
 * Converts the three LayerItemInfo kinds to and from JSON. Every item shares id, name and a
 * position stored as flat left, top, width and height floats. A "type" string selects the kind:
 * "image" adds uri and aspect, "rect" adds a nested color, and "text" adds a nested text object
 * holding its own color. Reading and writing must agree on key names and type strings.
 */
package domain.cache.db.json

import domain.model.LayerItemInfo
import domain.model.LayerItemInfo.LayerColor
import domain.model.LayerItemInfo.LayerItemImage
import domain.model.LayerItemInfo.LayerItemRect
import domain.model.LayerItemInfo.LayerItemText
import domain.model.LayerItemInfo.LayerText
import domain.model.LayerItemInfo.LayerTextAlign
import domain.model.LayerItemInfo.Position

import framework.backend.parse.BaseTypeAdapter
import framework.backend.parse.GsonContext
import framework.backend.parse.JsonReadContext
import framework.backend.parse.JsonWriteContext

import reflect.TypeRef

class LayerItemInfoAdapter(context: GsonContext) : BaseTypeAdapter<LayerItemInfo>(context, TypeRef(LayerItemInfo::class.java)) {

    override fun readValue(context: JsonReadContext): LayerItemInfo {
        val id = context.getString("id")
        val name = context.getString("name")
        val top = context.getFloat("top")
        val left = context.getFloat("left")
        val width = context.getFloat("width")
        val height = context.getFloat("height")

        // An unknown type string, for example "circle", falls to invalidType, whose result fills
        // the return value.
        return when (context.getString("type")) {
            "image" -> LayerItemImage(
                id, name, Position(left, top, width, height),
                uri = context.getString("uri"),
                aspect = context.optFloat("aspect", false)
            )
            "rect" -> LayerItemRect(
                id, name, Position(left, top, width, height),
                context.readColor()
            )
            "text" -> LayerItemText(
                id, name, Position(left, top, width, height),
                context.getNested("text").readLayerText()
            )
            else -> context.invalidType("type")
        }
    }

    /**
     * Rect and text items both store colour as a nested "color" object with four float channels.
     * This reads it from whichever context it is called on: the item itself for rects, or the
     * nested text object for text items.
     */
    private fun JsonReadContext.readColor() = getNested("color").run {
        LayerColor(getFloat("red"), getFloat("green"), getFloat("blue"), getFloat("alpha"))
    }

    /**
     * Arguments are positional. A fontSize absent from the JSON ends in missingField, and an align
     * other than left, center or right ends in invalidType.
     */
    private fun JsonReadContext.readLayerText() = LayerText(
        getString("text"),
        readColor(),
        optInt("fontSize", true) ?: missingField("fontSize"),
        getString("fontName"),
        when (getString("align")) {
            "left" -> LayerTextAlign.LEFT
            "center" -> LayerTextAlign.CENTER
            "right" -> LayerTextAlign.RIGHT
            else -> invalidType("align")
        }
    )

    private fun LayerItemInfo.writeLayerItemInfo(context: JsonWriteContext) {
        context.string("id", id)
        context.string("name", name)

        context.float("left", position.left)
        context.float("top", position.top)
        context.float("width", position.width)
        context.float("height", position.height)

        // This when is an expression with no else branch, so the compiler requires it to cover
        // every LayerItemInfo subtype. A new subtype must also be added to the block below and to
        // readValue's type switch.
        context.string("type", when (this) {
            is LayerItemImage -> "image"
            is LayerItemRect -> "rect"
            is LayerItemText -> "text"
        })
        when (this) {
            is LayerItemImage -> {
                context.string("uri", uri)
                context.float("aspect", aspect)
            }
            is LayerItemRect -> {
                // Uses the same keys as readColor, so a written rect reads back with its colour.
                context.obj("color") {
                    float("red", color.red)
                    float("green", color.green)
                    float("blue", color.blue)
                    float("alpha", color.alpha)
                }
            }
            is LayerItemText -> {
                context.obj("text") {
                    string("text", text.text)
                    obj("color") {
                        float("red", text.color.red)
                        float("green", text.color.green)
                        float("blue", text.color.blue)
                        float("alpha", text.color.alpha)
                    }
                    // The font size goes straight to the underlying writer as a number
                    writer.name("fontSize").value(text.fontSize)
                    string("fontName", text.fontName)
                    // These lowercase names are the strings readLayerText maps back to the enum.
                    string("align", when (text.align) {
                        LayerTextAlign.LEFT -> "left"
                        LayerTextAlign.CENTER -> "center"
                        LayerTextAlign.RIGHT -> "right"
                    })
                }
            }
        }
    }

    override fun writeValue(json: JsonWriteContext, value: LayerItemInfo) {
        value.writeLayerItemInfo(json)
    }
}
