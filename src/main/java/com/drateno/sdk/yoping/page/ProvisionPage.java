/*
 * Shows one text string in a community page. The constructor stores the string, createView
 * inflates the provision layout, and init finds the text view and then writes the string into it.
 * findViews must run before showText, which writes to the view it found. releaseViews clears both
 * references.
 */
package com.drateno.sdk.yoping.page;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.share.android.res.ResourceIds;

public class ProvisionPage extends CommunityPage{

	private TextView pageText;
	private String text;

	public ProvisionPage(String describe) {
		super(true);
		this.text=describe;
	}

	@Override
	protected View createView(ViewGroup layout) {
		return inflateLayout(ResourceIds.getLayoutId(getActivity(),"drateno_community_provision_layout"), layout);
	}

	@Override
	public void onDisplayChanged(boolean visible) {
		super.onDisplayChanged(visible);
	}

	@Override
	protected void init() {
		findViews();
		showText();
	}

	@Override
	protected void releaseViews() {
		super.releaseViews();
		pageText = null;
		text = null;
	}

	public void findViews() {
		View parrent=getPageView();
		pageText=(TextView)parrent.findViewById(ResourceIds.getIdId(getActivity(),"drateno_community_provision_text"));
	}

	public void showText() {
		pageText.setText(text);
	}
}
