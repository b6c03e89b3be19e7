/*
 * Data holder for one app key; Gson fills its snsType directly, since there is no setter.
 */
package com.drateno.sns;

public class AppKey {

    private String snsType;

    public String getSnsType() {
        return snsType;
    }
}
