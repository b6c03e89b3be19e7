/*
 * Builds a Toast whose view is a layout looked up by name, with the given text put into its
 * message TextView.
 */
package com.drateno.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.share.android.res.ResourceIds;

public class CustomToast extends Toast {
    
    public CustomToast(Context context) {
        super(context);
    }
    
    /**
     * Returns the toast unshown; the caller still has to call show().
     */
    public static Toast makeText(Context context, CharSequence text, int duration) {
        CustomToast result = new CustomToast(context);
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflate.inflate(ResourceIds.getLayoutId(context, "drateno_commons_toast"), null);
        TextView tv = (TextView) v.findViewById(ResourceIds.getIdId(context, "drateno_commons_toast_message"));
        tv.setText(text);        
        result.setView(v);
        result.setDuration(duration);        
        // Anchored bottom-center and raised by a sixth of the screen height: on a 1920-pixel-high
        // display the toast sits 320 pixels above the bottom.
        result.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, context.getResources().getDisplayMetrics().heightPixels / 6);
        return result;
    }


}
