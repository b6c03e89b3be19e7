/*
 * Plain holder for a list of reward items, with a getter and a setter; it does not implement
 * Pagination.
 */
package com.drateno.sdk.yoping.responseparse;

import com.drateno.kryptanium.KryptaniumRewardItem;

import java.util.ArrayList;

public class KryptaniumRewardItemPagination
{
    public ArrayList<KryptaniumRewardItem> rewards;

    public ArrayList<KryptaniumRewardItem> getRewards() { return rewards; }
    public void setRewards(ArrayList<KryptaniumRewardItem> value) { rewards = value; }
}
