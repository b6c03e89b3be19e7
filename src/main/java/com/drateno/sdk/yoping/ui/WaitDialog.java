/*
 * Shows a full-screen wait overlay that is inflated once and attached to a chosen root: the
 * activity's decor view, the community frame, or any given ViewGroup. The attached flag stops
 * repeated show calls from adding the view twice, and dismiss clears it so the same instance can
 * be shown again. dismissable starts false, so taps do nothing and the overlay stays until dismiss
 * is called.
 */
package com.drateno.sdk.yoping.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.share.android.res.ResourceIds;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.yoping.Yodo1Community;

/**
 * 常用的全屏modal等待弹窗
 * 
 * 默认不可点击dismiss, 可由 dismissable 变量控制
 */
public class WaitDialog {
	// + instance field
	private ViewGroup waitView;
	private TextView messageView;
	private boolean dismissable;
	/**
	 * True between a successful addView and the removal in dismiss.
	 */
	private boolean attached;

	// + constructor
	public WaitDialog() {
		Context mContext = YoSDKManage.getInstance().getContext();

		// 产生view
		this.waitView = (ViewGroup) ((Activity) mContext).getLayoutInflater()
				.inflate(ResourceIds.getLayoutId(mContext, "drateno_community_dialog_wait_layout"), null);
		this.messageView = (TextView) waitView.findViewById(ResourceIds.getIdId(mContext, "drateno_community_dialog_wait_text"));
		// default can not be canceled
		this.initListeners();
	}

	private void initListeners() {
		setDismissOnClick();
	}

	private void setDismissOnClick() {
		// 点击则打断, 可由 dismissable 变量控制
		waitView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dismissable) {
					dismiss();
				}
			}
		});
	}

	public void show() {
		showInWindow(null);
	}

	public void showInWindow(String message) {
		ViewGroup root = (ViewGroup) ((Activity) YoSDKManage.getInstance()
				.getContext()).getWindow().getDecorView();
		attach(root, message);
	}

	public void showInCommunity() {
		showInCommunity(null);
	}

	public void showInCommunity(String message) {
		ViewGroup root = Yodo1Community.getInstance().getFrameView();
		attach(root, message);
	}

	public void showIn(ViewGroup rootview, String message) {
		attach(rootview, message);
	}

	public void showIn(ViewGroup rootview) {
		showIn(rootview, null);
	}

	private void attach(ViewGroup root, String message) {
		// A null or empty message keeps whatever text the view already shows.
		if (message != null && message.length() > 0) {
			this.messageView.setText(message);
		}
		// When already attached, a second show call only updates the message; the new root is
		// ignored.
		if (! attached) {
			root.addView(waitView);
			attached = true;
		}
	}

	public void dismiss() {
		// The view is removed from its actual parent, so dismiss works whatever root was used, and
		// does nothing when it is not attached.
		ViewGroup parent = (ViewGroup) waitView.getParent();
		if (parent != null) {
			parent.removeView(waitView);
			attached = false;
		}
	}
}
