/*
 * Shows the about screen: sets its layout and title, and makes the top-left image a back control
 * that closes this activity when tapped.
 */
package com.tallanex.chuanba;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallanex.chuanba.app.BaseActivity;

public class AboutActivity extends BaseActivity{
	private TextView tv_title;
	private ImageView iv_return;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_about);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("关于");	
		iv_return = (ImageView) findViewById(R.id.img_topleft);
		iv_return.setImageResource(R.drawable.img_return);
		iv_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The superclass onCreate runs here, after the layout and the back listener are already
		// set up.
		super.onCreate(savedInstanceState);
	}
}
