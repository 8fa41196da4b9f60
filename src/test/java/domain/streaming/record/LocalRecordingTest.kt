/*
 * Records locally, with no streaming target, through the app's DefaultRtmpStreamClient and checks
 * the MediaStore entry it leaves. MediaStoreProvider stands in for the MediaStore by keeping each
 * inserted row in memory and backing it with a temp file opened through openFile. The test
 * registers that provider, feeds 30 fake encoded frames and matching silent audio buffers, stops
 * the client, and then inspects the single row and its file.
 */
package domain.streaming.record

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import app.framework.DI
import domain.model.ProjectInfo
import domain.model.StreamingTarget
import domain.streaming.DefaultRtmpStreamClient
import domain.streaming.SurfaceInputCodec
import domain.streaming.source.audio.RtmpAudioSink
import media.Frame
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Local recording only (no stream target): the app's stream client records the encoders' output into a MediaStore entry. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SurfaceInputCodec::class])
class LocalRecordingTest {

    /** The test host's MediaStore: entries in memory, each with its data in a file. */
    class MediaStoreProvider : ContentProvider() {
        /**
         * Rows and files are parallel lists: the entry with id n is at index n - 1 in both.
         */
        val rows = ArrayList<ContentValues>()
        val files = ArrayList<File>()
        override fun onCreate() = true
        /**
         * The returned id is the new row count, so the first insert gives id 1 under the uri it
         * was inserted at.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            rows.add(ContentValues(values))
            // Each insert gets its own temp file, which is deleted when the JVM exits.
            files.add(File.createTempFile("media", ".mp4").apply { deleteOnExit() })
            return ContentUris.withAppendedId(uri, rows.size.toLong())
        }
        /**
         * An id with no matching insert throws IndexOutOfBoundsException; the mode string is
         * converted to ParcelFileDescriptor's flags.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(files[ContentUris.parseId(uri).toInt() - 1], ParcelFileDescriptor.parseMode(mode))
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
            // Merges the new values into the stored row and reports one row updated, whatever the
            // selection.
            rows[ContentUris.parseId(uri).toInt() - 1].putAll(values)
            return 1
        }
        /**
         * No queries or deletes are served: query returns null and delete removes nothing.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun getType(uri: Uri) = "video/mp4"
    }

    @After
    fun tearDown() {
        // Clears Koin's global context, so the next test's app starts a fresh one.
        stopKoin()
    }

    @Test
    fun localRecordingWritesAnMp4EntryToTheMediaStore() {
        SurfaceInputCodec.install()
        // Registered under MediaStore's authority, so the client's resolver calls for MediaStore
        // uris reach this provider.
        val media = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        // The uri of the provider's first insert, if the client inserts under the external video
        // collection.
        val entry = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1)
        // What the host's media framework reads from the finished file.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(ApplicationProvider.getApplicationContext(), entry),
            MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        val client = DI.framework.rtmpClient as DefaultRtmpStreamClient
        val mix = GlobalContext.get().get<RtmpAudioSink>()
        // No stream target, with local recording passed as the sixth argument.
        val project = ProjectInfo("p1", "Local", ProjectInfo.Orientation.Landscape, ProjectInfo.Quality.Low,
            StreamingTarget.Disabled(null), StreamingTarget.LocalRecord, false, 0, 0L)

        var ready = false
        client.setup(project, { ready = true }, { throw AssertionError(it.toString()) }, {}, {})
        // Setup must call ready before it returns, because nothing waits in between.
        assertTrue(ready)
        client.startStreaming(true)
        repeat(30) {
            // Frames 0 and 25 are key frames and the other 28 are P frames, each 200 bytes.
            SurfaceInputCodec.draw(client.surface!!, keyFrame = it % 25 == 0)
            // A silent 7680-byte buffer goes to the mix with each frame, alongside the 40 ms
            // sleep.
            mix.write(Frame(ByteArray(7680), 0, 7680))
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(40)
        }
        // stop must return true for a finished recording.
        assertTrue(client.stop({}, {}))

        // single() fails unless the client inserted exactly one entry.
        val row = media.rows.single()
        assertEquals("video/mp4", row.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertTrue(row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).startsWith("Recording at "))
        // IS_PENDING must be back at 0, which only an update after the insert can set.
        assertEquals(0, row.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertEquals(2000, row.getAsInteger(MediaStore.Video.Media.DURATION))
        // The muxer got the 30 video frames (200 bytes each) and the audio.
        assertTrue(media.files.single().length() > 30 * 200)
    }
}
