/*
 * Filters file names for one of two log kinds chosen by kind. Kind 0 accepts names like
 * error_log_12.json; digits are required, so error_log_.json fails. Any other value accepts names
 * starting with event.
 */
package logs

import java.io.File
import java.io.FilenameFilter

class LogFileFilter(val kind:Int):FilenameFilter{
    override fun accept(dir: File?, name: String): Boolean {
        when(kind){
            0->{
                val fileNameRegex = String.format(
                    "^%s[0-9]+.json$",
                    "error_log_"
                )
                return name.matches(Regex(fileNameRegex))
            }
            else->{
                return name.startsWith("event")
            }
        }
    }
    companion object{
        val ERROR_LOG_FILTER = LogFileFilter(0)
        val EVENT_FILTER = LogFileFilter(1)
    }
}
