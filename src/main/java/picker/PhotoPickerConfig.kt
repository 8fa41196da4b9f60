package picker

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import framework.logger.Logger
import framework.viewmodel.adapter.activity.ActivityResultAdapter

/**
 * Lets the user pick one photo or one video from the device and reports its uri, or null when
 * nothing was picked. Uses the system photo picker where there is one, else the document picker.
 * onNotFound runs when no app can pick the media.
 */
class PhotoPickerConfig(
    context: Context,
    caller: ActivityResultCaller,
    logger: Logger,
    private val mode: Mode,
    onNotFound: (() -> Unit)?,
) : ActivityResultAdapter<Unit?, Unit?, Uri?>(context, caller, logger, onNotFound, emptyList()) {

    /** What may be picked. */
    sealed interface Mode

    enum class MediaType : Mode { Photo, Video }

    /** Default: a photo. */
    enum class Options : Mode { Default }

    /**
     * The androidx contract chooses between the system photo picker and the document picker.
     */
    private val contract = PickVisualMedia()

    override fun createIntent(context: Context, key: Unit?, input: Unit?): Intent {
        // Every mode except MediaType.Video asks for images only, so Options.Default and Photo
        // behave the same.
        val mediaType = if (mode == MediaType.Video) PickVisualMedia.VideoOnly else PickVisualMedia.ImageOnly
        return contract.createIntent(context, PickVisualMediaRequest.Builder().setMediaType(mediaType).build())
    }

    /**
     * Gives null when the user backs out or no uri came back.
     */
    override fun parseResult(resultCode: Int, result: Intent?, key: Unit?): Uri? =
        contract.parseResult(resultCode, result)
}
