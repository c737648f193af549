/*
 * Shows a speed value and its unit in one text view, each with its own font request and size. The
 * constructor looks up the shared FontManager through the service locator and turns the font id
 * attributes into FontRequests; setSpeedAndUnit stores both strings and rebuilds a SpannableString
 * laid out as speed, one space, then unit, with a typeface span and a 26dp or 16dp size span on
 * each part.
 */
package com.dranenor.speedtest.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;

import com.dranenor.framework.ServiceLocatorProvider;
import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.softfacade.util.CustomTypefaceSpan;

import org.zwanoo.android.speedtesu.R;

public class O2SpeedText extends AppCompatTextView {

    private FontRequest speedFont;
    private FontRequest unitFont;
    private String speedText;
    private String unitText;

    public O2SpeedText(Context context) {
        this(context, null);
    }

    public O2SpeedText(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.o2SpeedTextStyle);
    }

    public O2SpeedText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    public void setSpeedAndUnit(String number, String unit) {
        speedText = number;
        unitText = unit;
        refreshText();
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(
                attrs, org.zwanoo.android.speedtesu.R.styleable.O2SpeedText, defStyle, 0);
        FontManager fontManager = (FontManager) ServiceLocatorProvider.getServiceLocator(context)
                .get("serviceRegister.FontManager");

        try {
            FontDefinition speedFont;
            FontDefinition unitFont;

            // Attributes are read by index in the O2SpeedText styleable; an id of -1 means unset,
            // and that part's FontRequest then stays null.
            int speedFontId = a.getInt(0, -1);
            int unitFontId = a.getInt(2, -1);
            boolean speedBold = a.getBoolean(1, false);
            boolean unitBold = a.getBoolean(1, false);

            if (speedFontId != -1) {
                speedFont = fontManager.getFont(speedFontId);
                this.speedFont = new FontRequest(speedFont).setBold(speedBold);
            }

            if (unitFontId != -1) {
                unitFont = fontManager.getFont(unitFontId);
                this.unitFont = new FontRequest(unitFont).setBold(unitBold);
            }

        } finally {
            a.recycle();
        }
    }

    private void refreshText() {
        String speed = getSpeed();
        String unit = getUnit();

        // getSpeed and getUnit map empty strings to null, so two empty parts clear the text.
        if (speed == null && unit == null) {
            setText(null);
            return;
        }

        // A null part is concatenated as an empty string, so the space still separates the parts.
        SpannableString spanString = new SpannableString((speed == null ? "" : speed) + " "
                + (unit == null ? "" : unit));
        // E.g. speed "95.2" and unit "Mbps" give "95.2 Mbps": the speed spans cover 0 to 4 and the
        // unit spans 5 to 9.
        int speedStart = 0;
        int speedEnd = 0;
        int unitStart = 0;
        int unitEnd = 0;
        // With no speed, speedEnd stays 0 and the unit range starts at 1, just after the leading
        // space, so the speed size span covers no characters.
        if (speed != null) {
            speedStart = 0;
            speedEnd = speedStart + speed.length();
            spanString.setSpan(new CustomTypefaceSpan(getContext(), speedFont), speedStart,
                    speedEnd, 0);
        }

        unitStart = speedEnd + 1; // 1 is the space between numbers and unit string
        if (unit != null) {
            unitEnd = unitStart + unit.length();
            spanString.setSpan(new CustomTypefaceSpan(getContext(), unitFont), unitStart,
                    unitEnd, 0);
        } else {
            // With no unit the range is empty, so the 16dp size span below covers no characters
            // and the text ends with the space.
            unitEnd = unitStart;
        }
        spanString.setSpan(new AbsoluteSizeSpan(SpeedTestApplication.dpToPx(26.0F)), speedStart,
                speedEnd, 0);
        spanString.setSpan(new AbsoluteSizeSpan(SpeedTestApplication.dpToPx(16.0F)), unitStart,
                unitEnd, 0);
        setText(spanString);
    }

    private String getSpeed() {
        return TextUtils.isEmpty(speedText) ? null : speedText;

    }

    private String getUnit() {
        return TextUtils.isEmpty(unitText) ? null : unitText;
    }
}
