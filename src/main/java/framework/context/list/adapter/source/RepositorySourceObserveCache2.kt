/*
 * Forwards an insert at index to receiver's insert, which notifies its adapter.
 */
package framework.context.list.adapter.source

private class RepositorySourceObserveCache2: (Int, Any) -> Unit {
    @JvmField var receiver: RepositorySource<Any, Any>? = null
    override fun invoke(index: Int, item: Any) { receiver!!.insert(index, item) }
}
