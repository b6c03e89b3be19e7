/*
 * Wraps a request listener so that a failed response with error code 150102 opens the login page
 * for the given page instead of reaching the wrapped listener. Successes and every other failure
 * go on to the delegate when it is non-null, and failures are logged first. onAuthFailed is an
 * empty, overridable hook that runs just before the login page opens.
 */
package com.drateno.sdk.yoping.listener2;

import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.page.CommunityPage;
import com.drateno.sdk.yoping.ui.LoginFlow;
import com.drateno.util.Logger;

public class YpAuthCheckListener implements Yodo1RequestListener {

    private Yodo1RequestListener delegate;

    private CommunityPage page;

    public YpAuthCheckListener(CommunityPage mPage, Yodo1RequestListener listener) {
        this.delegate = listener;
        this.page = mPage;
    }

    @Override
    public void onYodo1RequestComplete(Yodo1SDKResponse responseObject) {
        if (!responseObject.isSuccess()) {
            Logger.error("YpAuthCheckListener", "onYodo1RequestComplete failed, errorCode = " + responseObject.getErrorCode());
            // auth failure: go to the login page instead of passing the response on
            if (responseObject.getErrorCode() == 150102) {
                this.onAuthFailed();
                LoginFlow.showLoginPage(page);
                return;
            }
        }
        // A null delegate means the response is dropped after any logging.
        if (delegate != null) {
            delegate.onYodo1RequestComplete(responseObject);
        }
    }

    public void onAuthFailed() {
    }
}
