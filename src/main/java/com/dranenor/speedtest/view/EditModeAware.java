/*
 * Exposes View.isInEditMode so FontHelper can skip font lookup.
 */
package com.dranenor.speedtest.view;

public interface EditModeAware {
    public boolean isInEditMode();
}
