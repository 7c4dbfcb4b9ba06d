/*
 * Builds one styled text from a tag list, putting a separate click span on each tag's text; a
 * click calls Common.goTagPic with the tag id as text and the tag name.
 */
package com.tallanex.chuanba.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import com.tallanex.chuanba.model.CBTag;

import java.util.List;

/**
 * Builds the tag line of a picture: "name(count)" per tag, each one a link to the tag's picture
 * list. The TextView needs LinkMovementMethod for the links to react.
 */
public class PicTagUtil {

	private Context mContext;

	public PicTagUtil(Context context) {
		mContext = context;
	}

	public CharSequence formatPicTag(List<CBTag> tagList) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		for (final CBTag tag : tagList) {
			// The two-space gap goes only between tags, and intBegin is read after it, so the gap
			// is not clickable; tags A(3) and B(1) give "A(3)  B(1)" with spans 0–4 and 6–10, and
			// an empty list gives empty text.
			if (builder.length() > 0) {
				builder.append("  ");
			}
			int intBegin = builder.length();
			builder.append(tag.getTagName() + "(" + tag.getTagCount() + ")");
			builder.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					new Common(mContext).goTagPic(String.valueOf(tag.getTagId()), tag.getTagName());
				}
			}, intBegin, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}
}
