/*
 * Wraps an Android Dialog around a caller-supplied layout, looks up optional title, message,
 * content and two button views by resource name, and hides them all at construction so only what a
 * caller sets appears. The setters reveal their view and store the button listeners; show notifies
 * the DialogListener, sizes the window width from the screen metrics and displays the dialog. Both
 * buttons route clicks to onClick, which asks the optional ClickInterceptor, runs the stored
 * listener and then calls dismiss, which closes the dialog and notifies the DialogListener.
 */
package com.drateno.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.share.android.res.ResourceIds;

public class CustomDialog implements View.OnClickListener
{
    /**
     * onDialogShow runs before the window is sized and shown; onDialogDismiss runs after the
     * underlying dialog has been dismissed.
     */
    public interface DialogListener {
        public void onDialogShow(CustomDialog dialog);
        public void onDialogDismiss(CustomDialog dialog);
    }
    
    /**
     * Receives 0 for the positive button and 1 for the negative one; returning false skips both
     * the listener and the dismissal, leaving the dialog open.
     */
    public interface ClickInterceptor {
        public boolean shouldHandleClick(int which);
    }
    
    private ClickInterceptor interceptor;
    private Context context;
    private DialogListener dialogListener;
    private Dialog dialog;
    private View dialogView;
    private View titleContainer;
    private TextView titleView;
    private TextView messageView;
    private ViewGroup contentContainer;
    
    private View positiveButton;
    private DialogInterface.OnClickListener positiveListener;
    private View negativeButton;
    private DialogInterface.OnClickListener negativeListener;

    /**
     * Starts at 0; values 0 and 1 apply the widthMode rule in show, and any other value keeps the
     * window's default size.
     */
    private int displayMode; 
    /**
     * 0 makes the width the shorter screen side minus 28 pixels, 1 the full screen width minus 20;
     * other values leave the width unchanged.
     */
    private int widthMode = 0;
    
    /**
     * dialogLayout is a layout resource id; setMessage and the button setters need the matching
     * views to exist in that layout, since unlike hideUnusedViews they do not check for null.
     */
    public CustomDialog(Context context, int dialogLayout) {
        initDialog(context, dialogLayout);
        hideUnusedViews();
    }
    
    private void initDialog(Context context, int dialogLayout) {
        this.context = context;
        
        dialog = new Dialog(this.context);
        // Removes the platform title bar, so the layout's own title views are the only title; it
        // has to come before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Window window = dialog.getWindow();
        // A transparent window background, so only the dialog layout shows.
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        
        dialogView = LayoutInflater.from(this.context).inflate(dialogLayout, null);
        dialog.setContentView(dialogView);
        
        // Ids are resolved by name at run time, so a layout may leave out any of these views; the
        // null checks below and in hideUnusedViews allow for that.
        titleContainer = dialogView.findViewById(ResourceIds.getIdId(this.context, "drateno_customdialog_title_container"));
        titleView = (TextView) dialogView.findViewById(ResourceIds.getIdId(this.context, "drateno_customdialog_title"));
        messageView = (TextView) dialogView.findViewById(ResourceIds.getIdId(this.context, "drateno_customdialog_message"));
        contentContainer = (ViewGroup) dialogView.findViewById(ResourceIds.getIdId(this.context, "drateno_customdialog_contentview"));
        
        positiveButton = dialogView.findViewById(ResourceIds.getIdId(this.context, "drateno_customdialog_positive_button"));
        if (positiveButton != null) {
            positiveButton.setOnClickListener(this);
            positiveButton.setOnTouchListener(new TouchFeedbackListener());
        }
        negativeButton = dialogView.findViewById(ResourceIds.getIdId(this.context, "drateno_customdialog_negative_button"));
        if (negativeButton != null) {
            negativeButton.setOnClickListener(this); 
            negativeButton.setOnTouchListener(new TouchFeedbackListener());
        }
    }

    /**
     * Resets the dialog to a blank state: views hidden, texts and listeners cleared. No setter
     * here makes the title views visible again.
     */
    private void hideUnusedViews() {
        if (titleContainer != null) {
            titleContainer.setVisibility(View.GONE);
        }
        if (titleView != null) {
            titleView.setVisibility(View.GONE);
            titleView.setText(null);
        }
        if (messageView != null) {
            messageView.setVisibility(View.GONE);
            messageView.setText(null);
        }
        if (contentContainer != null) {
            contentContainer.setVisibility(View.GONE);
        }
        
        if (positiveButton != null) {
            positiveButton.setVisibility(View.GONE);
        }
        if (negativeButton != null) {
            negativeButton.setVisibility(View.GONE);
        }
        
        positiveListener = null;
        negativeListener = null;
    }
    
    public void setMessage(String message) {
        if (message != null) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        }
    }
    
    /**
     * The text is applied only when the button is a TextView (Button is one); any other view type
     * is just shown. A null listener means a click only dismisses.
     */
    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        positiveButton.setVisibility(View.VISIBLE);
        if (positiveButton instanceof TextView) {
            ((TextView) positiveButton).setText(text);
        }
        positiveListener = listener;
    }
    
    public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        negativeButton.setVisibility(View.VISIBLE);
        if (negativeButton instanceof TextView) {
            ((TextView) negativeButton).setText(text);
        }
        negativeListener = listener;
    }
    
    public void show() {
        if (dialogListener != null) {
            dialogListener.onDialogShow(this);
        }
       
        switch (displayMode) {
            case 0:
            case 1: {
                Window window = dialog.getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                window.getWindowManager().getDefaultDisplay();
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                int w = dm.widthPixels;
                int h = dm.heightPixels;

                switch (widthMode) {
                    case 0: {
                        // Example: on a 1080x1920 screen, in either orientation, min gives 1080
                        // and the width becomes 1052 pixels.
                        int l = Math.min(w, h);
                        params.width = l - 28;
                        break;
                    }
                    case 1: {
                        params.width = w - 20;
                    }
                }
                
                window.setAttributes(params);
                break;
            }
            default:
                // do nothing
                break;
        }
        
        // Outside touches no longer close the dialog; a cancel through the back key closes it
        // without passing through this class's dismiss, so onDialogDismiss is not called then.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    
    public void dismiss() {
        dialog.dismiss();
        
        if (dialogListener != null) {
            dialogListener.onDialogDismiss(this);
        }
    }
    
    @Override
    public void onClick(View view) {
        if (view == positiveButton) {
            if (interceptor == null || interceptor.shouldHandleClick(0)) {
                if (positiveListener != null) {
                    // The listener receives the wrapped Dialog rather than this object, and runs
                    // before dismiss, while the dialog is still showing.
                    positiveListener.onClick(dialog, Dialog.BUTTON_POSITIVE);
                }
                dismiss();
            }
        }
        else if (view == negativeButton) {
            if (interceptor == null || interceptor.shouldHandleClick(1)) {
                if (negativeListener != null) {
                    negativeListener.onClick(dialog, Dialog.BUTTON_NEGATIVE);
                }
                dismiss();
            }
        }
    }
    
}
