/*
 * Forwards each full list to receiver's updateContent; receiver must be set first.
 */
package framework.context.list.adapter.source

private class RepositorySourceObserveCache1: (List<Any>) -> Unit {
    @JvmField var receiver: RepositorySource<Any, Any>? = null
    override fun invoke(list: List<Any>) = receiver!!.updateContent(list)
}
