/*
 * Image view that turns a tap into a move to the icon owner's page or the viewer's own page,
 * through Common. setIconUserId enables clicks only for a non-empty id, and onClick checks the id
 * again.
 */
package com.tallanex.chuanba.custom;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.tallanex.chuanba.util.Common;

/**
 * A user's icon. A tap opens that user's page, or the viewer's own page when the icon is the
 * viewer's. With an empty icon user id (system rows) the icon takes no taps, so they reach the
 * row beneath.
 */
public class UserIconImageView extends ImageView implements View.OnClickListener {
	private String iconUserId = "";// 头像所属的userid
	private String viewUserId = "";// 查看者的userid

	public UserIconImageView(Context context) {
		super(context);
		init();
	}

	public UserIconImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOnClickListener(this);
		// Order matters: setOnClickListener makes the view clickable, so clicks are switched off
		// after it.
		setClickable(false);
	}

	public void setIconUserId(String iconUserId) {
		this.iconUserId = iconUserId;
		setClickable(!TextUtils.isEmpty(iconUserId));
	}

	public void setVIewUserId(String viewUserId) {
		this.viewUserId = viewUserId;
	}

	@Override
	public void onClick(View v) {
		if (TextUtils.isEmpty(iconUserId)) {
			return;
		}
		Common common = new Common(getContext());
		// If setVIewUserId was never called, the viewer id stays empty, and any non-empty icon id
		// goes to goUserIndex.
		if (iconUserId.equals(viewUserId)) {
			common.goMy();
		} else {
			common.goUserIndex(iconUserId);
		}
	}
}
