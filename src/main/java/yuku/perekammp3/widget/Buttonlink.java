/*
 * A TextView whose one- and two-argument constructors chain to the three-argument one with the
 * theme attribute dialogLinkStyle as the default style. Instances built without an explicit style
 * take their look from that attribute.
 */
package yuku.perekammp3.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import yuku.perekammp3.R;

public class Buttonlink extends TextView {
    public static final String TAG = Buttonlink.class.getSimpleName();

    public Buttonlink(Context context) {
        this(context, null);
    }

    public Buttonlink(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.dialogLinkStyle);
    }

    public Buttonlink(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
