/*
 * Before every load it sets whether network fetching is allowed: when
 * CommunitySettings.isAlwaysLoadImage() is false, or otherwise only on Wi-Fi. It then delegates to
 * BitmapLoader.
 */
package com.drateno.sdk.yoping.tools;

import com.drateno.common.manage.DeviceInfoManage;
import com.drateno.image.cache.BitmapLoader;
import com.drateno.image.cache.LoadListener;
import com.drateno.sdk.yoping.community2.CommunitySettings;

public class IconsLoader extends BitmapLoader {
    @Override
    public void load(String url, int w, int h, LoadListener listener) {
        setLoadFromNetwork(!CommunitySettings.getInstance().isAlwaysLoadImage() || DeviceInfoManage.getInstance().isWifi());
        super.load(url, w, h, listener);
    }
}
