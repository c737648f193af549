// Stand-in for appcompat-v7's AppCompatTextView (served only as an AAR this build can't merge): the
// framework TextView.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AppCompatTextView extends TextView {

    /**
     * Only this constructor, unlike appcompat, which also has one- and two-argument ones.
     */
    public AppCompatTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
