/*
 * Shows one ImageView per page in a horizontal row, giving the current page's dot the selected
 * drawable and the others the normal one; every setter stores its value and redraws all dots.
 */
package com.drateno.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of dots, one per page; the current page's dot shows the selected drawable.
 */
public class PageIndicator extends LinearLayout {
    private int normalRes;
    private int selectedRes;
    private int currentPage;

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setNormalDrawableRes(int resId) {
        normalRes = resId;
        updateDots();
    }

    public void setSelectedDrawableRes(int resId) {
        selectedRes = resId;
        updateDots();
    }

    public void setPageCount(int count) {
        removeAllViews();
        for (int i = 0; i < count; i++) {
            addView(new ImageView(getContext()));
        }
        // A current page beyond the new count goes back to 0, e.g. page 4 with three dots becomes
        // 0; setCurrentPage itself does no such check.
        if (currentPage >= count) {
            currentPage = 0;
        }
        updateDots();
    }

    public void setCurrentPage(int page) {
        currentPage = page;
        updateDots();
    }

    private void updateDots() {
        for (int i = 0; i < getChildCount(); i++) {
            ((ImageView) getChildAt(i)).setImageResource(i == currentPage ? selectedRes : normalRes);
        }
    }
}
