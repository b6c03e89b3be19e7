/*
 * Holds the logged-in community user and persists it as JSON in shared preferences. The stored
 * user is loaded once, when the singleton is created. setLoginUser saves the user, then starts or
 * stops CommunityManager2, then notifies UserListener instances through the ChangeNotifier base.
 * updateUser only replaces and saves the user, with no start, stop or notification. logout clears
 * the user this same way, then logs out of every SNS account.
 */
package com.drateno.sdk.yoping.community2;

import android.content.Context;

import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.yoping.CommunityManager2;
import com.drateno.sdk.yoping.data.struct.UserModel2;
import com.drateno.sns.SnsManager;
import com.drateno.util.Logger;
import com.drateno.util.SharedPrefsHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManager extends ChangeNotifier {

	private static UserManager instance;

	private UserManager() {
		// Field initializers, including context below, run before this constructor body, so
		// context is already set when the stored user is loaded.
		currentUser = loadUser(context);
	}

	public static UserManager getInstance() {
		if (instance == null) {
			instance = new UserManager();
		}

		return instance;
	}

	private Context context = YoSDKManage.getInstance().getContext();

	private UserModel2 currentUser;

	public void updateUser(UserModel2 currentUser) {
		// Unlike setLoginUser, this does not start or stop CommunityManager2 and does not notify
		// listeners.
		this.currentUser = currentUser;
		saveUser(context, currentUser);
	}

	/**
	 * Passing null logs out. CommunityManager2 is stopped and listeners receive false.
	 */
	public synchronized void setLoginUser(UserModel2 currentUser) {
		this.currentUser = currentUser;
		saveUser(context, currentUser);

		if(currentUser != null) {
			CommunityManager2.getInstance().start();
		} else {
			CommunityManager2.getInstance().stop();
		}
		notifyLoginState(currentUser != null);
	}

	public UserModel2 getUser() {
		return currentUser;
	}

	public void addListener(UserListener listener) {
		this.registerObserver(listener);
	}

	public void removeListener(UserListener listener) {
		this.unregisterObserver(listener);
	}

	@Override
	protected Class getObserverClass() {
		return UserListener.class;
	}

	@Override
	protected void notifyObserver(ChangeEvent changes, Object listener) {
		UserListener obj = (UserListener) listener;
		// The login flag travels in the event, not in the manager's current state.
		obj.onLoginChanged(changes.flag);
	}

	private void notifyLoginState(boolean login) {
		ChangeEvent changes = new ChangeEvent();
		changes.flag = login;
		super.notifyChanges(changes);
	}

	public static interface UserListener {
		public abstract boolean onLoginChanged(boolean login);
	}

	/**
	 * Returns an empty string, never null, when there is no user or the user has no token.
	 */
	public String getToken() {
		return getUser() == null
				? ""
				: getUser().getToken() == null
					? ""
					: getUser().getToken();
	}

	public void logout() {
		setLoginUser(null);
		SnsManager.logoutAll();
	}

	public void saveUser(Context context, UserModel2 userInfo) {
		if (userInfo != null) {
			SharedPrefsHelper.putString(context,
					"rms_community_type_user",
					"rms_community_name_user_info", userInfo.toJson().toString());
		} else {
			// An empty string stands for "no user". loadUser treats it the same as a missing key
			// and returns null.
			SharedPrefsHelper.putString(context,
					"rms_community_type_user",
					"rms_community_name_user_info", "");
		}
	}

	private UserModel2 loadUser(Context context) {
		String rawUserInfo = SharedPrefsHelper.getStringWithDefault(context,
														"rms_community_type_user",
														"rms_community_name_user_info", null);
		UserModel2 userInfo = null;
		// Malformed JSON is logged and leaves userInfo null, so a corrupt entry starts the manager
		// logged out.
		if (rawUserInfo != null && rawUserInfo.length() > 0) {
			try {
				JSONObject userJsonObject = new JSONObject(rawUserInfo);
				userInfo = UserModel2.fromJson(userJsonObject);
			} catch (JSONException e) {
				Logger.error("YpUserManage", "loadUserInfo failed", e);
			}
		}
		return userInfo;
	}

}
