/*
 * Adapts Gson's streaming TypeAdapter to JSON objects. Subclasses fill in readValue and
 * writeValue, and this base opens and closes the enclosing object when writing. When reading, it
 * returns null for absent or JSON-null input, and it can log keys that readValue left untouched.
 */
package framework.backend.parse

import com.google.gson.JsonElement
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

abstract class BaseTypeAdapter<T>(val context: GsonContext, val type: TypeToken<T>) : TypeAdapter<T>() {
    abstract fun readValue(context: JsonReadContext): T
    abstract fun writeValue(context: JsonWriteContext, value: T)

    final override fun write(writer: JsonWriter, value: T) {
        writer.beginObject()
        writeValue(JsonWriteContext(writer), value)
        writer.endObject()
    }

    final override fun read(reader: JsonReader): T? {
        // Parsing the whole value into a tree first lets readValue look fields up by name, in any
        // order.
        val element: JsonElement? = context.gson.fromJson(reader, JsonElement::class.java)
        if (element != null && !element.isJsonNull) {
            val readContext = JsonReadContext(context, element, type.toString())
            val value = readValue(readContext)
            if (context.checkIgnoredFields) {
                // Keys of the JSON object that the adapter never read
                val unreadKeys = if (readContext.unreadKeys.isEmpty()) {
                    emptyList<String>()
                } else {
                    readContext.unreadKeys.toTypedArray().asList()
                }.filter { readContext.getElement(it) != null }

                // The filter drops keys whose value is JSON null, so only fields that carried data
                // are reported, each as type.field.
                if (unreadKeys.isNotEmpty()) {
                    context.loggerOld.errorMessage("Ignored JSON fields: ${unreadKeys.joinToString(", ") { readContext.fieldPath(it) }}")
                }
            }
            return value
        }

        return null
    }
}
