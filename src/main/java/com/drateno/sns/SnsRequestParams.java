/*
 * Plain holder for an SNS type, content and account, filled through its setters or by Gson in
 * SnsResponseParser.
 */
package com.drateno.sns;

public class SnsRequestParams {

    public void setAccount(SnsAccount account) {
        this.account = account;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public static String urlKey = "url";
    public static String uidKey = "uid";
    String type;
    String content;
    SnsAccount account;
}
