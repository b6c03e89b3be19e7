/*
 * Lets the user choose which of their bound social platforms is the default share target.
 * buildTypeList draws one row and one separator for each entry in the current user's platform
 * list, and marks the row whose type equals selectedType. Tapping a row changes selectedType and
 * rebuilds the whole list. The title-bar confirm button saves the choice to CommunitySettings and
 * notifies refresh listeners only when the choice differs from the one the page opened with; it
 * then closes the page.
 */
package com.drateno.sdk.yoping.page;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.share.android.res.ResourceIds;
import com.drateno.sdk.yoping.community2.CommunitySettings;
import com.drateno.sdk.yoping.community2.RefreshNotifier;
import com.drateno.sdk.yoping.community2.UserManager;
import com.drateno.sdk.yoping.data.struct.UserModel2;

/**
 * @name 选择默认分享方式界面
 */
public class SnsTypeSelectPage extends CommunityPage {

    /**
     * Current choice; it starts equal to originalType and changes on every row tap.
     */
    private String selectedType;

    /**
     * Choice the page opened with; on confirm it is compared with selectedType so that an
     * unchanged choice is not saved.
     */
    private String originalType;

    /**
     * Read once when the page is built. It is assumed to be non-null, since buildTypeList
     * dereferences it without a check.
     */
    private UserModel2 currentUser = UserManager.getInstance().getUser();

    private LinearLayout typeListLayout;

    public SnsTypeSelectPage(String selectedType) {
        super(true);
        this.originalType = selectedType;
        this.selectedType = selectedType;
    }

    @Override
    protected void init() {
        setupViews();
    }

    @Override
    public void onDisplayChanged(boolean isDisplay) {
    }

    @Override
    protected View createView(ViewGroup root) {
        return inflateLayout(ResourceIds.getLayoutId(getActivity(), "drateno_sns_select_type_layout"), root);
    }

    @Override
    protected void releaseViews() {
        super.releaseViews();
        currentUser = null;
        originalType = null;
        selectedType = null;
        typeListLayout = null;
    }

    public void findViews() {
        typeListLayout = (LinearLayout) getPageView().findViewById(
                ResourceIds.getIdId(getActivity(), "list_body"));
    }

    public void buildTypeList() {
        final Activity mActivity = getActivity();
        // Each tap rebuilds the full list, so the old rows are removed first; without this, every
        // tap would add another copy of each row.
        typeListLayout.removeAllViews();
        int len = currentUser.getSnsPlatforms().size();
        for (int i = 0; i < len; i++) {
            final String type = currentUser.getSnsPlatforms().get(i);
            View viewType = View.inflate(mActivity, ResourceIds.getLayoutId(mActivity, "drateno_sns_select_type_item"), null);
            viewType.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedType = type;
                    buildTypeList();
                }
            });

            TextView yepName = (TextView) viewType.findViewById(
                    ResourceIds.getIdId(mActivity, "type_name"));
            ImageView yepImage = (ImageView) viewType.findViewById(
                    ResourceIds.getIdId(mActivity, "type_image"));

            // Each recognised platform string sets a label and an icon. An unrecognised string
            // keeps the item layout's default text and image, but its row is still added and can
            // still be selected.
            if (type.equals("sina_weibo")) {
                yepName.setText(ResourceIds.getStringId(mActivity, "share_to_sina"));
                yepImage.setBackgroundResource(ResourceIds.getDrawableId(mActivity, "drateno_community_sina"));

            } else if (type.equals("tencent_weibo")) {
                yepName.setText(ResourceIds.getStringId(mActivity, "share_to_tencent"));
                yepImage.setBackgroundResource(ResourceIds.getDrawableId(mActivity, "drateno_community_tencent"));
            } else if (type.equals("tencent_qzone")) {
                yepName.setText(ResourceIds.getStringId(mActivity, "share_to_qzone"));
                yepImage.setBackgroundResource(ResourceIds.getDrawableId(mActivity, "drateno_community_qq"));
            } else if (type.equals("facebook")) {
                yepName.setText(ResourceIds.getStringId(mActivity, "share_to_facebook"));
                yepImage.setBackgroundResource(ResourceIds.getDrawableId(mActivity, "drateno_community_facebook"));
            } else if (type.equals("twitter")) {
                yepName.setText(ResourceIds.getStringId(mActivity, "share_to_twitter"));
                yepImage.setBackgroundResource(ResourceIds.getDrawableId(mActivity, "drateno_community_twitter"));
            }

            // Only the row whose type equals selectedType gets the selection mark and black text.
            // If selectedType matches no platform, no row is marked.
            if (type.equals(selectedType)) {
                viewType.findViewById(ResourceIds.getIdId(mActivity, "is_selected")).
                setVisibility(View.VISIBLE);
                yepName.setTextColor(Color.BLACK);
            } else {
                viewType.findViewById(ResourceIds.getIdId(mActivity, "is_selected")).
                setVisibility(View.GONE);
                // The color resource is resolved to its ARGB value.
                yepName.setTextColor(
                        mActivity.getResources().getColor(ResourceIds.getColorId(mActivity, "drateno_community_text_dark_gray")));
            }

            typeListLayout.addView(viewType);

            // A separator is added after every row, including the last one.
            View viewLine = View.inflate(mActivity, ResourceIds.getLayoutId(mActivity, "drateno_sns_select_type_item_line"), null);

            typeListLayout.addView(viewLine);
        }
    }

    public void createTitleBar() {
        TitleBarInfo titleBarInfo = getTitleBarInfo();
        titleBarInfo.rightIcon = ResourceIds.getDrawableId(getActivity(), "drateno_community_button_title_n");
        titleBarInfo.rightClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A choice that ends up back at the original is not saved. For example, opening
                // with A, tapping B and then A again leaves selectedType equal to A, so the page
                // just closes.
                if (!selectedType.equals(originalType)) {
                    CommunitySettings.getInstance().setSendToSnsSelectedType(selectedType);
                    RefreshNotifier.getInstance().notifyRefresh();
                }
                close();
            }
        };
        setTitleBarInfo(titleBarInfo);
    }

    private void setupViews() {
        // The list container must be looked up before buildTypeList uses it. The title bar is set
        // up last.
        findViews();
        //初始化
        buildTypeList();
        //创建标题栏
        createTitleBar();
    }

    @Override
    protected void onPageClosed() {
        // Adds nothing to the base class's closing behaviour.
        super.onPageClosed();
    }

}
