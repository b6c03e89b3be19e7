// Stand-in for the user object of the obfuscated SDK behind BaiduAdapter (not available): a() is the uid, b() the nickname.
package com.a.a.a;

public class a {

    private final String uid;
    private final String nickname;

    public a(String uid, String nickname) {
        this.uid = uid;
        this.nickname = nickname;
    }

    public String a() {
        return uid;
    }

    public String b() {
        return nickname;
    }
}
