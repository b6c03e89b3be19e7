/*
 * A UserProfilePage for the given user, with its third constructor flag fixed to true.
 */
package com.drateno.sdk.yoping.page;

import com.drateno.sdk.yoping.data.struct.UserModel2;

public class UserPage extends UserProfilePage {

    public UserPage(boolean isSubPage, UserModel2 user) {
        super(isSubPage, user, true);
    }

}
