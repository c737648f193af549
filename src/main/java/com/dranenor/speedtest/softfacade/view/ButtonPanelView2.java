/*
 * Panel with a restart button and a purchase button that forwards clicks to an optional listener.
 * Two-button mode shows the pane that holds the purchase button. One-button mode hides that pane
 * and shows the children tagged as one-button spacers instead. Child views are looked up once
 * after inflation, so mode changes and clicks depend on onFinishInflate having run.
 */
package com.dranenor.speedtest.softfacade.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dranenor.speedtest.view.O2DrawableButton;

import org.zwanoo.android.speedtesu.R;

public class ButtonPanelView2 extends LinearLayout
{
    public static interface ButtonPanelListener
    {
        public void onRestart();
        public void onPurchase();
    }

    private ButtonPanelListener       listener;
    /**
     * Starts as true, so calling setTwoButtonMode(true) before any other change does nothing and
     * leaves the inflated visibilities as they are.
     */
    private boolean                   twoButtonMode = true;
    private O2DrawableButton          restartButton;
    private O2DrawableButton          purchaseButton;
    private View                      purchasePane;

    private final OnClickListener clickListener =
        new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The two buttons are told apart by identity. Clicks from any other view are
                // ignored.
                if (view == purchaseButton) {
                    onPurchaseClicked();
                } else if (view == restartButton) {
                    onRestartClicked();
                }
            }
        };

    public ButtonPanelView2(Context c) {
        super(c);
    }

    public ButtonPanelView2(Context c, AttributeSet a) {
        super(c, a);
    }

    public void setListener(ButtonPanelListener listener)
    {
        this.listener = listener;
    }

    public void setTwoButtonMode(boolean on)
    {
        // Only a real change touches the views. It relies on purchasePane having been found in
        // onFinishInflate.
        if (twoButtonMode != on) {
            twoButtonMode = on;
            int spacerVisibility;
            if (twoButtonMode) {
                purchasePane.setVisibility(View.VISIBLE);
                spacerVisibility = View.GONE;
            } else {
                purchasePane.setVisibility(View.GONE);
                spacerVisibility = View.VISIBLE;
            }
            // Hide/Show the spacers
            String spacerTag = getResources().getString(R.string.ButtonPanelView_tag_one_button_spacer);
            // Only direct children are scanned. A spacer is matched when its tag equals the
            // resource string, and untagged children are skipped.
            for (int i = 0, n = getChildCount(); i < n; ++i) {
                View child = getChildAt(i);
                Object tag = child.getTag();
                if ((tag != null) && tag.equals(spacerTag)) {
                    child.setVisibility(spacerVisibility);
                }
            }
        }
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        restartButton = (O2DrawableButton)findViewById(R.id.restartButton);
        purchaseButton = (O2DrawableButton)findViewById(R.id.purchaseButton);
        purchasePane = findViewById(R.id.purchasePane);

        purchaseButton.setOnClickListener(clickListener);
        restartButton.setOnClickListener(clickListener);
    }

    protected void onRestartClicked()
    {
        // With no listener set, the click is dropped. The same applies to purchase clicks.
        if (listener != null) {
            listener.onRestart();
        }
    }

    protected void onPurchaseClicked()
    {
        if (listener != null) {
            listener.onPurchase();
        }
    }
}
