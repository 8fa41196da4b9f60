/*
 * Builds a ColorStateList from a selector XML resource. inflate moves the parser to the root start
 * tag and hands off to inflateSelector, which walks the selector's direct item children in order.
 * For each item it resolves a base color, following a nested color state list resource to its
 * default color. It then scales the alpha, can move the color to a requested CIE L* tone with a
 * nested binary search over chroma and lightness, and turns the item's remaining boolean
 * attributes into a state spec. Colors and specs grow in parallel arrays that are copied to exact
 * size at the end.
 */
package framework.color

import android.content.res.ColorStateList
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.Color
import android.os.Build
import android.util.AttributeSet
import android.util.StateSet
import android.util.TypedValue
import android.util.Xml
import colorutil.ColorMath
import com.recngo.release.R
import common.CommonUtils
import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

object ColorStateListInflater {
    /**
     * inflateSelector reuses one TypedValue per thread, so resource lookups do not allocate one
     * for every item, and concurrent inflations on other threads never share it.
     */
    val tempValue = ThreadLocal<TypedValue>()

    @Throws(XmlPullParserException::class, IOException::class)
    fun inflate(resources: Resources, parser: XmlPullParser, theme: Resources.Theme?): ColorStateList {
        val attrs = Xml.asAttributeSet(parser)

        var type: Int
        // Skip ahead to the first start tag
        do {
            type = parser.next()
        } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT)
        // Reaching END_DOCUMENT first means the XML has no element at all.
        if (type != XmlPullParser.START_TAG) {
            throw XmlPullParserException("No start tag found")
        }
        return inflateSelector(resources, parser, attrs, theme)
    }

    @Throws(XmlPullParserException::class, IOException::class)
    fun inflateSelector(resources: Resources, parser: XmlPullParser, attrs: AttributeSet,
            theme: Resources.Theme?): ColorStateList {
        val tagName = parser.name
        if (tagName != "selector") {
            throw XmlPullParserException(parser.positionDescription + ": invalid color state list tag " + tagName)
        }
        var colorBlendAttr: TypedArray
        // Items must sit exactly one level below the selector. The loop ends at END_DOCUMENT or at
        // an end tag shallower than this, which is the selector's own closing tag.
        val innerDepth = parser.depth + 1
        // Both arrays start with room for 20 items and are grown together further down.
        var defaultColorStateSpecs = arrayOfNulls<IntArray>(20)
        var defaultColors = IntArray(20)
        var i = 0
        while (true) {
            val type = parser.next()
            val depth = parser.depth
            if (type == XmlPullParser.END_DOCUMENT || depth < innerDepth && type == XmlPullParser.END_TAG) {
                break
            }
            // Text, end tags, deeper nested elements and children other than item are skipped.
            if (type != XmlPullParser.START_TAG || depth > innerDepth || parser.name != "item") continue

            val itemAttrs = CommonUtils.COLOR_ATTRS
            // Without a theme, theme attribute references in the item cannot be resolved, so plain
            // obtainAttributes is used.
            colorBlendAttr = when (theme) {
                null -> resources.obtainAttributes(attrs, itemAttrs)
                else -> theme.obtainStyledAttributes(attrs, itemAttrs, 0, 0)
            }
            // Index 0 is read as the base color. When it names a resource, the resource type
            // decides between a plain color and a nested color state list.
            val baseColorResId = colorBlendAttr.getResourceId(0, -1)
            val baseColor = if (baseColorResId != -1) {
                var value = tempValue.get()
                if (value == null) {
                    value = TypedValue()
                    tempValue.set(value)
                }
                // resolve=true follows references, so value.type describes the final resource.
                resources.getValue(baseColorResId, value, true)
                if (value.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT) {
                    colorBlendAttr.getColor(0, -0xff01)
                } else try {
                    // A non-color resource is inflated recursively as its own selector and only
                    // its default color is kept. Any failure falls back to reading index 0
                    // directly.
                    inflate(resources, resources.getXml(baseColorResId), theme).defaultColor
                } catch (e: Exception) {
                    colorBlendAttr.getColor(0, -0xff01)
                }
            } else {
                colorBlendAttr.getColor(0, -0xff01)
            }
            var colorBlendAlpha = 1.0f
            // Index 1 takes precedence over index 3 as the alpha multiplier. With neither present,
            // the multiplier stays 1.0 and alpha is unchanged.
            if (colorBlendAttr.hasValue(1)) {
                colorBlendAlpha = colorBlendAttr.getFloat(1, 1.0f)
            } else if (colorBlendAttr.hasValue(3)) {
                colorBlendAlpha = colorBlendAttr.getFloat(3, 1.0f)
            }
            // Index 2 is only consulted on SDK 31 and above; otherwise index 4 is used. A missing
            // value yields -1, which disables the L* override below.
            val targetL = if (Build.VERSION.SDK_INT >= 31 && colorBlendAttr.hasValue(2)) {
                colorBlendAttr.getFloat(2, -1.0f)
            } else {
                colorBlendAttr.getFloat(4, -1.0f)
            }
            // Everything needed from the typed array has been copied into locals, so it is
            // recycled before the state loop.
            colorBlendAttr.recycle()
            val attrCount = attrs.attributeCount
            val stateSpec = IntArray(attrCount)
            var index = 0

            for (j in 0 until attrCount) {
                val attrResId = attrs.getAttributeNameResource(j)
                // Color, alpha and lStar attributes describe the color; every other attribute
                // becomes a state. A true value keeps the attribute id and false stores its
                // negation, which ColorStateList reads as a state that must be absent. For
                // example, state_enabled="false" stores -state_enabled.
                if (attrResId != android.R.attr.color && attrResId != android.R.attr.alpha && attrResId != R.attr.alpha && attrResId != R.attr.lStar) {
                    val stateResId = if (attrs.getAttributeBooleanValue(j, false)) attrResId else -attrResId
                    stateSpec[index++] = stateResId
                }
            }

            // Shrinks the spec to the index entries actually filled.
            val trimmedStateSpec = StateSet.trimStateSet(stateSpec, index)
            // Only targets within 0..100 inclusive count as an L* override.
            val lStarOverride = targetL >= 0.0f && targetL <= 100.0f
            val finalResolvedColor: Int = if (colorBlendAlpha != 1.0f || lStarOverride) {
                // Scales the base alpha with rounding and clamps it. For example, alpha 255 with
                // multiplier 0.5 gives (127.5 + 0.5).toInt() = 128.
                val coerceInAlpha = (Color.alpha(baseColor) * colorBlendAlpha + 0.5f).toInt().coerceIn(0, 255)

                val resolvedColor = run lStar@{
                    if (!lStarOverride) {
                        return@lStar baseColor
                    }
                    val originalLabC = LabColor.fromInt(baseColor)
                    val originalHue = originalLabC.hue
                    val originalChroma = originalLabC.chroma
                    val viewingConditions = ViewingConditions.DEFAULT

                    // Near-gray colors (chroma below 1) and targets that round to 0 or 100 skip
                    // the search and use the gray of that L* directly.
                    if (originalChroma >= 1.0f && Math.round(targetL) > 0 && Math.round(targetL) < 100) {
                        // Hue is clamped into 0..360 before colors are rebuilt from LCh.
                        val clampedHue = if (originalHue < 0.0f) 0.0f else Math.min(360.0f, originalHue)
                        var upperBound = originalChroma
                        var lowerBound = 0.0f
                        var answer: LabColor? = null
                        // The first pass tries the original chroma. Only if it misses does the
                        // search narrow between 0 and the original chroma: chroma 40 is retried at
                        // 20, then at 30 or 10, until the bounds are less than 0.4 apart.
                        var attempt = true
                        var chroma = originalChroma

                        // Binary search over chroma; each step binary searches the lightness that hits the target L*
                        while (Math.abs(lowerBound - upperBound) >= 0.4f) {
                            var left = 0.0f
                            var right = 100.0f
                            var rightAnswer: LabColor? = null

                            // Both deltas start high, so the early exit below fires only after an
                            // exact hit has been recorded.
                            var leftInitialDelta = 1000.0f
                            var rightInitialDelta = 1000.0f
                            // Narrows lightness until the interval is at most 0.01 wide.
                            while (Math.abs(right - left) > 0.01f) {
                                val midLightness = (right - left) / 2.0f + left
                                val midp = LabColor.fromLch(midLightness, chroma, clampedHue).toColor(viewingConditions)

                                val rL = ColorMath.linearizeChannel(Color.red(midp))
                                val gL = ColorMath.linearizeChannel(Color.green(midp))
                                val bL = ColorMath.linearizeChannel(Color.blue(midp))

                                // y is the relative luminance scaled to 0..1
                                val y = (rL * ColorMath.RGB_TO_XYZ[1][0] + gL * ColorMath.RGB_TO_XYZ[1][1] + bL * ColorMath.RGB_TO_XYZ[1][2]) / 100.0f

                                // Standard CIE L* from relative luminance: a linear segment below
                                // the small threshold and a cube root above it.
                                val fy = if (y <= 0.008856452f) y * 903.2963f else Math.cbrt(y.toDouble()).toFloat() * 116.0f - 16.0f

                                val lDelta = Math.abs(targetL - fy)
                                // A candidate counts only if its L* is within 0.2 of the target
                                // and rebuilding it at the clamped hue moves it by at most 1 in
                                // the chromaDelta measure. This rejects candidates whose hue
                                // drifted.
                                if (lDelta < 0.2f) {
                                    val midLc = LabColor.fromInt(midp)
                                    val next = LabColor.fromLch(midLc.lStar, midLc.chroma, clampedHue)
                                    val dX = midLc.x.toFloat() - next.x.toFloat()
                                    val dY = midLc.y.toFloat() - next.y.toFloat()
                                    val dZ = midLc.z.toFloat() - next.z.toFloat()
                                    val chromaDelta = (Math.pow(Math.sqrt((dZ * dZ + (dY * dY + dX * dX)).toDouble()),
                                            0.63) * 1.41).toFloat()
                                    if (chromaDelta <= 1.0f) {
                                        rightInitialDelta = lDelta
                                        leftInitialDelta = chromaDelta
                                        rightAnswer = midLc
                                    }
                                }

                                // Stops early only when a candidate matched both measures exactly.
                                if (rightInitialDelta == 0.0f && leftInitialDelta == 0.0f) {
                                    break
                                }

                                // Lightness below the target means the answer lies above
                                // midLightness.
                                if (fy < targetL) {
                                    left = midLightness
                                } else {
                                    right = midLightness
                                }
                            }

                            if (attempt) {
                                if (rightAnswer != null) {
                                    // The original chroma already reaches the target tone
                                    return@lStar rightAnswer.toColor(viewingConditions)
                                }
                                // A failed first pass leaves the bounds unchanged, so the next
                                // chroma tried is half the original.
                                attempt = false
                            } else if (rightAnswer == null) {
                                // A miss means this chroma is too high to reach the tone. A hit
                                // raises the lower bound and keeps the match as the best answer so
                                // far.
                                upperBound = chroma
                            } else {
                                answer = rightAnswer
                                lowerBound = chroma
                            }

                            val binaryMidpoint = (upperBound - lowerBound) / 2.0f
                            chroma = lowerBound + binaryMidpoint
                        }
                        when (answer) {
                            // If no chroma reached the tone, the gray of the target L* is used.
                            null -> ColorMath.argbFromLstar(targetL)
                            else -> answer.toColor(viewingConditions)
                        }
                    } else ColorMath.argbFromLstar(targetL)
                }
                // The resolved RGB keeps the scaled alpha in place of its own alpha.
                resolvedColor and 0xFFFFFF or (coerceInAlpha shl 24)
            } else {
                baseColor
            }
            i += 1
            // Grows to 8 slots while the count is small, otherwise to twice the count. For
            // example, the 21st item grows the initial 20 slots to 40.
            if (i > defaultColors.size) {
                defaultColors = defaultColors.copyOf(
                        if (i - 1 <= 4) 8 else (i - 1) * 2)
            }
            defaultColors[i - 1] = finalResolvedColor
            if (i > defaultColorStateSpecs.size) {
                defaultColorStateSpecs = defaultColorStateSpecs.copyOf(
                        if (i - 1 > 4) (i - 1) * 2 else 8)
            }
            defaultColorStateSpecs[i - 1] = trimmedStateSpec
        }
        // Copies the filled prefix into exact-size arrays, so an empty selector yields a list with
        // no states. ColorStateList uses the first spec that matches, so item order from the XML
        // matters.
        val colors = IntArray(i)
        val stateSpecs = arrayOfNulls<IntArray>(i)
        System.arraycopy(defaultColors, 0, colors, 0, i)
        System.arraycopy(defaultColorStateSpecs, 0, stateSpecs, 0, i)
        return ColorStateList(stateSpecs, colors)
    }
}
