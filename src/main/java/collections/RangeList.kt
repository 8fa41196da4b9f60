/*
 * Defines a list type whose RangeView exposes a window of another RangeList without copying,
 * reading each index from source after adding offset.
 */
package collections

import androidx.compose.foundation.text.l_2

interface RangeList<E> : List<E> {



    class RangeView<E>(
        val source: RangeList<E>,
        val offset: Int,
        toIndex: Int
    ) : RangeList<E>, AbstractList<E>() {
        private var sliceSize:Int= 0;

        init {
            l_2.t(offset, toIndex,
                source.size)
            sliceSize = toIndex - offset
        }
        override public val size: Int
            get()= sliceSize

        override fun get(index: Int): E {
            l_2.r(index, sliceSize)
            return source.get(index+offset)}

        override fun subList(fromIndex: Int, toIndex: Int): List<E> {
            l_2.t(fromIndex, toIndex, sliceSize)
            // Nested slices stay one level deep because the offsets add up: slicing 2 until 5 of a
            // view at offset 10 reads source 12 until 15.
            return RangeView(source, offset+fromIndex, offset+toIndex)
        }
    }



}
