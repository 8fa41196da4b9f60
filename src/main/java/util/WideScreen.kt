package util

import android.content.res.Configuration

/** True when the screen is at least 600 dp wide in its current orientation (tablets, landscape phones). */
fun Configuration.isWideScreen(): Boolean = screenWidthDp >= 600
