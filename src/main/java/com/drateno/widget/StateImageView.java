package com.drateno.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView named in layouts (the sign-in network buttons).
 */
public class StateImageView extends ImageView {

    public StateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
