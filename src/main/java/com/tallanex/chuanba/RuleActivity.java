/*
 * Shows the community rules page, rule.html under the API server address held in Location, in a
 * WebView with JavaScript on, plus a back button that finishes the activity. Load progress and the
 * page title are passed to the activity, and load errors appear as a long toast with the error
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

public class RuleActivity extends BaseActivity{

	WebView webview;
	private TextView tv_title;
	private ImageView iv_return;
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_rule);
		try{
		   tv_title=(TextView)findViewById(R.id.tv_title);
			tv_title.setText("社区公约");
			iv_return=(ImageView)findViewById(R.id.img_topleft);
			iv_return.setImageResource(R.drawable.img_return);
			iv_return.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					RuleActivity.this.finish();
				}
				
			});
		webview=(WebView)findViewById(R.id.rule_wv);
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webview.getSettings().setJavaScriptEnabled(true);
		final Activity activity = this;
		webview.setWebChromeClient(new WebChromeClient() {
		   public void onProgressChanged(WebView view, int progress) {
			   // WebView reports progress from 0 to 100 while Activity.setProgress takes 0 to
			   // 10000, so 45 becomes 4500.
			   activity.setProgress(progress * 100);
		   }
		   
		   public void onReceivedTitle(WebView view, String title) {
			   activity.setTitle(title);
		   }
		 });
		webview.setWebViewClient(new WebViewClient() {
			 public void onReceivedError(WebView view, int errorCode,
					 String description, String failingUrl) {
				// Only the error description is shown; the page stays in the WebView and no retry
				// is attempted.
				Toast.makeText(activity, "异常! " + description, Toast.LENGTH_LONG).show();
			 }
		});
		
		webview.loadUrl(Location.mApiServerUrl+"/rule.html");
		super.onCreate(savedInstanceState);
		}catch(Exception e){
			
		}
	 }

}
