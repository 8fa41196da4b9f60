package lists

/** Small list builders. */
object Lists {
    /**
     * The spread copies the vararg array, so later changes to it do not reach the list.
     */
    fun <T> of(vararg items: T): List<T> = listOf(*items)
}
