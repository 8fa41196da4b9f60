/*
 * Forwards a move to receiver, always with adapter notification enabled.
 */
package framework.context.list.adapter.source

private class RepositorySourceObserveCache5: (Int, Int) -> Unit {
    @JvmField var receiver: RepositorySource<Any, Any>? = null
    override fun invoke(from: Int, to: Int) { receiver!!.move(from, to, true) }
}
