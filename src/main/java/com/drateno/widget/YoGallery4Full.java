package com.drateno.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The Gallery of the full-screen image page.
 */
public class YoGallery4Full extends Gallery {

    public YoGallery4Full(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
