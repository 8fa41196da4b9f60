/*
 * Writes encoded video and audio samples into an MP4 file through MediaMuxer for a VideoRecorder
 * target. prepare opens the muxer and sets status to STARTED. The first key-frame video sample
 * that arrives after both formats are set adds the tracks, starts the muxer and moves to
 * RECORDING; only after that are samples from either write method passed on. stopRecording
 * completes the file, releases the muxer and clears the per-recording state, so the formats must
 * be set again before the next recording.
 */
package domain.streaming.record

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import app.recording.VideoRecorder
import java.io.IOException
import java.nio.ByteBuffer

class DefaultRecorder {

    /**
     * STARTED means a muxer exists but has no tracks yet; RECORDING means the tracks are added and
     * the muxer is started.
     */
    enum class Status {
        STARTED,
        STOPPED,
        RECORDING
    }

    private var target: VideoRecorder? = null

    private var muxer: MediaMuxer? = null

    var videoFormat: MediaFormat? = null

    var audioFormat: MediaFormat? = null

    private var videoTrackIndex: Int = -1

    private var audioTrackIndex: Int = -1

    private val videoBufferInfo = MediaCodec.BufferInfo()

    private val audioBufferInfo = MediaCodec.BufferInfo()

    private var status = Status.STOPPED

    /**
     * Last audio timestamp written, or -1 before the first audio sample of a recording.
     */
    private var lastPresentationTimeUs: Long = -1

    /**
     * Audio that arrives before the muxer has started is dropped, not buffered.
     */
    fun writeAudioSample(audioBuffer: ByteBuffer, audioInfo: MediaCodec.BufferInfo) {
        if (status == Status.RECORDING) {
            copyBufferInfo(audioBufferInfo, audioInfo, isAudio = true)
            muxer!!.writeSampleData(audioTrackIndex, audioBuffer, audioBufferInfo)
        }
    }

    fun writeVideoSample(videoBuffer: ByteBuffer, videoInfo: MediaCodec.BufferInfo) {
        // Add both tracks and start the muxer on the first key frame once both formats are known
        if (status == Status.STARTED && videoInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME &&
            videoFormat != null && audioFormat != null
        ) {
            // Video is added before audio, so it gets the first track index the muxer hands out.
            videoTrackIndex = muxer!!.addTrack(videoFormat!!)
            audioTrackIndex = muxer!!.addTrack(audioFormat!!)
            muxer!!.start()
            status = Status.RECORDING
        }
        if (status == Status.RECORDING) {
            copyBufferInfo(videoBufferInfo, videoInfo, isAudio = false)
            muxer!!.writeSampleData(videoTrackIndex, videoBuffer, videoBufferInfo)
        }
    }

    @Throws(IOException::class)
    fun prepare(target: VideoRecorder) {
        this.target = target
        // The Uri is opened in read-write mode. The descriptor is used only on API 26 (O) and
        // later; otherwise the file path is used. If neither is available, no muxer is created and
        // status keeps its previous value.
        val fd = target.uri
            ?.let { target.context.contentResolver.openFileDescriptor(it, "rw") }
            ?.fileDescriptor
        val destination = target.file

        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    fd != null -> {
                muxer = MediaMuxer(fd, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                status = Status.STARTED
            }

            destination != null -> {
                muxer = MediaMuxer(
                    destination.path,
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
                )
                status = Status.STARTED
            }
        }
    }

    /**
     * Returns the same target that was given to prepare; the target stays set after this call.
     */
    fun stopRecording(): VideoRecorder? {
        status = Status.STOPPED
        muxer?.let {
            try {
                it.stop()
                // The target is finished only after stop() has completed the MP4. If stop()
                // throws, the muxer is still released.
                target?.finishRecording()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                it.release()
            }
        }
        // Clearing the muxer, track indexes, timestamp and formats lets prepare start a fresh
        // recording on the same instance.
        muxer = null
        videoTrackIndex = -1
        audioTrackIndex = -1
        lastPresentationTimeUs = -1
        videoFormat = null
        audioFormat = null
        return target
    }

    /**
     * Copies into a BufferInfo that this class owns and reuses, so the timestamp can be changed
     * without touching the caller's info.
     */
    private fun copyBufferInfo(
        dest: MediaCodec.BufferInfo,
        src: MediaCodec.BufferInfo,
        isAudio: Boolean
    ) {
        dest.flags = src.flags
        dest.offset = src.offset
        dest.size = src.size
        dest.presentationTimeUs = src.presentationTimeUs

        if (isAudio) {
            // Keep audio timestamps increasing
            if (lastPresentationTimeUs > -1 && dest.presentationTimeUs < lastPresentationTimeUs) {
                dest.presentationTimeUs = lastPresentationTimeUs + 1000
            }
            lastPresentationTimeUs = dest.presentationTimeUs
        }
    }
}
