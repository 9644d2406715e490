/*
 * Shows FAQ questions and answers as a list. Most answers are plain text, but the answers at
 * positions 3 and 4 are rendered as HTML with a tappable link appended. Each of those two uses its
 * own link string resource.
 */
package com.ixtabex.consumer.list;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.ixtabex.main.R;

import java.util.List;

public class FaqAdapter extends BaseListAdapter {

    public FaqAdapter(@NonNull Context context, List<String> titles, List<String> contents) {
        super(context, titles, contents);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder hold = (ViewHolder) holder;
        hold.title.setText(mTitles.get(position));
        // The fourth and fifth answers end with a link
        if (position == 3) {
            // Newlines become <br> because HTML parsing would otherwise collapse the line breaks.
            setHtmlText(hold.content,
                    mContents.get(position).replace("\n", "<br>"),
                    getContext().getString(R.string.faq_content_4_link));
        } else if (position == 4) {
            setHtmlText(hold.content,
                    mContents.get(position).replace("\n", "<br>"),
                    getContext().getString(R.string.faq_content_5_link));
        } else {
            hold.content.setText(mContents.get(position));
        }
    }

    /**
     * Appends an anchor labelled with faq_link_attribute and makes the TextView follow link taps.
     * API 24 and above use the fromHtml overload with flags, and older versions use the
     * one-argument form.
     */
    private void setHtmlText(TextView textView, String html, String link) {
        html = html + " <a href=\"" + link + "\">" + getContext().getString(R.string.faq_link_attribute) + "</a>";
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        } else {
            textView.setText(Html.fromHtml(html));
        }
    }

}
