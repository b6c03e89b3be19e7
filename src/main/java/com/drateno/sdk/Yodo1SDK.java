/*
 * Public entry point. init builds a fresh SDK singleton and a fresh YoSDKManage, sets the app key
 * and secret, refreshes third-party keys, reports feature use and uploads logs. Instance methods
 * reach the shared manager, so init must run before getInstance or setOrientation.
 * createYodo1Splash stands alone and draws the logo centred on a screen-sized radial gradient.
 */
package com.drateno.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;

import com.drateno.common.keys.ThirdPartyKeysManager;
import com.drateno.common.manage.FeatureNotifyManage;
import com.drateno.common.manage.YoConfigManage;
import com.drateno.common.manage.YoLogManage;
import com.drateno.util.Logger;

/**
 * Yodo1SDK对外使用的类。所有的SDK对应的平台的逻辑都是调用这个类来进行管理的
 * 
 * Yodo1SDK class is used by the third-party.All SDK platform logic by calling this
 * class to manage
 * 
 */
public class Yodo1SDK implements YoSDKBase {
	public static void init(Context context, String appKey, String appSecret) {
		// Releasing the old instance destroys its manager's registered managers before a new pair
		// is built.
		if (instance != null) {
			instance.release();
		}
		instance = new Yodo1SDK();
		YoSDKManage.createInstance(context);
		instance.manager = YoSDKManage.getInstance();
		// Logging is always switched on here, whatever the build flags say.
		instance.manager.setLogOn(true);
		/* 先读取配置信息中的值，如果配置信息为空，再取用开发者手动填的。 */
		YoConfigManage.YoConfigInfo configInfo = YoConfigManage.getInstance().getConfigInfo();
		// Values from YoConfigManage take priority; the arguments are used only when it has no
		// config info.
		if (configInfo == null) {
			instance.manager.setAppKey(appKey);
			instance.manager.setAppSecret(appSecret);
		} else {
			instance.manager.setAppKey(configInfo.getAppKey());
			instance.manager.setAppSecret(configInfo.getAppSecret());
		}

		ThirdPartyKeysManager.getInstance().refreshKeys();

		// 上报sdk使用情况
		FeatureNotifyManage featureNotify = new FeatureNotifyManage();
		featureNotify.notifyFeature("14", "analytics");

		YoLogManage.uploadLog();

	}

	public static Yodo1SDK getInstance() {
		if (instance == null) {
			Logger.warn(TAG, "Please Call the Yodo1SDK.init(?,?,?) Method");
			return null;
		}
		return instance;
	}

	private static String TAG = "Yodo1SDK";
	private static Yodo1SDK instance;

	private YoSDKManage manager;

	private Yodo1SDK() {

	}

	public void refresh() {

	}

	/**
	 * 设置屏幕方向为横屏或者是竖屏
	 * @param o
	 * （Yodo1Orientation.LANDSCAPE为横屏，Yodo1Orientation.PORTRAIT为竖屏，用户自己选择两者中的一个传入）
	 * This function can set the screen to landscape orientation or portrait orientation.
	 * (Yodo1Orientation.LANDSCAPE is landscape, Yodo1Orientation.PORTRAIT is Portrait,There are two types for user to choice)
	 */
	public void setOrientation(Yodo1Orientation o) {
		// This goes through the static instance, not this object, so init must have run.
		instance.manager.setOrientation(o);
	}

	private void release() {
		if (manager != null) {
			manager.destroy();
			manager = null;
		}
		instance = null;
	}

	public static final Bitmap createYodo1Splash(Context context) {
		Resources res = context.getResources();
		Bitmap icon = ((BitmapDrawable) res.getDrawable(UIUtils.getDrawableId(context, "drateno_logo"))).getBitmap();

		int w = res.getDisplayMetrics().widthPixels;
		int h = res.getDisplayMetrics().heightPixels;
		boolean isHWidth = w > h;

		// In landscape the logo is two thirds of the screen width, otherwise the screen width less
		// 10 pixels; for example, 1920x1080 gives 1280.
		int wi = isHWidth ? w * 2 / 3 : w - 10;
		// The height keeps the logo's aspect ratio, and multiplying before dividing keeps integer
		// precision; a 400x200 logo at 1280 wide becomes 640 high.
		int hi = icon.getHeight() * wi / icon.getWidth();

		icon = Bitmap.createScaledBitmap(icon, wi, hi, true);

		Bitmap target = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(target);

		Paint paint = new Paint();
		paint.setAntiAlias(true);

		int start1 = 0xFF345816;
		int end = 0xFF20370E;

		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
				start1, end });

		gradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		gradient.setSize(w, h);
		gradient.setGradientCenter(0.5f, 0.5f);
		// The radius equals the shorter screen side and the centre is mid-screen, so the gradient
		// spreads outward from the middle.
		gradient.setGradientRadius(Math.min(w, h));

		gradient.setBounds(0, 0, w, h);
		gradient.draw(canvas);

		// Centres the scaled logo; with a 1920 screen and a 1280 logo the left edge is at 320.
		canvas.drawBitmap(icon, (w - icon.getWidth()) / 2, (h - icon.getHeight()) / 2, paint);

		return target;
	}

}
