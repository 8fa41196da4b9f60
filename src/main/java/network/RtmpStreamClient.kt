package network

import android.view.Surface
import domain.model.ApiError
import domain.model.ProjectInfo
import domain.streaming.VideoBitrateQuality

/**
 * Sends the studio's program to the project's RTMP target (and records it locally when the
 * project asks): setup() prepares encoders for the project, startStreaming() connects, stop()
 * ends both.
 */
interface RtmpStreamClient {
    /** The video bitrate the encoder is asked for now (adaptive). */
    val targetBitrate: Int

    /** The video encoder's input surface, once set up. */
    val surface: Surface?

    /** True while the connection cannot carry the minimum bitrate. */
    val isCongested: Boolean

    /**
     * Reported to the bitrate listener together with the bitrate and the congested flag.
     */
    val videoBitrateQuality: VideoBitrateQuality

    /**
     * Either success or failure reports how setup ended; the publish callbacks are kept for
     * streaming.
     */
    fun setup(
        projectInfo: ProjectInfo,
        success: () -> Unit,
        failure: (ApiError.RtmpStreamSetupError) -> Unit,
        publishStart: () -> Unit,
        publishFinish: () -> Unit
    )

    /**
     * Called after setup succeeded; the permission flag says whether a local recording can be
     * written.
     */
    fun startStreaming(writeStoragePermissionGranted: Boolean)

    /** Returns true when a local recording was finished. */
    fun stop(unpublishStart: () -> Unit, unpublishFinish: () -> Unit): Boolean

    /** Gets (bitrate, quality, congested) whenever one of them changes. */
    fun setBitrateListener(listener: ((Int, VideoBitrateQuality, Boolean) -> Unit)?)
}

/**
 * Another name for RtmpStreamClient; both are the same type.
 */
typealias RtmpClient = RtmpStreamClient
