/*
 * Declares the eight DIN font files the app ships as FontDefinitions, each with a fixed xml lookup
 * id from 0 to 7 and a fallback style: NORMAL for the light and regular weights, BOLD for medium
 * and bold. registerAll hands all eight to a FontManager so that layouts can refer to them by
 * lookup id.
 */
package com.dranenor.speedtest.view;

import android.graphics.Typeface;

/**
 *  Bundles up all the DIN font definitions in one place and provides
 *  mechanisms to load them all easily.
 */
public class DinFonts {

    // @formatter:off
    public static FontDefinition dinLight          = new FontDefinition("fonts/DINNextLTPro-Light.otf" , 0, Typeface.NORMAL);
    public static FontDefinition dinRegular        = new FontDefinition("fonts/DINNextLTPro-Regular.otf", 1, Typeface.NORMAL);
    public static FontDefinition dinMedium         = new FontDefinition("fonts/DINNextLTPro-Medium.otf" , 2, Typeface.BOLD);
    public static FontDefinition dinBold           = new FontDefinition("fonts/DINNextLTPro-Bold.otf"   , 3, Typeface.BOLD);
    public static FontDefinition dinRoundedLight   = new FontDefinition("fonts/DINNextRoundedLTPro-Light.otf" , 4, Typeface.NORMAL);
    public static FontDefinition dinRoundedRegular = new FontDefinition("fonts/DINNextRoundedLTPro-Regular.otf", 5, Typeface.NORMAL);
    public static FontDefinition dinRoundedMedium  = new FontDefinition("fonts/DINNextRoundedLTPro-Medium.otf" , 6, Typeface.BOLD);
    public static FontDefinition dinRoundedBold    = new FontDefinition("fonts/DINNextRoundedLTPro-Bold.otf"   , 7, Typeface.BOLD);
    // @formatter:on

    public static void registerAll(FontManager fontManager) {
        // FontManager rejects a lookup id that is already registered, so calling registerAll twice
        // on the same manager throws IllegalArgumentException at dinLight.
        fontManager.registerFont(dinLight);
        fontManager.registerFont(dinRegular);
        fontManager.registerFont(dinMedium);
        fontManager.registerFont(dinBold);
        fontManager.registerFont(dinRoundedLight);
        fontManager.registerFont(dinRoundedRegular);
        fontManager.registerFont(dinRoundedMedium);
        fontManager.registerFont(dinRoundedBold);
    }
}
