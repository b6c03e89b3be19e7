/*
 * Singleton that broadcasts store configuration. refreshConfig asks CommunityApi for the banner
 * data of the current game. On success with a parsed StoreConfigPagination, it stores that in
 * CommunityManager2, then sends it in a ChangeEvent to ConfigListener observers and pending pages
 * through ChangeNotifier.
 */
package com.drateno.sdk.yoping.community2;

import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.AppInfo;
import com.drateno.sdk.yoping.CommunityManager2;
import com.drateno.sdk.yoping.community.CommunityApi;
import com.drateno.sdk.yoping.responseparse.StoreConfigPagination;
import com.drateno.util.Logger;

public class ConfigManager extends ChangeNotifier {
	public interface ConfigListener {
		boolean onConfigChanged(StoreConfigPagination config);
	}
	
    private static ConfigManager instance;

	public static ConfigManager getInstance() {
		if (instance == null) {
			instance = new ConfigManager();
		}
		return instance;
	}
	
	private ConfigManager() { }
    
    /**
     * Goes through registerObserver, so a listener that is also a CommunityPage is tracked by
     * class name and is not called directly.
     */
    public void addListener(ConfigListener listener) {
    	this.registerObserver(listener);
    }

	public void refreshConfig() {
        CommunityApi.getInstance().getGameBanner(
                AppInfo.getInstance().getGameId(),
                new Yodo1RequestListener() {
                    @Override
                    public void onYodo1RequestComplete(Yodo1SDKResponse response) {
                        // Unsuccessful responses end here with no log or notification; only a
                        // missing parsed object logs the error code.
                        if (response.isSuccess()) {
                            StoreConfigPagination config = (StoreConfigPagination) response.getParseObj();
                            if (config != null) {
                                // The configuration is stored before the notification, so
                                // listeners that read CommunityManager2 see the new value.
                                CommunityManager2.getInstance().setStoreConfig(config);
                                ChangeEvent change = new ChangeEvent();
                            	change.payload = config;
                                notifyChanges(change);
                            } else {
                                Logger.info("YpConfigManage", "noticeConfigChanged failed, errorCode = "
                                        + response.getErrorCode());
                            }
                        }
                    }
                }
        );
	}

	@Override
	protected Class getObserverClass() {
		return ConfigListener.class;
	}

	@Override
	protected void notifyObserver(ChangeEvent changes, Object listener) {
		ConfigListener obj = (ConfigListener) listener;
		// The listener's boolean return value is ignored.
		obj.onConfigChanged((StoreConfigPagination) changes.payload);
	}
}
