/*
 * Gson target for a list of keys, which SnsResponseParser stores by SNS type.
 */
package com.drateno.sns;

import java.util.ArrayList;

public class AppKeyList {
    ArrayList<AppKey> appKeys;

    public ArrayList<AppKey> getAppKeys() {
        return appKeys;
    }
}
