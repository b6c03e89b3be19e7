/*
 * Toggles the tab's new-message marker. The tab registers with MessageStateNotifier when it is
 * built. Each notification, and each refresh that finds a queued change, reads
 * CommunityManager.hasNewMessage and shows or hides the marker view.
 */
package com.drateno.sdk.yoping.tab;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.share.android.res.ResourceIds;
import com.drateno.sdk.yoping.CommunityManager;
import com.drateno.sdk.yoping.community2.ChangeEvent;
import com.drateno.sdk.yoping.community2.MessageStateNotifier;
import com.drateno.sdk.yoping.responseparse.GameInformPagination;

public class MessageTab extends BaseTab implements MessageStateNotifier.MessagesStateListener{
	public MessageTab(Activity activity,ViewGroup tabIndicator) {
		super(activity, tabIndicator);
		MessageStateNotifier.getInstance().registerObserver(this);
	}

	@Override
	protected void refresh() {
		ChangeEvent changes = MessageStateNotifier.getInstance().consumeChanges(this);
		if (changes != null) {
			// The change content is not used; passing null only reruns the marker check against
			// the manager's current state.
			onMessagesStateChanged(null);
		}
	}

	@Override
	public boolean onMessagesStateChanged(GameInformPagination newData) {
		if(CommunityManager.getInstance().hasNewMessage() == true){
			tabView.findViewById(ResourceIds.getIdId(activity,"drateno_yoping_tabindicator_new_msg")).setVisibility(View.VISIBLE);
		}else{
			tabView.findViewById(ResourceIds.getIdId(activity,"drateno_yoping_tabindicator_new_msg")).setVisibility(View.GONE);
		}
		// Returns false after every update, whether the marker was shown or hidden.
		return false;
	}
}
