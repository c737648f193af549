package com.dranenor.speedtest.view;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.SparseArray;

import com.dranenor.framework.Unguarded;
import com.dranenor.speedtestcommon.logger.DevMetrics;

import java.util.HashMap;
import java.util.Map;

public class FontManager {

    private static final int NO_RESOURCE_ID = -1;

    private final AssetManager assets;
    private final Resources resources;
    private final int primaryResId;
    private final SparseArray<FontDefinition> fontsById = new SparseArray<FontDefinition>();
    // Not synchronized, so only safe to use from one thread
    private final Map<String, Typeface> typefaceCache = new HashMap<String, Typeface>();
    private FontStyle styleOverride;

    public enum FontStyle {
        PRIMARY, FALLBACK
    }

    public FontManager(AssetManager assets, Resources resources, int primaryResId) {
        this.assets = assets;
        this.resources = resources;
        this.primaryResId = primaryResId;
    }

    public FontManager(AssetManager assets, Resources resources) {
        this(assets, resources, NO_RESOURCE_ID);
    }

    public void registerFont(FontDefinition font) {
        // Each xml lookup id may be registered once; the ids are the values layouts pass as
        // dranenorFont.
        if (fontsById.get(font.getXmlLookup()) != null) {
            throw new IllegalArgumentException("Font already installed with xml lookup=" +
                    font.getXmlLookup());
        }

        fontsById.put(font.getXmlLookup(), font);
    }

    public Typeface typefaceFor(FontDefinition font) {
        return loadCachedTypeface(font.getAssetPath());
    }

    /**
     * Returns the override if one is set, else PRIMARY when the boolean
     * resource is set and true, else FALLBACK.
     */
    public FontStyle resolveStyle() {
        if (styleOverride != null) {
            return styleOverride;
        }

        // With no resource id the style is always FALLBACK unless overridden.
        boolean truthPrimary = this.primaryResId != NO_RESOURCE_ID &&
                this.resources.getBoolean(primaryResId);
        return truthPrimary ? FontStyle.PRIMARY : FontStyle.FALLBACK;
    }

    /**
     * @desc Overrides default font resolution with a static value. Null unsets
     * and returns to default resolution using values set in resources.
     *
     * @param style The style to use or null to return to default resolution.
     */
    @Unguarded
    public void setStyleOverride(FontStyle style) {
        styleOverride = style;
    }

    public FontDefinition getFont(int xmlLookUp) {
        FontDefinition def = fontsById.get(xmlLookUp);
        if (def == null) {
            DevMetrics.logError(new RuntimeException("No font installed with font id=" +
                    xmlLookUp));
            // An unknown id is logged and yields a definition with an empty asset path rather than
            // failing the view.
            def = new FontDefinition("", xmlLookUp, Typeface.NORMAL);
        }
        return def;
    }

    public void applyFont(FontRequest request, TypefaceTarget target) {
        FontStyle style = resolveStyle();
        boolean bold = request.isBold();
        FontDefinition font = request.getFont();

        // Bold requests always get the asset typeface; otherwise the fallback style only sets the
        // typeface style on the target's current font.
        if (style == FontStyle.PRIMARY || bold) {
            applyTypeface(font, target);
        } else {
            target.setTypefaceStyle(font.getStyle());
        }
    }

    private void applyTypeface(FontDefinition font, TypefaceTarget target) {
        Typeface typeface = loadCachedTypeface(font.getAssetPath());
        // A null typeface leaves the target's typeface unchanged.
        if (typeface != null) {
            target.setTypeface(typeface);
        }
    }

    private Typeface loadCachedTypeface(String assetPath) {
        Typeface typeface = typefaceCache.get(assetPath);
        if (typeface == null) {
            typeface = loadTypeface(assetPath);
            // Caches whatever loadTypeface returns, so each asset path is loaded at most once per
            // manager.
            typefaceCache.put(assetPath, typeface);
        }
        return typeface;
    }

    @Unguarded
    protected Typeface loadTypeface(String assetPath) {
        return Typeface.createFromAsset(assets, assetPath);
    }
}
