package com.drateno.sdk.yoping.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button named in the register layout (the treaty and clause links).
 */
public class CustomButton extends Button {

    /**
     * Layout inflation calls this two-argument constructor.
     */
    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
