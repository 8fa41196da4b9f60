/*
 * Reports free storage for saving videos and turns a free-byte count into a remaining recording
 * time string. On Android R and later it asks StorageManager which volume holds MediaStore videos.
 * It reads StorageStatsManager for the primary volume and the volume's own directory otherwise. On
 * older versions, or when that lookup throws, it measures the public Movies directory with StatFs,
 * and a failure there yields 0.
 */
package domain.services

import android.app.usage.StorageStatsManager
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.provider.MediaStore
import framework.logger.Logger
import java.io.File

class DeviceStorageInfo(
    private val context: Context,
    private val loggerOld: Logger
) : DeviceStorage {
    // Free bytes on the volume that holds videos; falls back to the public Movies directory.
    override fun getFreeSpace2(): Long {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val sm = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
            try {
                val storageVolume = sm.getStorageVolume(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
                if (storageVolume != null) {
                    return if (storageVolume.isPrimary) {
                        // UUID_DEFAULT names primary shared storage, the volume
                        // StorageStatsManager measures here.
                        val assignerUUID = StorageManager.UUID_DEFAULT
                        val storageStatsManager =
                            context.getSystemService(Context.STORAGE_STATS_SERVICE) as StorageStatsManager
                        storageStatsManager.getFreeBytes(assignerUUID)

                    } else {
                        storageVolume.directory?.freeSpace ?: 0L
                    }
                }
            } catch (e: Exception) {
                return try {
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                        .let { StatFs(it.path).freeBytes }
                } catch (e: Exception) {
                    0L
                }
            }
        } else {
            return try {
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                    .let { StatFs(it.path).freeBytes }
            } catch (e: Exception) {
                0L
            }
        }
        // Reached only when Android R or later finds no volume for the video URI; that case
        // returns 0 without trying the Movies fallback.
        return 0L
    }

    // Remaining recording time as text, e.g. "1 hour 5 mins".
    override fun formatRemainingTime(freeSpace: Long, width: Int, height: Int): String {
        // Bytes are divided by (width + height) * 1.2 per second, then by 60, and truncated; e.g.
        // 14,040,000 bytes at 1920x1080 gives 14,040,000 / 3600 = 3900 s, then 65 min.
        val min = (freeSpace / ((width + height) * 1.2) / 60).toInt()
        // Below an hour the plural only starts at 2, so 0 and 1 read "0 min" and "1 min".
        if (min < 60) return "$min min${if (min > 1) "s" else ""}"
        val hr = min / 60
        val m = min % 60
        // A zero minute part is dropped, so 120 min reads "2 hours" and 65 min reads "1 hour 5
        // mins".
        return "$hr hour${if (hr > 1) "s" else ""}${if (m == 0) "" else " $m min${if (m > 1) "s" else ""}"}"
    }
}
