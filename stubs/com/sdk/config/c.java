// Stand-in for the callback holder of the obfuscated SDK behind BaiduAdapter (not available): c.a is the login callback.
package com.sdk.config;

public class c {

    public interface a {

        /** Called once when the login UI closes; code 0 means a user is logged in. */
        void a(int code);
    }
}
