// Stand-in for the app-info holder of the obfuscated SDK behind BaiduAdapter (not available): keeps the key, secret, id and category it is given.
package com.sdk.config;

public class b {

    public String appKey;
    public String appSecret;
    public String appId;
    public int category;

    public void b(String appKey) {
        this.appKey = appKey;
    }

    public void a(String appSecret) {
        this.appSecret = appSecret;
    }

    public void c(String appId) {
        this.appId = appId;
    }

    public void a(int category) {
        this.category = category;
    }
}
