/*
 * Stores a Transition as a type name plus a duration. TransitionTypeMapper is the single table
 * between names and TransitionType values. The mapper is shared through the companion and is also
 * used by ProjectInfoAdapter for a project's video transition, so changing a name here changes how
 * both are stored.
 */
package domain.cache.db.json

import domain.model.Transition
import framework.backend.parse.BaseTypeAdapter
import framework.backend.parse.GsonContext
import framework.backend.parse.JsonReadContext
import framework.backend.parse.JsonWriteContext
import reflect.TypeRef

class TransitionAdapter(context: GsonContext) : BaseTypeAdapter<Transition>(context, TypeRef(Transition::class.java)) {

    companion object {
        /**
         * One instance serves all callers. The mapper has no fields, so sharing it carries no
         * state from one call to the next.
         */
        val typeMapper = TransitionAdapter.TransitionTypeMapper()
    }

    override fun readValue(reader: JsonReadContext): Transition {
        // An unknown name maps to null, which is routed to invalidType. Whether the result is an
        // Enter or an Exit follows from the TransitionType subtype, not from a separate key.
        val type = typeMapper.fromTypeName(reader.get("type")) ?: reader.invalidType("type")
        val duration = reader.getLong("duration")
        return when (type) {
            is Transition.TransitionType.EnterType -> {
                Transition.Enter(type, duration)
            }
            is Transition.TransitionType.ExitType -> {
                Transition.Exit(type, duration)
            }
        }
    }

    override fun writeValue(json: JsonWriteContext, value: Transition) {
        with (json) {
            // Only the type name and duration are written. Enter versus Exit is rebuilt on read
            // from the subtype the name maps to.
            string("type", typeMapper.toTypeName(value.type))
            number("duration", value.duration)
        }
    }

    // Maps transition types to and from their names in the stored JSON
    class TransitionTypeMapper {

        /**
         * Inverse of toTypeName for the ten known names. Any other string returns null, including
         * the "" that ProjectInfoAdapter uses for no transition.
         */
        fun fromTypeName(type: String): Transition.TransitionType? {
            return when (type) {
                "fade_in" -> Transition.TransitionType.FadeIn
                "fade_out" -> Transition.TransitionType.FadeOut
                "slide_in_from_left" -> Transition.TransitionType.SlideInFromLeft
                "slide_in_from_right" -> Transition.TransitionType.SlideInFromRight
                "slide_in_from_top" -> Transition.TransitionType.SlideInFromTop
                "slide_in_from_bottom" -> Transition.TransitionType.SlideInFromBottom
                "slide_out_to_left" -> Transition.TransitionType.SlideOutToLeft
                "slide_out_to_right" -> Transition.TransitionType.SlideOutToRight
                "slide_out_to_top" -> Transition.TransitionType.SlideOutToTop
                "slide_out_to_bottom" -> Transition.TransitionType.SlideOutToBottom
                else -> null
            }
        }

        /**
         * Accepts null so callers can pass an optional transition; null returns null. Every known
         * type returns the name that fromTypeName accepts, so the two stay in step only if both
         * tables are edited together.
         */
        fun toTypeName(transitionType: Transition.TransitionType?): String? {
            return when (transitionType) {
                is Transition.TransitionType.FadeIn -> "fade_in"
                is Transition.TransitionType.FadeOut -> "fade_out"
                is Transition.TransitionType.SlideInFromLeft -> "slide_in_from_left"
                is Transition.TransitionType.SlideInFromRight -> "slide_in_from_right"
                is Transition.TransitionType.SlideInFromTop -> "slide_in_from_top"
                is Transition.TransitionType.SlideInFromBottom -> "slide_in_from_bottom"
                is Transition.TransitionType.SlideOutToLeft -> "slide_out_to_left"
                is Transition.TransitionType.SlideOutToRight -> "slide_out_to_right"
                is Transition.TransitionType.SlideOutToTop -> "slide_out_to_top"
                is Transition.TransitionType.SlideOutToBottom -> "slide_out_to_bottom"
                null -> null
            }
        }
    }
}
