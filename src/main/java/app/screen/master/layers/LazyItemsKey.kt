/*
 * Turns an index into key(items[index]), and out-of-range indexes throw.
 */
package app.screen.master.layers

class LazyItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
