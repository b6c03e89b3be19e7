package com.drateno.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView inside a clickable row that does not show the row's pressed state, only its own.
 */
public class NoClickStateImageView extends ImageView {

    public NoClickStateImageView(Context context) {
        super(context);
    }

    @Override
    public void setPressed(boolean pressed) {
        // A press handed down from the parent row is ignored.
        if (pressed && getParent() instanceof View && ((View) getParent()).isPressed()) {
            return;
        }
        // A release is always passed on, so no pressed state is left behind.
        super.setPressed(pressed);
    }
}
