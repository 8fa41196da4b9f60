/*
 * Gathers shared constants and static helpers: attribute ID arrays, user property name tables,
 * argument and SDK checks, a test for a custom tab handler, and 4x4 float matrix math. The matrix
 * helpers treat the array as column-major, with the translation in indices 12 to 14.
 * identityMatrix and setIdentity give a starting matrix, translateMatrix changes one in place, and
 * mapPoint and mapRect apply one to packed offsets and rectangles.
 */
package common

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import com.facebook.FacebookSdkNotInitializedException
import com.google.android.gms.internal.measurement.e9_2
import com.google.android.gms.measurement.internal.e2_2
import com.recngo.release.R
import geometry.MutableRect
import geometry.Offset
import java.util.Objects
import kotlinx.coroutines.internal.t
import offsets.OffsetPacking
import sdk.SdkSetup

object CommonUtils : e2_2<Any> {
    @JvmField
    val textAndroidInstance = androidx.compose.ui.text.android.e()

    @JvmField
    val COLOR_ATTRS = intArrayOf(android.R.attr.color, android.R.attr.alpha,
        android.R.attr.lStar, R.attr.alpha, R.attr.lStar)

    @JvmField
    val FONT_PROVIDER_ATTRS = intArrayOf(R.attr.fontProviderAuthority, R.attr.fontProviderCerts,
        R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage,
        R.attr.fontProviderQuery, R.attr.fontProviderSystemFontFamily)

    @JvmField
    val FONT_ATTRS = intArrayOf(android.R.attr.font, android.R.attr.fontWeight,
        android.R.attr.fontStyle, android.R.attr.ttcIndex,
        android.R.attr.fontVariationSettings, R.attr.font, R.attr.fontStyle,
        R.attr.fontVariationSettings, R.attr.fontWeight, R.attr.ttcIndex)
    @JvmField
    val GRADIENT_ATTRS = intArrayOf(android.R.attr.startColor, android.R.attr.endColor,
        android.R.attr.type, android.R.attr.centerX, android.R.attr.centerY, android.R.attr.gradientRadius,
        android.R.attr.tileMode, android.R.attr.centerColor, android.R.attr.startX, android.R.attr.startY,
        android.R.attr.endX, android.R.attr.endY)
    @JvmField
    val GRADIENT_STOP_ATTRS = intArrayOf(android.R.attr.color, android.R.attr.offset)

    /**
     * Holds 15 names, the same count as USER_PROPERTY_SHORT_NAMES below.
     */
    @JvmField
    val USER_PROPERTY_NAMES = arrayOf("firebase_last_notification", "first_open_time", "first_visit_time",
        "last_deep_link_referrer", "user_id", "last_advertising_id_reset", "first_open_after_install",
        "lifetime_user_engagement", "session_user_engagement", "non_personalized_ads", "ga_session_number",
        "ga_session_id", "last_gclid", "session_number", "session_id")
    @JvmField
    val USER_PROPERTY_SHORT_NAMES = arrayOf("_ln", "_fot", "_fvt", "_ldl", "_id", "_lair", "_fi", "_lte", "_se",
        "_npa", "_sno", "_sid", "_lgclid", "_sno", "_sid")
    @JvmField
    val BALLOON_DRAWABLE_ATTRS = intArrayOf(R.attr.balloon_drawableBottom, R.attr.balloon_drawableEnd,
        R.attr.balloon_drawableHeight, R.attr.balloon_drawablePadding, R.attr.balloon_drawableSquareSize,
        R.attr.balloon_drawableStart, R.attr.balloon_drawableTintColor, R.attr.balloon_drawableTop,
        R.attr.balloon_drawableWidth)
    @JvmField
    val CONDITION_FALSE = t("CONDITION_FALSE")
    @JvmField
    val LIST_EMPTY = t("LIST_EMPTY")

    /**
     * Returns true only when at least one activity answers a VIEW intent for redirectURI and every
     * activity found is com.facebook.CustomTabActivity in this app's own package. Any other
     * handler, or no handler at all, gives false.
     */
    fun  isCustomTabAvailable(context:Context, redirectURI:String):Boolean {
        val packageManager = context.getPackageManager()
        var resolveInfoList:MutableList<ResolveInfo>? =null
        // A null PackageManager leaves the list null, so the loop is skipped and false is
        // returned.
        packageManager?.let { pm ->
            val intent:Intent  =  Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.addCategory("android.intent.category.BROWSABLE");
            intent.setData(Uri.parse(redirectURI));
            resolveInfoList = pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
        };

        var supportEmbeddedUrls = false;
        resolveInfoList?.forEach {
            val ai = it.activityInfo
            if (!(ai.name == "com.facebook.CustomTabActivity" && ai.packageName == context.getPackageName())) {
                // Returning here stops the scan at the first foreign handler, even if a matching
                // one appears later.
                return false
            } else {
                supportEmbeddedUrls = true
            }
        }
        return supportEmbeddedUrls;
    }


