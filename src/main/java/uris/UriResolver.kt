package uris

import android.content.Context
import android.net.Uri
import framework.logger.Logger

/**
 * Turns the text of a project's media reference (content://, file://, android.resource://) into a
 * Uri the app can open now. Not resolved when the text is empty or nothing can be read from it
 * (for instance a file deleted, or a permission given up).
 */
class UriResolver(context: Context, value: String?, logger: Logger) {

    /**
     * Checked once at construction. Later changes to the file or its permissions are not seen.
     */
    val uri: Uri? = value
        ?.takeIf { it.isNotBlank() }
        ?.let { Uri.parse(it) }
        ?.takeIf { candidate ->
            try {
                // The stream is opened only to test readability and closed at once. A null stream
                // counts as unreadable.
                context.contentResolver.openInputStream(candidate)?.use { true } ?: false
            } catch (e: Exception) {
                // Failures are logged as warnings and leave uri null instead of throwing.
                logger.warn("Cannot open $candidate: $e")
                false
            }
        }

    fun isResolved(): Boolean = uri != null
}
