/*
 * Key function that returns null for any item it is given.
 */
package app.screen.master.layers

object LazyItemsKeyNull : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
