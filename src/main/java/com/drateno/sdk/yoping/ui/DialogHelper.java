/*
 * Shows a confirm dialog built from the "drateno_community_dialog" layout. The OK and Cancel
 * labels come from string resources looked up by name. The caller's listener is attached only to
 * the positive button. The negative button gets an empty listener.
 */
package com.drateno.sdk.yoping.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.share.android.res.ResourceIds;
import com.drateno.widget.CustomDialog;

public class DialogHelper {
	public static void showConfirmDialog(Context context, String info, 
			android.content.DialogInterface.OnClickListener okListener) {
		CustomDialog dlg = new CustomDialog(context, ResourceIds.getLayoutId(context, "drateno_community_dialog"));
		// With a null or empty info, no message is set and the layout's default text is left in
		// place.
		if (info != null && info.length() > 0) {
			dlg.setMessage(info);
		}
		dlg.setPositiveButton(
				context.getString(ResourceIds.getStringId(context, 
						"drateno_community_confirm_ok")), okListener);
		dlg.setNegativeButton(
				context.getString(ResourceIds.getStringId(context, 
						"drateno_community_confirm_cancel")),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dlg.show();
	}
}
