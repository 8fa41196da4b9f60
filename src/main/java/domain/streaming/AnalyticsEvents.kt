package domain.streaming

import tracking.AnalyticsTracker

/** A streaming error, under the name the streaming clients use. */
fun AnalyticsTracker.trackError(message: String) = trackStreamError(message)

/** A recording started on an external camera, under the name the remote client uses. */
fun AnalyticsTracker.trackRecordStart() = trackRecordAsExtCam()
