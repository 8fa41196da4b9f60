package framework.context.list.adapter.source

import app.reactive.MutableValue

class ValueBridge(private val source: SimpleSource<Any?, Any?>) : MutableValue<Any?> {
    override var value: Any?
        get() {
            return source.items
        }
        set(value) {
            // The assigned value must be a List, or the cast throws ClassCastException before the
            // source is touched.
            source.replaceItems(value as List<*>)
        }
}
