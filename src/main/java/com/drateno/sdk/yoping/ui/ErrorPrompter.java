/*
 * Forwards a network error code to the shared error tip handler. It also passes whether the
 * community window is open, which the handler takes into account.
 */
package com.drateno.sdk.yoping.ui;

import android.content.Context;

import com.drateno.common.ui.ErrorTipHandler;
import com.drateno.sdk.yoping.Yodo1Community;

public class ErrorPrompter {
    
    /**
     * 错误代码提示。
     * @param errorCode 错误代码
     * @return 是否能够处理并提示相应错误
     */
    public static boolean handleError(Context context, int errorCode) {
        final boolean windowOpened = Yodo1Community.getInstance().isWindowOpened();
        return ErrorTipHandler.handleNetworkError(context, errorCode, windowOpened);
    }    
}
