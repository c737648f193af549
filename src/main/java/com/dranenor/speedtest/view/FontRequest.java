package com.dranenor.speedtest.view;

/**
 * A lazy version of FontDefinition allows the caller to determine
 * the true font style desired when it is ultimately applied.
 */
public class FontRequest {

    private final FontDefinition font;
    /**
     * Defaults to false; bold here also forces the asset typeface in FontManager.applyFont.
     */
    private boolean bold = false;

    public FontRequest(FontDefinition font) {
        this.font = font;
    }

    public FontDefinition getFont() {
        return font;
    }

    public FontRequest setBold(boolean bold) {
        this.bold = bold;
        return this;
    }

    public boolean isBold() {
        return bold;
    }
}
