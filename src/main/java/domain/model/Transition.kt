package domain.model

import java.io.Serializable

sealed interface Transition: Serializable {
    val duration: Long
    val type: TransitionType

    /**
     * Default durations, in the same unit as duration: 1000 for sources, 1500 for layers.
     */
    companion object {
        const val DEFAULT_SOURCE_TRANSITION = 1000L
        const val DEFAULT_LAYER_TRANSITION = 1500L
    }

    /**
     * Enter and Exit restrict type to their own subtype, so an exit effect cannot be used for an
     * enter transition.
     */
    data class Enter(
        override val type: TransitionType.EnterType,
        override val duration: Long
    ): Transition
    data class Exit(
        override val type: TransitionType.ExitType,
        override val duration: Long
    ): Transition

    sealed interface TransitionType {
        sealed interface EnterType : TransitionType {
            companion object {
                /**
                 * Both begin values are 0, so enter and exit effects share the same starting
                 * value.
                 */
                val begin = 0
            }
        }
        sealed interface ExitType : TransitionType {
            companion object {
                val begin = 0
            }
        }

        object EnterEffectC: EnterType
        object EnterEffectE: EnterType
        object EnterEffectH: EnterType
        object EnterEffectG: EnterType
        object EnterEffectF: EnterType

        object ExitEffectD: ExitType
        object ExitEffectI: ExitType
        object ExitEffectL: ExitType
        object ExitEffectK: ExitType
        object ExitEffectJ: ExitType
    }
}
