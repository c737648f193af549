package com.dranenor.speedtest.view;

/**
 * A font asset, the id that XML attributes use to look it up, and its typeface style.
 */
public class FontDefinition {

    /**
     * Immutable: all three values are fixed at construction, so one instance can be shared across
     * views.
     */
    private final String assetPath;
    private final int xmlLookup;
    private final int style;

    public FontDefinition(String assetPath, int xmlLookup, int style) {
        this.assetPath = assetPath;
        this.xmlLookup = xmlLookup;
        this.style = style;
    }

    public String getAssetPath() {
        return assetPath;
    }

    public int getXmlLookup() {
        return xmlLookup;
    }

    public int getStyle() {
        return style;
    }
}
