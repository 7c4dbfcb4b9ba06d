/*
 * Shows an event page whose title and web address arrive in the launching intent's extras, in a
 * WebView with JavaScript enabled. The title fills the header, the top-left image finishes the
 * activity through onClick, and page progress, title and load errors are forwarded as in the help
 * screen.
 */
package com.tallanex.chuanba;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallanex.chuanba.app.BaseActivity;

/**
 * 活动显示
 *
 */
public class HuoDongActivity extends BaseActivity implements View.OnClickListener {
	/** 活动名称 */
	String strHuoDongTitle;
	/** 活动地址 */
	String strHuoDongUrl;
	
	private ImageView iv_return;
	private TextView textview_title;

    WebView webview;	
	
	@Override
	@SuppressLint("SetJavaScriptEnabled") protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_huodong);
		
		Intent intent = this.getIntent();
		// The launching intent must carry extras with "title" and "weburl". getExtras returns null
		// otherwise, and the next line then throws before the try block.
		Bundle bundle = intent.getExtras();
		strHuoDongTitle = bundle.getString("title");
		strHuoDongUrl = bundle.getString("weburl");		
		
		textview_title = (TextView)findViewById(R.id.tv_title);
		textview_title.setText(strHuoDongTitle);
		
		iv_return = (ImageView)findViewById(R.id.img_topleft);
		iv_return.setImageResource(R.drawable.img_return);
		// The activity itself is the listener, and onClick dispatches on the view id.
		iv_return.setOnClickListener(this);	
		

		try{
	        final Activity activity = this;				
	        webview = (WebView)findViewById(R.id.huodong_webview);
	        webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	        //得到webview设置
	        webview.getSettings().setJavaScriptEnabled(true);
		
	        webview.setWebChromeClient(new WebChromeClient(){
	        	public void onProgressChanged(WebView view, int progress) {
	        		// Scales WebView's 0–100 progress to the activity's 0–10000 range; for
	        		// example, 25 becomes 2500.
	        		activity.setProgress(progress * 100);
	        	}

	        	public void onReceivedTitle(WebView view, String title) {
	        		activity.setTitle(title);
	        	}
	        	
             });

	        webview.setWebViewClient(new WebViewClient(){
	        	public void onReceivedError(WebView view, int errorCode , String description, String failingUrl) {
	        		Toast.makeText(activity, "异常:! " + description, Toast.LENGTH_LONG).show();
	        	}
	        	
	        	
	        });	        	        
	        
	        // Loads the address from the "weburl" extra as given, without adding any prefix.
	        webview.loadUrl(strHuoDongUrl);		
		}catch(Exception ex){
			
		}
	}

	@Override
	public void onClick(View v) {
		// Only the top-left return image is handled; clicks on any other view fall to the default
		// case and do nothing.
		switch (v.getId()) {
		case R.id.img_topleft:
			finish();
			break;
		default:
			break;
		}
	}
}
