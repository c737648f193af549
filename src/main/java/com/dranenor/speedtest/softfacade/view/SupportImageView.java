/*
 * Image view built on AppCompatImageView whose constructors and four image setters each just call
 * the superclass. Images set by resource, URI, bitmap or drawable therefore get
 * AppCompatImageView's handling unchanged.
 */
package com.dranenor.speedtest.softfacade.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class SupportImageView extends AppCompatImageView
{

    public SupportImageView(Context context) {
        super(context);
    }

    public SupportImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SupportImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each override only delegates, so callers can treat this view exactly like
     * AppCompatImageView.
     */
    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
    }

    @Override
        public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }
}
