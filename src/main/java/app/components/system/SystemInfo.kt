/*
 * Collects a snapshot of screen metrics, device model and ABIs, and the app's version from an
 * activity, all computed once in the constructor. toString joins the three parts into one line,
 * suited to logs or reports.
 */
package app.components.system

import android.app.Activity
import android.os.Build
import android.util.DisplayMetrics

class SystemInfo(activity: Activity){
    val screen: ScreenInfo
    val device: DeviceInfo
    val app: AppInfo

    class ScreenInfo(
        val widthPixels: Int,
        val heightPixels: Int,
        val widthDp: Int,
        val heightDp: Int,
        val density: Float,
        val densityBucket: String) {
        override fun toString(): String {
            return "$widthPixels×$heightPixels pixels, $widthDp×$heightDp dips, density $density ($densityBucket)"
        }
    }

    class DeviceInfo(val model: String, val abis: Array<String>) {
        val apiLevel = Build.VERSION.SDK_INT
        override fun toString(): String {
            return "$model, API $apiLevel [${abis.joinToString(",")}]"
        }
    }

    class AppInfo(val versionCode: Int, val versionName: String, val packageName: String) {
        override fun toString(): String {
            return "app version $versionCode ($versionName)"
        }
    }

    init {
        val metrics = DisplayMetrics()
        // From API 30 the activity's display gives real metrics; if display is null, metrics keep
        // the values a new DisplayMetrics starts with.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            activity.display?.getRealMetrics(metrics)
        }else{
            val display = activity.windowManager.defaultDisplay
            @Suppress("DEPRECATION")
            display.getMetrics(metrics)
        }

        // Dp sizes divide pixels by density and truncate: 1080 px at density 2.625 gives 411 dp.
        screen = ScreenInfo(
            widthPixels = metrics.widthPixels,
            heightPixels = metrics.heightPixels,
            widthDp = (metrics.widthPixels / metrics.density).toInt(),
            heightDp = (metrics.heightPixels / metrics.density).toInt(),
            density = metrics.density,
        densityBucket = when {
            // Checks run from the highest threshold down, so the first match wins; density 2.625
            // falls to xhdpi.
            metrics.density >= 4.0f -> "xxxhdpi"
            metrics.density >= 3.0f -> "xxhdpi"
            metrics.density >= 2.0f -> "xhdpi"
            metrics.density >= 1.5f -> "hdpi"
            metrics.density >= 1.0f -> "mdpi"
            else -> "ldpi"
        })

        device = DeviceInfo(
            model = "${Build.MANUFACTURER} ${Build.MODEL}",
            abis = Build.SUPPORTED_ABIS
        )

        // Flags 0 asks for no extra package data; the version name falls back to an empty string
        // when absent.
        val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
        app = AppInfo(
            versionCode = packageInfo.versionCode,
            versionName = packageInfo.versionName ?: "",
            packageName = packageInfo.packageName
        )
    }

    override fun toString(): String {
        return "$device, $screen, $app"
    }


}
