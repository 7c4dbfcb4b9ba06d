/*
 * Shows the help page from the API server in a WebView with JavaScript enabled, under a fixed
 * title and a back arrow that finishes the activity. The WebView's load progress and page title
 * are forwarded to the activity, and load errors appear as a long toast with the error
 * description.
 */
package com.tallanex.chuanba;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallanex.chuanba.app.BaseActivity;
import com.tallanex.chuanba.location.Location;

public class HelpActivity extends BaseActivity{
	
	private TextView tv_title;
	private ImageView iv_return;
	WebView webview ;
	
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_help);
		// Captured as final so the anonymous WebView clients below can reach the activity.
		final Activity activity = this;		
		
		try {
			tv_title = (TextView)findViewById(R.id.tv_title);
			tv_title.setText("帮助");
	        
	        iv_return = (ImageView)findViewById(R.id.img_topleft);
	        iv_return.setImageResource(R.drawable.img_return);
	        iv_return.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					finish();
				}
			});       

	        webview = (WebView)findViewById(R.id.wv_help);
	        webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	        webview.getSettings().setJavaScriptEnabled(true);
		
	        webview.setWebChromeClient(new WebChromeClient(){
	        	public void onProgressChanged(WebView view, int progress) {
	        		// WebView reports progress from 0 to 100, and the factor of 100 maps it onto
	        		// setProgress's 0–10000 range; for example, 50 becomes 5000.
	        		activity.setProgress(progress * 100);
	        	}

	        	public void onReceivedTitle(WebView view, String title) {
	        		activity.setTitle(title);
	        	}
             });

	        webview.setWebViewClient(new WebViewClient(){
	        	public void onReceivedError(WebView view, int errorCode , String description, String failingUrl) {
	        		Toast.makeText(activity, "异常! " + description, Toast.LENGTH_LONG).show();
	        	}
	        });
        
	        // The page address is the API server base URL with "/help.html" appended.
	        webview.loadUrl(Location.mApiServerUrl + "/help.html");
			super.onCreate(savedInstanceState);
		} catch (Exception e) {
			
		}
		
	}
}
