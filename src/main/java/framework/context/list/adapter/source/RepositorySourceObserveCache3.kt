/*
 * Forwards a replacement at index to receiver's update, which notifies its adapter.
 */
package framework.context.list.adapter.source

private class RepositorySourceObserveCache3: (Int, Any) -> Unit {
    @JvmField var receiver: RepositorySource<Any, Any>? = null
    override fun invoke(index: Int, item: Any) { receiver!!.update(index, item) }
}
