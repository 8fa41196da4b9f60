/*
 * Creates the output target for one video recording and later publishes it to the device media
 * library. On Android 10 and above the constructor inserts a MediaStore video row and keeps its
 * Uri. Below that it builds an .mp4 path in a RECnGO folder under the public Movies directory and
 * keeps the File. finishRecording belongs after the video has been written there, since it reads
 * the duration back from the Uri or asks the media scanner to index the path.
 */
package app.recording

import android.content.ContentValues
import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class VideoRecorder : Cloneable {

    // Selects which behaviour of clone(), get() and toString() this instance uses
    @JvmField val kind: Int
    @JvmField var context: Context
    /**
     * Set only on Android 10 and above, and null even there if the MediaStore insert returns null,
     * in which case finishRecording skips its MediaStore step.
     */
    @JvmField var uri: Uri?
    @JvmField val file: File?

    constructor(context: Context) {
        // No constructor sets any other kind, so toString always takes its kind 3 branch and clone
        // always throws.
        kind = 3
        this.context = context
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The long localized date-time gives recordings started in different seconds different
            // display names.
            val now = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(Date())
            val filename = "Recording at $now"

            // For Android 10 or above, videos are stored via MediaStore
            val contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            val contentValues = ContentValues()
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename)

            this.uri =
                    context.contentResolver.insert(contentUri, contentValues)
            this.file = null
        } else {
            val dir: File? = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
            var file: File? = null

            if (dir != null) {
                // Recordings go into a RECnGO subfolder of Movies, which is created here if it is
                // missing.
                val defaultDir = File("${dir.absolutePath}/RECnGO")
                if (!defaultDir.exists()) {
                    defaultDir.mkdir()
                }

                if (dir.exists()) {
                    // The yyyyMMdd_HHmmss stamp makes names sort by start time, e.g. a recording
                    // started at 14:03:09 ends in _140309.mp4.
                    val filename = "recording_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())}"
                    file = File("${defaultDir.absolutePath}/$filename.mp4")
                }
            }

            this.file = file
            this.uri = null
        }
    }

    /**
     * Makes the finished recording visible in the media library.
     */
    @Throws(IOException::class)
    fun finishRecording() {
        // In Android 9 or below, Call MediaScannerConnection.scanFile()
        val file = this.file as File?
        if (file != null) {
            // The empty callback ignores the scan result, so this call returns without waiting for
            // indexing.
            MediaScannerConnection.scanFile(context as Context,
                    arrayOf(file.path),
                    arrayOf("video/mp4")) { _, _ -> }
        }

        // In Android 10 or above, Release Lock of MediaStore
        val uri = this.uri as Uri?
        if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            // Generate metadata of video and get duration info.
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(context as Context, uri)
            // The duration comes back as milliseconds in text, and toIntOrNull yields null when
            // the key is absent or not an integer.
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toIntOrNull()
            retriever.release()

            // duration info must be provided
            if (duration != null) {
                // Mark the entry pending, then publish it with its duration
                val contentResolver = (context as Context).contentResolver
                val contentValues = ContentValues()
                contentValues.put(MediaStore.Images.Media.IS_PENDING, 1)
                val updated = contentResolver.update(uri, contentValues, null, null)

                // The second update runs only when the pending update changed exactly one row.
                if (updated == 1) {
                    contentResolver.update(uri,
                            ContentValues().also { uv ->
                                uv.put(MediaStore.Images.Media.IS_PENDING, 0)
                                // IS_PENDING is cleared in the same update that stores DURATION,
                                // so the entry is published with its length already set.
                                uv.put(MediaStore.Video.Media.DURATION, duration)
                            },
                            null, null)
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        when (kind) {
            else -> throw CloneNotSupportedException()
        }
    }

    override fun toString(): String {
        when (kind) {
            3 -> {
                // The uri and file entries have no separator between them, and the constructor
                // sets only one of them.
                val builder = StringBuilder("${VideoRecorder::class.java.simpleName}{")
                val uri = this.uri as Uri?
                if (uri != null) {
                    builder.append("uri: $uri")
                }
                val file = this.file as File?
                if (file != null) {
                    builder.append("file: ${file.absolutePath}")
                }
                return builder.append("}").toString()
            }
            else -> return super.toString()
        }
    }
}
