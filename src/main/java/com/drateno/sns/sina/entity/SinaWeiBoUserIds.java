package com.drateno.sns.sina.entity;

import com.drateno.sns.UserIdPage;

import java.util.ArrayList;

/**
 * Gson target for a Sina Weibo v2 user id page.
 */
public class SinaWeiBoUserIds
{
  /**
   * Gson fills fields by name, so each must keep the JSON key's spelling.
   */
  private ArrayList<String> ids;
  private int next_cursor;
  private int previous_cursor;
  private int total_number;

  /**
   * The id list is never null; a reply without "ids" gives an empty list.
   */
  public UserIdPage toKRSNSUserIds()
  {
    UserIdPage page = new UserIdPage();
    page.setIds(ids != null ? ids : new ArrayList<String>());
    // Cursors and the total stay 0 when the reply lacks them.
    page.setNextCursor(next_cursor);
    page.setPreviousCursor(previous_cursor);
    page.setTotalNumber(total_number);
    return page;
  }
}
