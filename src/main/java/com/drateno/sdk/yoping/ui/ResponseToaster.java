/*
 * Turns a server response into a short toast. Success shows a localized string looked up by
 * resource name, and failure shows the response's own message if there is one. The public methods
 * differ only in where the resource name comes from: showResultByName and showResultByStringId
 * both take it from the caller and behave identically.
 */
package com.drateno.sdk.yoping.ui;

import android.content.Context;
import android.widget.Toast;

import com.share.android.res.ResourceIds;
import com.drateno.sdk.Yodo1SDKResponse;

/**
 * 系统提示
 */
public class ResponseToaster {

    public static void showDeleteResult(Context context,Yodo1SDKResponse responseObject) {

		if (responseObject.isSuccess()) {
        	showSuccessToast(context, "drateno_community_tip_delete_success");
		} else {
            showErrorMessage(context, responseObject);
		}

	}
    
    public static void showResultByName(Context context, Yodo1SDKResponse responseObject, String stringID) {
    	
    	if(responseObject.isSuccess()) {
        	showSuccessToast(context,stringID);
        } else {
            showErrorMessage(context, responseObject);
        }
    	
    }    
    
    public static void showReportResult(Context context, Yodo1SDKResponse responseObject) {
		if (responseObject.isSuccess()) {
			showSuccessToast(context, "drateno_community_tip_report_success");
		} else {
            showErrorMessage(context, responseObject);

		}
	}
    
	public static void showResultByStringId(Context context,Yodo1SDKResponse responseObject, String stringID) {

		if(responseObject.isSuccess()) {
			showSuccessToast(context, stringID);
		} else {
            showErrorMessage(context, responseObject);
	    }

    }

    /**
     * The name is resolved at runtime through ResourceIds, so callers pass resource names rather
     * than compiled resource ids.
     */
    private static void showSuccessToast(Context context,String resName) {
        int strId = ResourceIds.getStringId(context, resName);
        String text = context.getString(strId);
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
	
	/**
	 * A null message shows nothing, so a failure without a server message produces no toast.
	 */
	private static void showErrorMessage(Context context,Yodo1SDKResponse responseObject) {
        String text = responseObject.getMessage();
        if(text != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }
}
