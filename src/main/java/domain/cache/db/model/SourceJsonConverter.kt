/*
 * Turns a stored JSON string into a SourceInfo with the injected Gson. Malformed JSON, which Gson
 * reports as JsonSyntaxException, is logged through loggerOld and yields null; any other exception
 * reaches the caller.
 */
package domain.cache.db.model

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import domain.model.SourceInfo
import framework.logger.Logger

class SourceJsonConverter(
    val gson: Gson,
    val loggerOld: Logger
) {

    fun parseSource(json: String): SourceInfo? {
        return try {
            gson.fromJson(json, SourceInfo::class.java)
        } catch (exc: JsonSyntaxException) {
            loggerOld.error(exc)
            null
        }
    }
}
