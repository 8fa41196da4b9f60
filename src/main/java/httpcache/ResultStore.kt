/*
 * Reads HTTPResultWithETag values stored as JSON strings in SharedPreferences.
 */
package httpcache

import android.content.SharedPreferences
import org.json.JSONObject

internal class ResultStore(val prefs: SharedPreferences) {

    fun loadResult(key: String): HTTPResultWithETag? {
        // Returns null for a missing key; the httpResult field is itself JSON text, so it is
        // parsed a second time.
        return prefs.getString(key, null)?.let {
            val o = JSONObject(it);
            val eTag = o.getString("eTag");
            val r = o.getString("httpResult");
            val ro = JSONObject(r);
            HTTPResultWithETag(eTag, HTTPResult(ro.getInt("responseCode"), ro.getString("payload")))
        }
    }
}
