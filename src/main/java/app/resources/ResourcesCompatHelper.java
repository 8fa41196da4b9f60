/*
 * Loads a ColorStateList for a resource id by trying a shared cache first, then inflating from
 * XML, then falling back to the framework loader; loadDrawable passes straight through to another
 * helper. The cache maps a CacheKey of Resources and Theme to a SparseArray of entries per id, and
 * this code touches it only while holding ResourceLoader.cacheLock. Each entry records the
 * configuration and theme hash it was built for, so entries that no longer match are dropped on
 * lookup.
 */
package app.resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.s0_2;

import content.ContextHelper;

import framework.color.ColorStateListInflater;
import res.ResourceLoader;

import java.util.WeakHashMap;

@SuppressLint("RestrictedAPI")
public final class ResourcesCompatHelper {

    public static ColorStateList loadColorStateList(Context context, int id) {
        Object contextLock = ContextHelper.lock;
        Resources resources = context.getResources();
        Resources.Theme theme = context.getTheme();
        ThreadLocal<TypedValue> typedValues = ResourceLoader.tempTypedValue;
        ResourceLoader.CacheKey key = new ResourceLoader.CacheKey(resources, theme);
        Object cacheLock = ResourceLoader.cacheLock;
        ColorStateList inflated;
        ColorStateList result;
        // The labelled block lets a cache hit leave early with break lookup, so result is non-null
        // and the loading steps below are skipped.
        lookup:
        {
            synchronized (cacheLock) {
                SparseArray<ResourceLoader.CacheEntry> entries = ResourceLoader.colorStateCaches.get(key);
                inflated = null;
                if (entries != null && entries.size() > 0) {
                    ResourceLoader.CacheEntry entry = entries.get(id);
                    if (entry != null) {
                        // a cached entry is valid only for the same configuration and theme
                        if (entry.configuration.equals(resources.getConfiguration())
                                && (theme == null && entry.themeHash == 0
                                        || theme != null && entry.themeHash == theme.hashCode())) {
                            result = entry.value;
                            break lookup;
                        }
                        // A mismatched entry is removed so that the fresh inflation below can take
                        // its place.
                        entries.remove(id);
                    }
                }
                // This is reached on a missing map, an empty map, a missing entry or a stale
                // entry, and result stays null so that loading starts.
                result = null;
            }
        }
        if (result == null) {
            ThreadLocal<TypedValue> localValues = ResourceLoader.tempTypedValue;
            // The TypedValue is reused per thread to avoid allocating on each call, and it is
            // created lazily on the first call on that thread.
            TypedValue value = localValues.get();
            if (value == null) {
                value = new TypedValue();
                localValues.set(value);
            }
            // Passing true resolves references, so type is the type of the final value rather than
            // of a reference to it.
            resources.getValue(id, value, true);
            int type = value.type;
            // types 28..31 are plain color ints, anything else may be a color state list xml
            if (type < 28 || type > 31) {
                // Any other type is parsed as XML, and a parse failure is logged and leaves
                // inflated null so that the framework path below is taken.
                XmlResourceParser xml = resources.getXml(id);
                try {
                    inflated = ColorStateListInflater.createFromXml(resources, xml, theme);
                } catch (Exception e) {
                    Log.w("ResourcesCompat", "Failed to inflate ColorStateList, leaving it to the framework", e);
                }
            }
            // Only a successful inflation is cached, stamped with the current configuration and
            // theme so that the lookup above can reject it after either changes.
            if (inflated != null) {
                synchronized (ResourceLoader.cacheLock) {
                    WeakHashMap<ResourceLoader.CacheKey, SparseArray<ResourceLoader.CacheEntry>> caches = ResourceLoader.colorStateCaches;
                    SparseArray<ResourceLoader.CacheEntry> entries = caches.get(key);
                    if (entries == null) {
                        entries = new SparseArray<>();
                        caches.put(key, entries);
                    }
                    entries.append(id, new ResourceLoader.CacheEntry(inflated, key.resources.getConfiguration(), theme));
                    result = inflated;
                }
            } else {
                // Plain colour ints and failed inflations are resolved by the framework loader and
                // are not stored in this cache.
                result = ResourceLoader.FrameworkLoader.getColorStateList(resources, id, theme);
            }
        }
        return result;
    }

    public static Drawable loadDrawable(Context context, int id) {
        return s0_2.d().f(context, id);
    }
}
