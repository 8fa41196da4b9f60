/*
 * Wraps one parsed element so adapters can read it field by field. Every accessor marks its field
 * as read and treats JSON null as absent. The opt methods return null for absent or unusable
 * values; the get methods throw JsonSyntaxException when no value results. The fatal flag decides
 * whether a wrong type throws or is only logged.
 */
package framework.backend.parse

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.HashSet

class JsonReadContext(val context: GsonContext, val element: JsonElement, val type: String) {
    /**
     * Holds every key of an object element, or nothing for arrays and primitives; BaseTypeAdapter
     * inspects what remains after readValue.
     */
    val unreadKeys: HashSet<String> = if (element is JsonObject) {
        HashSet(element.keySet())
    } else {
        hashSetOf()
    }

    /**
     * For type "Project" and field "name" this gives "Project.name"; getNested passes it on as the
     * child's type, so paths grow one level per nesting.
     */
    fun fieldPath(field: String) = "$type.$field"

    fun getElement(field: String): JsonElement? {
        // The key counts as read even when it is absent or null, so merely probing a field keeps
        // it out of the ignored-field report.
        unreadKeys.remove(field)
        return (element as? JsonObject)?.get(field)?.takeUnless { it is JsonNull }
    }

    fun missingField(field: String): Nothing = throw JsonSyntaxException("Missing JSON field: ${fieldPath(field)} in: $element")
    fun invalidType(field: String): Nothing = throw JsonSyntaxException("Invalid JSON field type: ${fieldPath(field)} in: $element")

    fun reportInvalidType(field: String, fatal: Boolean) {
        val message = "Invalid JSON field type: ${fieldPath(field)} in: $element"

        if (fatal) {
            throw JsonSyntaxException(message)
        } else {
            context.loggerOld.errorMessage(message)
        }
    }

    companion object {
        /**
         * An object or array in a primitive slot always throws here, whatever fatal flag the
         * numeric or boolean caller passed.
         */
        private fun getPrimitive(context: JsonReadContext, field: String): JsonPrimitive? {
            val element = context.getElement(field) ?: return null
            if (element is JsonPrimitive) {
                return element
            } else {
                context.reportInvalidType(field, true)
                return null
            }
        }
    }

    fun optBoolean(field: String): Boolean? {
        return when (val primitive = getPrimitive(this, field)) {
            null -> null
            else -> when {
                primitive.isBoolean -> primitive.asBoolean
                // Strings are matched case-insensitively after trimming, so " Yes " reads as true;
                // other text is only logged, never thrown.
                primitive.isString -> when (primitive.asString.lowercase().trim()) {
                    "true", "yes" -> true
                    "false", "no" -> false
                    else -> {
                        reportInvalidType(field, false)
                        null
                    }
                }
                else -> {
                    reportInvalidType(field, false)
                    null
                }
            }
        }
    }

    fun optInt(field: String, fatal: Boolean): Int? {
        return when (val primitive = getPrimitive(this, field)) {
            null -> null
            else -> when {
                primitive.isNumber -> primitive.asInt
                // A string such as "42" converts; "4.2" or "abc" fails toIntOrNull and is reported
                // under the caller's fatal flag.
                primitive.isString -> primitive.asString.toIntOrNull()
                    ?: run {
                        reportInvalidType(field, fatal)
                        null
                    }
                else -> {
                    reportInvalidType(field, fatal)
                    null
                }
            }
        }
    }

    fun optLong(field: String, fatal: Boolean): Long? {
        return when (val primitive = getPrimitive(this, field)) {
            null -> null
            else -> when {
                primitive.isNumber -> primitive.asLong
                primitive.isString -> primitive.asString.toLongOrNull()
                    ?: run {
                        reportInvalidType(field, fatal)
                        null
                    }
                else -> {
                    reportInvalidType(field, fatal)
                    null
                }
            }
        }
    }
    /**
     * Both absence and an unparseable value end in an exception; the latter is thrown inside
     * optLong before missingField is reached.
     */
    fun getLong(field: String) = optLong(field, true) ?: missingField(field)

    fun optFloat(field: String, fatal: Boolean): Float? {
        return when (val primitive = getPrimitive(this, field)) {
            null -> null
            else -> when {
                primitive.isNumber -> primitive.asFloat
                primitive.isString -> primitive.asString.toFloatOrNull()
                    ?: run {
                        reportInvalidType(field, fatal)
                        null
                    }
                else -> {
                    reportInvalidType(field, fatal)
                    null
                }
            }
        }
    }
    fun getFloat(field: String) = optFloat(field, true) ?: missingField(field)

    /**
     * Any primitive is accepted as text, so number 5 or boolean true becomes "5" or "true"; only
     * objects and arrays count as the wrong type.
     */
    fun optString(field: String, fatal: Boolean) = getElement(field).let { element ->
        when (val primitive = element as? JsonPrimitive) {
            null -> {
                if (element != null) {
                    reportInvalidType(field, fatal)
                }
                null
            }
            else -> primitive.asString
        }
    }
    fun getString(field: String) = optString(field, true) ?: missingField(field)
    // The name the project, source and transition adapters read required strings by.
    fun get(field: String) = getString(field)

    /**
     * An absent field and a non-object value both end in missingField, so a wrong type is reported
     * as missing.
     */
    fun getNested(field: String) = getElement(field)?.let { element -> (element as? JsonObject)?.let { JsonReadContext(context, it, fieldPath(field)) } } ?: missingField(field)

    fun <T> getObject(field: String, type: TypeToken<T>): T? {
        val element = getElement(field)
        val value = element?.let { context.gson.getAdapter(type).fromJsonTree(it) }
        // isInstance is false for null, so an absent field returns null quietly, while a converted
        // value of the wrong class is logged, not thrown.
        if (type.rawType.isInstance(value)) {
            return value
        } else if (element != null) {
            reportInvalidType(field, false)
        }
        return null
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getList(field: String, c: Class<T>): List<T> = getObject(field, TypeToken.getParameterized(List::class.java, c) as TypeToken<List<T>>) ?: emptyList()
}
