/*
 * Holds the Gson instance and logger that adapters and read contexts share.
 */
package framework.backend.parse

import com.google.gson.Gson
import framework.logger.Logger

class GsonContext(val gson: Gson, val loggerOld: Logger) {
    val checkIgnoredFields = false
}
