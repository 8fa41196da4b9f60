@file:JvmName("Orientation")

package utils

import android.content.res.Configuration

/** True when the configuration is landscape. */
fun Configuration.isLandscape(): Boolean = orientation == Configuration.ORIENTATION_LANDSCAPE

/**
 * Gives Java a name distinct from the extension's own static isLandscape(Configuration), which
 * would clash.
 */
@JvmName("isLandscapeConfiguration")
fun isLandscape(configuration: Configuration): Boolean = configuration.isLandscape()
