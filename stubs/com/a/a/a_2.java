// Stand-in for the entry point of the obfuscated SDK behind BaiduAdapter (not available): init, orientation, a login UI that logs in nextUser, the current user and logout.
package com.a.a;

import android.app.Activity;
import android.content.Context;

import com.sdk.config.b;
import com.sdk.config.c;

public class a_2 {

    private static final a_2 instance = new a_2();

    /** The user the next login gives (null: the login fails); a test may set it. */
    public static com.a.a.a.a nextUser;

    public b appInfo;
    public int orientation;
    private com.a.a.a.a user;

    public static a_2 a() {
        return instance;
    }

    public void a(Context context, b appInfo) {
        this.appInfo = appInfo;
    }

    public void a(int orientation) {
        this.orientation = orientation;
    }

    /** Does not show a UI; logs in nextUser and answers at once. */
    public void a(Activity activity, c.a callback) {
        user = nextUser;
        callback.a(user != null ? 0 : 1);
    }

    public com.a.a.a.a a(Context context) {
        return user;
    }

    public void a(Activity activity) {
        user = null;
    }
}