    /**
     * Maps a packed offset through the matrix with perspective: x' = (x*m0 + y*m4 + m12) / (x*m3 +
     * y*m7 + m15), and y' likewise uses m1, m5 and m13. With the identity matrix the divisor is 1,
     * so the point comes back unchanged.
     */
    fun mapPoint(fs:FloatArray, l:Long): Long {
        val x = Offset.getX(l)
        val y = Offset.getY(l)

        var wh =
            1 / (x * fs[3] + y * fs[7] + fs[15]);
        // A zero divisor makes the reciprocal infinite; setting it to 0 collapses the result to
        // (0, 0) instead of infinite or NaN coordinates.
        if (wh.isInfinite() || wh.isNaN()) {
            wh = 0f;
        }
        return OffsetPacking.packOffset(
            (x * fs[0] + y * fs[4] +
                    fs[12]) * wh,
            (x * fs[1] + y * fs[5] +
                    fs[13]) * wh)
    }

    fun  mapRect(fs:FloatArray, rect:MutableRect) {
        // All four corners are mapped because a rotation or perspective can move any of them to an
        // edge. Despite their names, these hold the corners (left,top), (left,bottom), (right,top)
        // and (right,bottom).
        val topLeft = mapPoint(fs, OffsetPacking.packOffset(rect.left, rect.top))
        val top = mapPoint(fs, OffsetPacking.packOffset(rect.left, rect.bottom))
        val right = mapPoint(fs, OffsetPacking.packOffset(rect.right, rect.top))
        val bottom = mapPoint(fs, OffsetPacking.packOffset(rect.right, rect.bottom))

        // Writes the bounding box of the mapped corners back into rect. For example, a 90 degree
        // rotation of (0,0,2,1) sends the corners to (0,0), (-1,0), (0,2) and (-1,2), giving
        // (-1,0,0,2).
        rect.left = kotlin.math.min(
            kotlin.math.min(
                Offset.getX(topLeft),
                Offset.getX(top)
            ), kotlin.math.min(
                Offset.getX(right),
                Offset.getX(bottom)
            )
        )
        rect.top = kotlin.math.min(
            kotlin.math.min(
                Offset.getY(topLeft),
                Offset.getY(top)
            ), kotlin.math.min(
                Offset.getY(right),
                Offset.getY(bottom)
            )
        )
        rect.right = kotlin.math.max(
            kotlin.math.max(
                Offset.getX(topLeft),
                Offset.getX(top)
            ), kotlin.math.max(
                Offset.getX(right),
                Offset.getX(bottom)
            )
        )
        rect.bottom = kotlin.math.max(
            kotlin.math.max(
                Offset.getY(topLeft),
                Offset.getY(top)
            ), kotlin.math.max(
                Offset.getY(right),
                Offset.getY(bottom)
            )
        )
    }


    fun identityMatrix(): FloatArray {
        return floatArrayOf(
            1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f
        )
    }

    /**
     * Only an empty string fails; name is used only in the message, so a null name prints as null.
     */
    fun  checkNotEmpty(arg:String, name:String?) {
        if (arg.isEmpty()) {
            throw IllegalArgumentException( "Argument '$name' cannot be empty");
        }
    }

    fun  checkRequestsNotEmpty(collection:Collection<*>) {
        // Nulls are checked first, so a collection holding a null throws NullPointerException
        // before the emptiness check. An empty collection skips the loop and throws
        // IllegalArgumentException.
        for (r in collection) {
            Objects.requireNonNull(r,
                "Container 'requests' cannot contain null values");
        };
        if (collection.isEmpty()) {
            throw IllegalArgumentException("Container 'requests' cannot be empty");
        }
    }

    fun  requireNonEmpty(arg:String?, name:String?): String {
        if (arg.isNullOrEmpty()) {
            throw IllegalArgumentException(  "Argument '" + name + "' cannot be null or empty");
        }
        // The isNullOrEmpty contract smart-casts arg to a non-null String here.
        return arg;
    }

    fun  checkSdkInitialized()  {
        if  ( !SdkSetup.isInitialized()) {
            throw FacebookSdkNotInitializedException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first." );
        }
    }

    // Translates the 4x4 matrix by (tx, ty, 0)
    fun translateMatrix(fs: FloatArray, tx: Float, ty: Float) {
        // The new translation column is the current matrix times (tx, ty, 0, 1), so the
        // translation is applied before the existing transform. The fs[8..11] terms vanish because
        // z is 0, and only indices 12 to 15 change.
        val m12 = fs[0] * tx + fs[4] * ty + fs[8] * 0.0f + fs[12]
        val m13 = fs[1] * tx + fs[5] * ty + fs[9] * 0.0f + fs[13]
        val m14 = fs[2] * tx + fs[6] * ty + fs[10] * 0.0f + fs[14]
        val m15 = fs[3] * tx + fs[7] * ty + fs[11] * 0.0f + fs[15]
        fs[12] = m12
        fs[13] = m13
        fs[14] = m14
        fs[15] = m15
    }

    fun setIdentity(matrix:FloatArray ) {
        for (i in 0 until 4) {
            for (j in 0 until 4) {
                // Overwrites every entry, so whatever the array held before is discarded.
                matrix[i * 4 + j] = if(i == j) 1f else 0f
            }
        }
    }

    override fun a(): Any {
        return e9_2.s.a().e().toInt()
    }
}
