/*
 * Forwards a removal at index to source's removeItem; the item argument is ignored.
 */
package framework.context.list.adapter.source

private class RepositorySourceObserveCache4: (Int, Any) -> Unit {
    @JvmField var source: RepositorySource<Any, Any>? = null
    override fun invoke(index: Int, item: Any) { source!!.removeItem(index) }
}
