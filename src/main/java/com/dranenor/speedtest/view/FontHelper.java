/*
 * Turns a view's font attributes into a FontRequest and applies it to that view through the shared
 * FontManager. The manager is fetched from the service locator once, in the constructor, and only
 * outside edit mode. Each attribute set gives a font lookup id and a force-primary flag.
 */
package com.dranenor.speedtest.view;

import android.content.Context;
import android.content.res.TypedArray;

import com.dranenor.framework.ServiceLocatorProvider;

public class FontHelper<T extends TypefaceTarget & EditModeAware> {

    private final T target;
    private final FontManager fontManager;

    public FontHelper(Context context, T target) {
        this.target = target;
        fontManager = lookupFontManager(context);
    }

    /**
     * A missing font attribute gives a null request and leaves the target's font untouched.
     */
    public void applyAttributes(TypedArray a, int fontAttr, int primaryAttr) {
        FontRequest request = readRequest(a, fontAttr, primaryAttr);
        if (request != null && !target.isInEditMode()) {
            fontManager.applyFont(request, target);
        }
    }

    public void applyRequest(FontRequest request) {
        fontManager.applyFont(request, target);
    }

    private FontManager lookupFontManager(Context context) {
        FontManager fontManager = null;
        if (!target.isInEditMode()) {
            // No lookup in edit mode, the font manager stays null there
            fontManager = (FontManager)ServiceLocatorProvider.getServiceLocator(context).get(
                    "serviceRegister.FontManager");
        }
        return fontManager;
    }

    private FontRequest readRequest(TypedArray a, int fontAttr, int primaryAttr) {
        final FontRequest request;
        int fontId = a.getInt(fontAttr, -1);
        if (fontId == -1) {
            request = null;
        } else {
            // The font manager is null in edit mode
            if (target.isInEditMode()) {
                request = null;
            } else {
                FontDefinition font = fontManager.getFont(fontId);
                // The force-primary flag travels as the bold flag; FontManager loads the full
                // typeface when it is set or the resolved style is PRIMARY, and otherwise only
                // sets the target's style.
                boolean forcePrimary = a.getBoolean(primaryAttr, false);
                request = new FontRequest(font).setBold(forcePrimary);
            }
        }
        return request;
    }
}
