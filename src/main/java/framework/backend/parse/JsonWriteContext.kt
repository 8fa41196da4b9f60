/*
 * Emits named fields into the object BaseTypeAdapter has already opened; obj and array nest
 * further objects through the same writer.
 */
package framework.backend.parse

import com.google.gson.stream.JsonWriter

class JsonWriteContext(val writer: JsonWriter) {
    init {
        // Runs on every construction, switching the shared writer to four-space pretty printing.
        writer.setIndent("    ")
    }

    fun string(name: String, value: String?) { writer.name(name).value(value) }
    fun float(name: String, value: Float?) { writer.name(name).value(value) }
    fun long(name: String, value: Long?) { writer.name(name).value(value) }
    fun bool(name: String, value: Boolean?) { writer.name(name).value(value) }
    fun number(name: String, value: Number?) { writer.name(name).value(value) }

    fun obj(name: String, block: JsonWriteContext.() -> Unit) {
        writer.name(name)
        writer.beginObject()
        block(this)
        writer.endObject()
    }

    fun <T : Any> array(name: String, values: List<T>, block: JsonWriteContext.(value: T) -> Unit) {
        writer.name(name)
        writer.beginArray()

        for (value in values) {
            // Each element is wrapped in an object, so the block must emit named fields.
            writer.beginObject()
            block(value)
            writer.endObject()
        }

        writer.endArray()
    }
}
