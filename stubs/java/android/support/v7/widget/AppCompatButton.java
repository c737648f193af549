// Stand-in for appcompat-v7's AppCompatButton (served only as an AAR this build can't merge): the
// framework Button.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class AppCompatButton extends Button {

    /**
     * Only this constructor, unlike appcompat, which also has one- and two-argument ones.
     */
    public AppCompatButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
