/*
 * Shows or hides a pair of new-message indicator views inside this switcher whenever the community
 * status or the message state changes. The constructor registers the switcher with both notifiers,
 * so every inflated instance starts receiving updates at once.
 */
package com.drateno.sdk.yoping.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewSwitcher;

import com.share.android.res.ResourceIds;
import com.drateno.sdk.yoping.CommunityManager;
import com.drateno.sdk.yoping.CommunityStatus;
import com.drateno.sdk.yoping.community2.MessageStateNotifier;
import com.drateno.sdk.yoping.community2.StatusNotifier;
import com.drateno.sdk.yoping.responseparse.GameInformPagination;

public class ViewSwitcherWithListener
        extends ViewSwitcher
        implements MessageStateNotifier.MessagesStateListener, StatusNotifier.StatusListener {

    public ViewSwitcherWithListener(Context context, AttributeSet attrs) {
        super(context, attrs);

        StatusNotifier.getInstance().addListener(this);
        MessageStateNotifier.getInstance().registerObserver(this);
    }

    /**
     * Looks the two indicators up inside this switcher on each call; if either is missing, nothing
     * changes. Both views always share one visibility, driven here by the status object.
     */
    @Override
    public boolean onStatusChanged(CommunityStatus status) {
        View openView = findViewById(ResourceIds.getIdId(getContext(), "drateno_community_topic_new_msg_open"));
        View closeView = findViewById(ResourceIds.getIdId(getContext(), "drateno_community_topic_new_msg_close"));
        if (openView != null && closeView != null) {
            if (status.hasNewMessages()) {
                openView.setVisibility(View.VISIBLE);
                closeView.setVisibility(View.VISIBLE);
            } else {
                openView.setVisibility(View.GONE);
                closeView.setVisibility(View.GONE);
            }
        }

        return false;
    }

    /**
     * Ignores the pagination argument and reads hasNewMessages from CommunityManager. It applies
     * the same open and close visibility rule as onStatusChanged.
     */
    @Override
    public boolean onMessagesStateChanged(GameInformPagination pagination) {
        View openView = findViewById(ResourceIds.getIdId(getContext(), "drateno_community_topic_new_msg_open"));
        View closeView = findViewById(ResourceIds.getIdId(getContext(), "drateno_community_topic_new_msg_close"));
        if (openView != null && closeView != null) {
            if (CommunityManager.getInstance().hasNewMessages()) {
                openView.setVisibility(View.VISIBLE);
                closeView.setVisibility(View.VISIBLE);
            } else {
                openView.setVisibility(View.GONE);
                closeView.setVisibility(View.GONE);
            }
        }

        return false;
    }
}
