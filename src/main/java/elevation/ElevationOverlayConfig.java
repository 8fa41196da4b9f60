/*
 * Reads the elevation overlay theme attributes and the display density from a Context once, into
 * final fields. The enabled flag, the overlay, accent and surface colours, and the density stay
 * fixed for the object's lifetime, so a theme change needs a new instance.
 */
package elevation;

import android.content.Context;
import android.util.TypedValue;

import androidx.compose.foundation.text.l_2;

import com.recngo.release.R;

import k6.b_2;

public final class ElevationOverlayConfig {
    /**
     * Math.round(5.1000000000000005) gives the long 5, and the cast makes it the int 5.
     */
    public static final int ELEVATION_DP = (int) Math.round(5.1000000000000005d);
    public final int elevationOverlayAccentColor;
    public final int elevationOverlayColor;
    public final boolean elevationOverlayEnabled;
    public final float density;
    public final int surfaceColor;

    public ElevationOverlayConfig(Context context) {
        TypedValue value = b_2.a(context, R.attr.elevationOverlayEnabled);
        // 18 is TypedValue.TYPE_INT_BOOLEAN
        boolean overlayEnabled = value != null && value.type == 18 && value.data != 0;
        // Each colour lookup passes 0 as its last argument, so all three lookups handle a missing
        // attribute the same way.
        int overlayColor = l_2.I(context, R.attr.elevationOverlayColor, 0);
        int accentColor = l_2.I(context, R.attr.elevationOverlayAccentColor, 0);
        int surface = l_2.I(context, R.attr.colorSurface, 0);
        // Density is the display scale factor from the Context's resources, for example 2.0 where
        // one dp spans two pixels.
        float displayDensity = context.getResources().getDisplayMetrics().density;
        this.elevationOverlayEnabled = overlayEnabled;
        this.elevationOverlayColor = overlayColor;
        this.elevationOverlayAccentColor = accentColor;
        this.surfaceColor = surface;
        this.density = displayDensity;
    }
}
