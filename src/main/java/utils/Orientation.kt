package utils

import android.content.res.Configuration

/** True when the configuration is landscape. */
fun Configuration.isLandscape(): Boolean = orientation == Configuration.ORIENTATION_LANDSCAPE

fun isLandscape(configuration: Configuration): Boolean = configuration.isLandscape()
