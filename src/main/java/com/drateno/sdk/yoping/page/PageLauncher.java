/*
 * Attaches a community page to the decor view of the SDK context, which must be an Activity or the
 * cast throws, then calls onShow.
 */
package com.drateno.sdk.yoping.page;

import android.app.Activity;
import android.view.ViewGroup;

import com.drateno.sdk.YoSDKManage;

public class PageLauncher
{
  public static void show(CommunityPage page)
  {
	  ViewGroup parentView = (ViewGroup)((Activity)YoSDKManage.getInstance().getContext()).getWindow().getDecorView();
    attachPage(parentView, page, false);
  }

  private static void attachPage(ViewGroup parentView, CommunityPage page, boolean isFrame)
  {
    page.attachTo(parentView, isFrame);
    page.onShow();
  }
}
