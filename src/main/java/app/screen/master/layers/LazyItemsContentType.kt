/*
 * Turns an index into contentType(items[index]), and an index outside items throws.
 */
package app.screen.master.layers

class LazyItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
