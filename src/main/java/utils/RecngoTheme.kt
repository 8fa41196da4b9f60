/*
 * Defines the app's Material theme from a fixed type scale and a colour set read from Android
 * colour resources. RecngoTheme applies both around any composable content. recngoColors reads the
 * colours back from MaterialTheme, which only yields this palette when called inside RecngoTheme.
 */
package utils

import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Typography
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.recngo.release.R

/**
 * Headings h4 to h6 share one style, and body2 is larger than body1. Styles given no fontFamily
 * take defaultFontFamily, SansSerif.
 */
val typography: Typography = Typography(
    defaultFontFamily = FontFamily.SansSerif,
    h1 = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.Bold, lineHeight = 30.sp),
    h2 = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp),
    h3 = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold, lineHeight = 22.sp),
    h4 = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 18.sp),
    h5 = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 18.sp),
    h6 = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold, lineHeight = 18.sp),
    body1 = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal, lineHeight = 18.sp),
    body2 = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Normal, lineHeight = 20.sp),
    overline = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 10.sp),
    button = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = 0.5.sp
    )
)

/**
 * The colours are rebuilt on each composition of the theme, because createColors reads them
 * through colorResource.
 */
@Composable
fun RecngoTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colors = createColors(),
        typography = typography
    ) {
        // The app's own ripple (LocalRippleTheme provides AppRippleTheme) is gone: Compose Material
        // 1.7 ignores LocalRippleTheme and rejects its use, and AppRippleTheme's colours are unknown.
        content()
    }
}

/** The colours of the app's theme, inside RecngoTheme. */
@Composable
fun recngoColors(): Colors = MaterialTheme.colors

/**
 * Must be composable because colorResource only works during composition. Slots not passed here,
 * such as secondary and error, keep the defaults of lightColors.
 */
@Composable
fun createColors(): Colors {
    // Background and surface share master_bg, and both on-colours use text_primary, so text looks
    // the same on either.
    val darkColors = lightColors(
        primary = colorResource(R.color.text_popup_button),
        background = colorResource(R.color.master_bg),
        onBackground = colorResource(R.color.text_primary),
        surface = colorResource(R.color.master_bg),
        onSurface = colorResource(R.color.text_primary)
    )
    return darkColors
}
