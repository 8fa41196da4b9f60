/*
 * Adapts a SimpleSource to MutableValue: reads return its items, and writes are cast to List and
 * passed to updateContent.
 */
package framework.context.list.adapter.source

import app.reactive.MutableValue

class ValueBridge(private val source: SimpleSource<Any?, Any?>) : MutableValue<Any?> {
    override fun getValue(): Any? {
            return source.items
        }
    override fun setValue(value: Any?) {
            source.updateContent(value as List<*>)
        }
}
