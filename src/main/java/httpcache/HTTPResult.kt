/*
 * Stores a response code and payload; a null or blank payload becomes an empty JSONObject.
 */
package httpcache

import org.json.JSONObject

data class HTTPResult(val responseCode: Int, val payload: String?) {

    val payloadJson : JSONObject = if(payload == null || payload.isBlank()) JSONObject() else JSONObject(payload)

}
