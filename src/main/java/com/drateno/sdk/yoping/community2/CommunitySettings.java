/*
 * Keeps community preferences: three flags and one selected-type string. Each is read from the
 * "rms_community_setting_type" shared preferences on first use and cached in a nullable field.
 * Setters update the cache and write through saveSetting. The singleton registers itself with
 * YoSDKManage when it is first created. destroy clears the static reference, so the next
 * getInstance builds a new instance that reads the preferences again.
 */
package com.drateno.sdk.yoping.community2;

import com.drateno.common.manage.DestroyableManage;
import com.drateno.sdk.YoSDKManage;
import com.drateno.util.SharedPrefsHelper;

public class CommunitySettings implements DestroyableManage {
	private static CommunitySettings instance;
	
	private CommunitySettings() {}
	
	public static CommunitySettings getInstance() {
		if (instance == null) {
			instance = new CommunitySettings();
			YoSDKManage.getInstance().addManage(CommunitySettings.class.getName(), instance);
		}
		return instance;
	}
	
	/**
	 * Null means the preference has not been read yet. After the first read the field is never
	 * null again, so the store is not read a second time.
	 */
	Boolean alwaysLoadImage;
	
	public boolean isAlwaysLoadImage() {
		if (alwaysLoadImage == null) {
			String val = SharedPrefsHelper.getStringWithDefault(YoSDKManage.getInstance().getContext(), 
					"rms_community_setting_type",
					"rms_community_name_isAlwaysLoadImage", null);
			// A missing key gives false. Any stored string other than the exact value "false"
			// counts as true, so "true" and "yes" both give true.
			alwaysLoadImage = val != null && !"false".equals(val);
		}
		
		return alwaysLoadImage.booleanValue();
	}
	
	private void saveSetting(String key, String value) {
		SharedPrefsHelper.putString(YoSDKManage.getInstance().getContext(), 
				"rms_community_setting_type",
				key, value);
	}
	
	Boolean alwaysSendMessage;
	
	public boolean isAlwaysSendMessage() {
		
		if (alwaysSendMessage == null) {
			String val = SharedPrefsHelper.getStringWithDefault(YoSDKManage.getInstance().getContext(), 
					"rms_community_setting_type",
					"rms_community_name_isAlwaysSendMessige", null);
			alwaysSendMessage = val != null && !"false".equals(val);
		}
		
		return alwaysSendMessage.booleanValue();
	}
	
	public void setAlwaysSendMessage(boolean alwaysSendMessage) {
		this.alwaysSendMessage = alwaysSendMessage;
		// This writes to the same key that isAlwaysSendMessage reads, so the value survives
		// destroy and a fresh instance.
		saveSetting("rms_community_name_isAlwaysSendMessige", 
				this.alwaysSendMessage ? "true" : "false");
	}

	/**
	 * The current value is read first, which loads it from preferences if needed. It is then
	 * flipped and persisted, and the new value is returned.
	 */
	public boolean toggleAlwaysSendMessage() {
		setAlwaysSendMessage(!isAlwaysSendMessage());
		return this.alwaysSendMessage;
	}
	
	Boolean alwaysSendToSns;
	
	public boolean isAlwaysSendToSns() {
		if (alwaysSendToSns == null) {
			String val = SharedPrefsHelper.getStringWithDefault(YoSDKManage.getInstance().getContext(), 
					"rms_community_setting_type",
					"rms_community_name_isAlwaysSendToSns", null);
			alwaysSendToSns = val != null && !"false".equals(val);
		}
		
		return alwaysSendToSns;
	}
	
	public void setAlwaysSendToSns(boolean alwaysSendToSns) {
		this.alwaysSendToSns = alwaysSendToSns;
		saveSetting("rms_community_name_isAlwaysSendToSns", 
				this.alwaysSendToSns ? "true" : "false");
	}
	
	String sendToSnsSelectedType;
	
	public String getSendToSnsSelectedType() {
		// Unlike the flags, a missing key leaves this field null. Each call then reads the
		// preferences again until a value is set.
		if (sendToSnsSelectedType == null) {
			sendToSnsSelectedType = 
					SharedPrefsHelper.getStringWithDefault(YoSDKManage.getInstance().getContext(), 
							"rms_community_setting_type",
							"rms_community_name_isAlwaysSendToSnsSelectedType", null);
		}
		
		return sendToSnsSelectedType;
	}
	
	public void setSendToSnsSelectedType(String isAlwaysSendToSnsSelectedType) {
		this.sendToSnsSelectedType = isAlwaysSendToSnsSelectedType;
		saveSetting("rms_community_name_isAlwaysSendToSnsSelectedType", 
				this.sendToSnsSelectedType);
	}

	@Override
	public void destroy() {
		// Only the static reference is cleared. The cached fields go away with the old instance.
		instance = null;
	}
}
