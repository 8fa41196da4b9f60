/*
 * An AbstractSource that compares items with == and exposes its item list as a MutableValue
 * through ValueBridge; refresh does nothing.
 */
package framework.context.list.adapter.source

import app.reactive.MutableValue

class SimpleSource<K, V>(
    key: V.() -> K,
) : AbstractSource<K, V>(
    key = key,
    same = { first, second -> first == second },
) {
    @Suppress("UNCHECKED_CAST")
    val dataModel = ValueBridge(this as SimpleSource<Any?, Any?>) as MutableValue<List<V>>

    override fun refresh(): Unit = Unit
}
