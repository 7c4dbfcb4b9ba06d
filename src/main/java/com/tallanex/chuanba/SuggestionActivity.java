/*
 * Lets a signed-in user send written feedback. As the text changes, a prompt shows how many
 * characters remain. The send button rejects an empty user id or blank text; otherwise it posts
 * the text with device details appended on a new thread, stores the draft through Users and
 * closes. Results reach baseHandler as what=0 with a success text, what=1 with a message, or
 * what=2 for parse or network errors. A server success also clears the stored draft.
 */
package com.tallanex.chuanba;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tallanex.chuanba.app.BaseActivity;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.util.CBNet;
import com.tallanex.chuanba.util.Users;

import org.json.JSONObject;

public class SuggestionActivity extends BaseActivity {
	private TextView tv_title;
	private ImageView iv_return,iv_fasong;
	private EditText edittext_suggestion_content;
	
	private TextView textview_content_length_prompt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_suggestion);
		
		try {
			initControls();
			super.onCreate(savedInstanceState);
		} catch (Exception e) {
			
		}
	}
	
	private void initControls() {
		//标题
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("意见反馈");
		iv_return = (ImageView) findViewById(R.id.img_topleft);
		iv_return.setImageResource(R.drawable.img_return);
		iv_return.setOnClickListener(new View.OnClickListener() {  
			@Override  
			public void onClick(View arg0) {
				finish();  
			}  
		});  
		iv_fasong = (ImageView) findViewById(R.id.img_topright);
		iv_fasong.setImageResource(R.drawable.btn_submit);
		iv_fasong.setOnClickListener(sendClick());
		edittext_suggestion_content = (EditText)findViewById(R.id.suggestion_content);
		edittext_suggestion_content.addTextChangedListener(onTextChanged());
		textview_content_length_prompt = (TextView)findViewById(R.id.suggestion_content_length_prompt);
	}	
	
	/**
	 * Fills the device template from resources with the brand, the model plus OS release, and the
	 * app version name. Any exception returns an empty string, so the feedback is still sent
	 * without device details.
	 */
	private String getClientInfo() {
		String s = "";
		try {
			String phoneInfo = getString(R.string.suggestion_content_append);
			phoneInfo = phoneInfo.replace("[$]", android.os.Build.BRAND);
			phoneInfo = phoneInfo.replace("[$$]", android.os.Build.MODEL + " " + android.os.Build.VERSION.RELEASE);
			s = phoneInfo.replace("[$$$]", Location.localVersionName);
		} catch (Exception e) {
			
		}
		return s;
	}
	
	private View.OnClickListener sendClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty userId stops the send and reports user_id_isnull through baseHandler.
				if (!userId.equals("")){
					String suggestionContent = edittext_suggestion_content.getText().toString();
					// trim() makes whitespace-only input count as empty; for example "   " is
					// rejected with suggestion_nocontent.
					if (suggestionContent.trim().equals("")) {
						Message msgMain = baseHandler.obtainMessage();
				    	msgMain.what = 1;
				    	msgMain.obj = getString(R.string.suggestion_nocontent);
				    	baseHandler.sendMessage(msgMain);
					} else {
						//提交内容
						new Thread(){
	        				public void run() {
	        					sendSuggestion(userId);
	        				}
	        			}.start();
						//保存内容
						Users users = new Users(SuggestionActivity.this);
						// The draft is stored before the request result is known, and only a
						// server success clears it again.
						users.saveUserSuggestion(suggestionContent);
						
						finish();
					}
				} else {
					Message msgMain = baseHandler.obtainMessage();
			    	msgMain.what = 1;
			    	msgMain.obj = getString(R.string.user_id_isnull);
			    	baseHandler.sendMessage(msgMain);
				}
			}
		};
	}
	
	private void sendSuggestion(String userId) {
		String strClientInfo = getClientInfo();
		
		// Re-reads the field when the request is built and appends the device string to it.
		String suggestionContent = edittext_suggestion_content.getText().toString() + strClientInfo;
		
		RequestParams params = new RequestParams();
    	params.put("method", "chuanba_createsuggestion");
    	params.put("v", "2.0");
    	params.put("userid", userId);
    	params.put("content", suggestionContent);
    	// address is always sent empty.
    	params.put("address", "");
    	CBNet.post(params, new JsonHttpResponseHandler() {
    		
    		@Override
    		public void onStart() {
    			
    		}
    		
    		@Override
    		public void onSuccess(JSONObject jsonObject) {
    			try {
                    JSONObject jsonChild = jsonObject.getJSONObject("response");
                    String code = jsonChild.getString("code");
                    String strMsg = jsonChild.getString("msg");
                    if (code.equals("0")) {
                    	Message msgMain = baseHandler.obtainMessage();
		    	    	msgMain.what = 0;
		    	    	msgMain.obj = getString(R.string.suggestion_sendok);
		    	    	baseHandler.sendMessage(msgMain);
		    	    	//清空
		    	    	Users users = new Users(SuggestionActivity.this);
		    	    	users.saveUserSuggestion("");
		    	    	finish();
                    } else {
                    	Message msgMain = baseHandler.obtainMessage();
		    	    	msgMain.what = 1;
		    	    	msgMain.obj = strMsg;
		    	    	baseHandler.sendMessage(msgMain);
                    }
                } catch (Exception e) {
                	Message msgMain = baseHandler.obtainMessage();
	    	    	msgMain.what = 2;
	    	    	baseHandler.sendMessage(msgMain);
                }
    		}
    		
    		@Override
    		public void onFailure(Throwable e, String response) {
    			Message msgMain = baseHandler.obtainMessage();
    	    	msgMain.what = 2;
    	    	baseHandler.sendMessage(msgMain);
    		}
    	});
	}
	
	//文字改变
	private TextWatcher onTextChanged() {
		return new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				int intCurrLen = edittext_suggestion_content.getText().length();
				// Remaining equals the maximum from resources minus the current length, and it
				// replaces "$$" in the prompt. Example: a maximum of 200 with 50 characters typed
				// shows 150. The value is not clamped at zero.
				int intMaxLength = Integer.parseInt(getString(R.string.suggestion_content_maxlength));
				textview_content_length_prompt.setText(getString(R.string.suggestion_content_maxlength_prompt).replace("$$",String.valueOf(intMaxLength - intCurrLen)));
			}
		};
	}
    
}
