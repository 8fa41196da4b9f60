package framework.context.list.adapter.source

class SimpleSource<K, V>(
    key: V.() -> K,
) : AbstractSource<K, V>(
    key = key,
    same = { first, second -> first == second },
) {
    // The unchecked cast lets one bridge expose any typed source as an untyped MutableValue.
    val dataModel = ValueBridge(this as SimpleSource<Any?, Any?>)

    override fun refresh(): Unit = Unit
}
