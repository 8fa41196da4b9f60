package utils

import android.content.res.Configuration

/** True when the configuration's orientation is landscape. */
fun Configuration.isLandscape(): Boolean = orientation == Configuration.ORIENTATION_LANDSCAPE
