/*
 * Pairs an enter or exit animation with a duration. Enter accepts only EnterType and Exit only
 * ExitType, so a mismatched pair fails to compile.
 */
package domain.model

import java.io.Serializable

sealed interface Transition: Serializable {
    val duration: Long
    val type: TransitionType

    companion object {
        /**
         * Default durations: 1000 for sources and 1500 for layers.
         */
        const val DEFAULT_SOURCE_TRANSITION = 1000L
        const val DEFAULT_LAYER_TRANSITION = 1500L
    }

    data class Enter(
        override val type: TransitionType.EnterType,
        override val duration: Long
    ): Transition
    data class Exit(
        override val type: TransitionType.ExitType,
        override val duration: Long
    ): Transition

    /**
     * EnterType has a fade and four slide-ins, and ExitType mirrors each one.
     */
    sealed interface TransitionType {
        sealed interface EnterType : TransitionType {
            companion object {
                val begin = 0
            }
        }
        sealed interface ExitType : TransitionType {
            companion object {
                val begin = 0
            }
        }

        object FadeIn: EnterType
        object SlideInFromLeft: EnterType
        object SlideInFromRight: EnterType
        object SlideInFromTop: EnterType
        object SlideInFromBottom: EnterType

        object FadeOut: ExitType
        object SlideOutToLeft: ExitType
        object SlideOutToRight: ExitType
        object SlideOutToTop: ExitType
        object SlideOutToBottom: ExitType
    }
}
