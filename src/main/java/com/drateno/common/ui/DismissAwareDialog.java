/*
 * Records whether the dialog has been dismissed, while still letting callers register their own
 * dismiss listener. The constructor installs an internal listener with the base Dialog. That
 * listener sets the dismissed flag and then forwards the event to the caller's listener, if one
 * was set.
 */
package com.drateno.common.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

public class DismissAwareDialog extends Dialog {

    protected Activity activity;
    protected boolean dismissed;

    private OnDismissListener userDismissListener;
    private OnDismissListener internalDismissListener;

    public DismissAwareDialog(Activity activity, int theme) {
        super(activity, theme);
        this.activity = activity;
        init();
    }

    private void init() {
        setCanceledOnTouchOutside(false);
        installDismissListener();
    }

    /**
     * Overridden so the caller's listener is only stored, never handed to the base Dialog; the
     * internal listener stays installed. Passing null simply stops the forwarding.
     */
    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        userDismissListener = listener;
    }

    private void installDismissListener() {
        internalDismissListener = new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissed = true;
                if (userDismissListener != null) { userDismissListener.onDismiss(dialog); }
            }
        };
        super.setOnDismissListener(internalDismissListener);
    }

}
