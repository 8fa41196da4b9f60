/*
 * Reference equality check for two items, matching a source's same signature.
 */
package framework.context.list.adapter.source

internal object SimpleSourceIdentity: (Any, Any) -> Boolean {
    override fun invoke(item1: Any, item2: Any): Boolean {
        return item1 === item2
    }
}
