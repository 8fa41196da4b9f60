/*
 * Holds a request's URL, headers and JSON body, each nullable.
 */
package httpcache

import java.net.URL
import org.json.JSONObject

data class HTTPRequest(val fullURL: URL?, val headers: Map<String, String>?, val body: JSONObject?) {

}
