package com.drateno.sns.sina.entity;

import com.drateno.sns.KRSNSUser;
import com.drateno.sns.UserPage;

import java.util.ArrayList;

/**
 * Gson target for a Sina Weibo v2 user list page.
 */
public class SinaWeiBoUserList
{
  /**
   * Gson fills fields by name, so each must keep the JSON key's spelling.
   */
  private ArrayList<SinaWeiboUser> users;
  private int next_cursor;
  private int previous_cursor;
  private int total_number;

  /**
   * The user list is never null; a reply without "users" gives an empty list.
   */
  public UserPage toKRSNSUserList()
  {
    UserPage page = new UserPage();
    ArrayList<KRSNSUser> list = new ArrayList<KRSNSUser>();
    if (users != null) {
      for (SinaWeiboUser user : users) {
        // Users are mapped one to one, in the reply's order.
        list.add(user.toKRSNSUser());
      }
    }
    page.setUsers(list);
    // Cursors and the total stay 0 when the reply lacks them.
    page.setNextCursor(next_cursor);
    page.setPreviousCursor(previous_cursor);
    page.setTotalNumber(total_number);
    return page;
  }
}
