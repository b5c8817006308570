/*
 * Resolves color state lists with a fallback for platforms older than API 23. On newer platforms
 * it defers to the Context. On older ones it parses the color XML itself against the context's
 * theme and caches the result per context and resource id. Each cached entry remembers the
 * Configuration it was built under and is dropped when that no longer matches. Weak context keys
 * let the cache release a context once nothing else holds it. Plain color values are not parsed
 * here; they fall through to ContextCompat, as do XML files that fail to inflate.
 */
package app.compat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatDrawableManager;

import java.util.WeakHashMap;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

@SuppressLint("RestrictedAPI")
public final class CompatColorResources {
    /**
     * One reusable TypedValue per thread, so isColorResource avoids allocating on every lookup
     * without sharing mutable state across threads.
     */
    private static final ThreadLocal<TypedValue> typedValueHolder = new ThreadLocal<>();
    private static final WeakHashMap<Context, SparseArray<ColorCacheEntry>> colorCache = new WeakHashMap<>(0);

    /**
     * Guards colorCache, since neither WeakHashMap nor SparseArray is synchronized.
     */
    private static final Object cacheLock = new Object();

    private static void addToCache(final Context context, final int resId, final ColorStateList colorStateList) {
        synchronized (cacheLock) {
            SparseArray<ColorCacheEntry> entries = colorCache.get(context);
            if (entries == null) {
                entries = new SparseArray<>();
                colorCache.put(context, entries);
            }
            entries.append(resId, new ColorCacheEntry(colorStateList,
                    context.getResources().getConfiguration()));
        }
    }

    private static ColorStateList getFromCache(final Context context, final int resId) {
        synchronized (cacheLock) {
            final SparseArray<ColorCacheEntry> entries = colorCache.get(context);
            if (entries == null || entries.size() <= 0) {
                return null;
            }

            final ColorCacheEntry entry = entries.get(resId);
            if (entry == null) {
                return null;
            }

            // A changed configuration, such as a rotation or a night-mode switch, can make theme
            // attributes resolve differently. The stale entry is removed so the caller reloads and
            // re-caches it.
            if (entry.configuration.equals(context.getResources().getConfiguration())) {
                return entry.colorStateList;
            } else {
                entries.remove(resId);
            }
        }
        return null;
    }

    public static ColorStateList getColorStateList(final Context context, final int resId) {
        // From API 23 the framework resolves themed color lists itself, so the cache below is only
        // used on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(resId);
        }

        ColorStateList csl = getFromCache(context, resId);
        if (csl != null) {
            return csl;
        }

        csl = loadColorStateList(context, resId);
        if (csl != null) {
            addToCache(context, resId, csl);
            return csl;
        }

        // Reached for plain colors and for failed inflations, both of which make
        // loadColorStateList return null.
        return ContextCompat.getColorStateList(context, resId);
    }

    public static Drawable getDrawable(final Context context, final int id) {
        return AppCompatDrawableManager.get().getDrawable(context, id);
    }

    private static TypedValue getTypedValue() {
        TypedValue tv = typedValueHolder.get();
        if (tv == null) {
            tv = new TypedValue();
            typedValueHolder.set(tv);
        }
        return tv;
    }

    private static ColorStateList loadColorStateList(final Context context, final int resId) {
        // A resource that resolves to a color int has no XML to parse; returning null sends
        // getColorStateList to the ContextCompat fallback.
        if (isColorResource(context, resId)) {
            return null;
        }

        final Resources r = context.getResources();
        final XmlResourceParser xml = r.getXml(resId);

        try {
            return ColorStateListInflaterCompat.createFromXml(r, xml, context.getTheme());
        } catch (final Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        }
    }

    private static boolean isColorResource(final Context context, final int id) {
        final Resources r = context.getResources();
        final TypedValue value = getTypedValue();

        // Passing true follows references, so an alias pointing at a color is still seen as a
        // color.
        r.getValue(id, value, true);

        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }


    private static class ColorCacheEntry {
        final ColorStateList colorStateList;
        final Configuration configuration;

        ColorCacheEntry(final ColorStateList colorStateList, final Configuration configuration) {
            this.colorStateList = colorStateList;
            this.configuration = configuration;
        }
    }
}
