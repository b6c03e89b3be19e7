/*
 * Ties an EditText to a counter TextView: it caps input length with a LengthFilter and, after each
 * change, shows either the characters left or, in red, the amount over the limit.
 */
package com.drateno.sdk.yoping.ui;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.share.android.res.ResourceIds;
import com.drateno.sdk.yoping.tools.Tools;

public class TextLimiter {

    private String surplusFormat, surpassFormat;

    public TextLimiter(Context context) {
        surplusFormat = context.getString(ResourceIds.getStringId(context, "drateno_community_input_surplus"));
        surpassFormat = context.getString(ResourceIds.getStringId(context, "drateno_community_input_surpass"));
    }

    /**
     * Fills the counter right away from the current text, then refreshes it after every edit.
     */
    public void bindLimit(EditText input, final TextView counter, final int charlimit) {
        updateCounter(counter, input.getText().toString(), charlimit);

        // setFilters replaces the field's whole filter array, so only this length cap remains.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(charlimit);
        input.setFilters(FilterArray);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateCounter(counter, editable.toString(), charlimit);
            }
        });
    }

    /**
     * Length comes from Tools.statusLength. With limit 140 and 100 counted, 40 fills
     * surplusFormat; with 150 counted, differ is -10 and a red "10" fills surpassFormat.
     */
    private void updateCounter(TextView view, String template, int charlimit) {
        int count = Tools.statusLength(template);
        int differ = charlimit - count;
        String html;
        if (differ < 0) {
            StringBuilder diffhtml = new StringBuilder();
            diffhtml.append("<font color=\"#ff0000\">").append(-differ).append("</font>");
            html = String.format(surpassFormat, diffhtml);
        } else
            html = String.format(surplusFormat, differ);
        // fromHtml turns the font tag into red colored text.
        view.setText(Html.fromHtml(html));
    }

}
