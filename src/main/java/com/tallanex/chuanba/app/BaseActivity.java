/*
 * Base class for the app's screens, giving subclasses shared setup, dialogs, Back-key handling and
 * a toast Handler. onCreate reads the stored user id and sign and fetches a missing sign on the
 * thread pool. It then registers the activity with Location and sets the image mode from the
 * network type. Background work reports through baseHandler, where what 0, 1 and 2 show a success,
 * failure or network-error toast. The progress dialog is created once and then reused.
 */
package com.tallanex.chuanba.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.AbstractWeibo;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.tallanex.chuanba.R;
import com.tallanex.chuanba.UIL.CBImageLoadingListener;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.util.CBNet;
import com.tallanex.chuanba.util.Common;
import com.tallanex.chuanba.util.ThreadPoolUtils;
import com.tallanex.chuanba.util.Users;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class BaseActivity extends Activity
{
	protected String TAG;
	protected Context mContext;
	private ProgressDialog progressDialog = null;
	/**
	 * Time in ms of the last first Back press on the final screen; a second press within 2000 ms
	 * of it exits.
	 */
	private long exitTime = 0;
	/**
	 * Filled in onCreate from Users; GetSignRunnable may later overwrite userSign from a pool
	 * thread.
	 */
	public String userId = "";
	public String userSign = "";
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected ImageLoadingListener imageLoaderListener=new CBImageLoadingListener();
	/**
	 * CBHandler holds the activity only weakly, so queued messages do not keep a finished activity
	 * alive.
	 */
	protected Handler baseHandler=new CBHandler(BaseActivity.this);
	
	/**
	 * Attached to the progress dialog: a Back key-down dismisses it, and returning false leaves
	 * the dialog's own key handling in place.
	 */
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener()
	{
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) 
			{
				dismissProgressDialog();
			}
			return false;
		}
		
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// getLocalClassName gives the class name relative to the package.
		TAG = this.getLocalClassName();
		mContext = this;
		Users user = new Users(this);
		userId = user.getUserId();
		userSign = user.getEcryptSign();
		//登陆后，没有获取到sign,重新获取一遍
		if(!TextUtils.isEmpty(userId) && TextUtils.isEmpty(userSign))
		{
			// On code "0" the fetched sign is stored; other results post a toast message to
			// baseHandler.
			ThreadPoolUtils.execute(new GetSignRunnable());
		}
		Location.getInstance().addActivity(this);
		CBNet cbNet = new CBNet(mContext);
		// On mobile data the user may be asked for an image mode, on Wi-Fi mode "1" is set, and
		// with no network a what=2 message shows the network-error toast.
		if(cbNet.networkIsAvailable())
		{
			if(!cbNet.isWIFI())
			{
				onMobileTypeImageViewModel();
			}
			else
			{
				Location.mMobileTypeImageViewModel = "1";
			}
		}
		else
		{
			Message msg=baseHandler.obtainMessage();
			msg.what=2;
			baseHandler.sendMessage(msg);
		}
		AbstractWeibo.initSDK(this);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_setting, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returns true for every item, handled or not.
		switch (item.getItemId())
		{
			case R.id.menu_settings:
			{
				new Common(this).goSetting();
				break;
			}
			case R.id.menu_exit:
			{
				onExitDialog();
				break;
			}
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			try
			{
				// A count of 1 is treated as the last screen. Example: presses at t=0 and t=1500
				// exit through Location.exit(); presses at t=0 and t=2500 only toast twice, and
				// the second resets the window.
				if (Location.getInstance().getActivityCount() == 1)
				{
					if (System.currentTimeMillis() - exitTime > 2000)
					{
						Toast.makeText(mContext, "再按一次退出程序",
								Toast.LENGTH_SHORT).show();
						exitTime = System.currentTimeMillis();
					}
					else
					{
						Location.getInstance().exit();
						return super.onKeyDown(keyCode, event);
					}
					// The first press is consumed here, so default Back handling does not run.
					return result;
				}
				else
				{
					Location.getInstance().finishActivity(this);
				}
			} catch (Exception e)
			{
			}
		}
		// Reached for non-Back keys, after finishActivity in the multi-screen case, and after any
		// exception swallowed above.
		result = super.onKeyDown(keyCode, event);
		return result;
	}

	/**
	 * 移动网络模式
	 */
	protected void onMobileTypeImageViewModel()
	{
		// The dialog shows only while no mode is set for this run. Yes and cancel set "0", No sets
		// "1", and a ticked checkbox also saves the choice through Users.
		if (Location.mMobileTypeImageViewModel == "")
		{
			try
			{
				View viewAlert = LayoutInflater.from(mContext).inflate(
						R.layout.alert_dialog_imageviewmodel, null);
				final Dialog alert = new Dialog(mContext, R.style.alertDialog);

				alert.setContentView(viewAlert);
				alert.setCanceledOnTouchOutside(false);
				// Width and gravity are set after show(), so the dialog spans the screen width and
				// is centered.
				alert.show();
				Window dialogWindow = alert.getWindow();
				WindowManager.LayoutParams lp = dialogWindow.getAttributes();
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				dialogWindow.setAttributes(lp);
				dialogWindow.setGravity(Gravity.CENTER);

				final CheckBox alert_chk_tip = (CheckBox) viewAlert
						.findViewById(R.id.alert_chk_tip);
				final Button alert_btn_yes = (Button) viewAlert
						.findViewById(R.id.alert_btn_yes);
				final Button alert_btn_no = (Button) viewAlert
						.findViewById(R.id.alert_btn_no);

				alert_btn_yes.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (alert_chk_tip.isChecked())
						{
							Users user = new Users(mContext);
							user.saveMobileTypeImageViewModel("0");
						}
						Location.mMobileTypeImageViewModel = "0";
						alert.dismiss();
					}
				});

				alert_btn_no.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0)
					{
						if (alert_chk_tip.isChecked())
						{
							Users user = new Users(mContext);
							user.saveMobileTypeImageViewModel("1");
						}
						Location.mMobileTypeImageViewModel = "1";
						alert.dismiss();
					}
				});

				// Cancelling, such as with Back, counts the same as Yes.
				alert.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (alert_chk_tip.isChecked())
						{
							Users user = new Users(mContext);
							user.saveMobileTypeImageViewModel("0");
						}
						Location.mMobileTypeImageViewModel = "0";
					}
				});
			} catch (Exception e)
			{
			}
		}
	}

	
	/**
	 * 退出对话框
	 */
	protected  void onExitDialog()
	{
		try
		{
			View viewAlert = LayoutInflater.from(mContext).inflate(
					R.layout.alert_exit_dialog, null);
			final Dialog alert = new Dialog(mContext, R.style.alertDialog);
			alert.setContentView(viewAlert);
			alert.setCanceledOnTouchOutside(false);
			alert.show();
			Window dialogWindow = alert.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			dialogWindow.setAttributes(lp);
			dialogWindow.setGravity(Gravity.CENTER);
			final Button alert_btn_yes = (Button) viewAlert
					.findViewById(R.id.alert_btn_yes);
			final Button alert_btn_no = (Button) viewAlert
					.findViewById(R.id.alert_btn_no);
			alert_btn_yes.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Push is stopped at once, and Location.exit() runs 500 ms later on
					// baseHandler while the dialog closes right away.
					JPushInterface.stopPush(mContext.getApplicationContext());
					baseHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							Location.getInstance().exit();
						}
					}, 500);
					alert.dismiss();
				}
			});
			alert_btn_no.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					alert.dismiss();
				}
			});
			alert.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					alert.dismiss();
				}
			});
		}
		catch (Exception e)
		{
		}
	}
	/**
	 * 显示进度条
	 */
	protected void showProgressDialog()
	{
		// The first call creates a non-cancelable dialog with an empty title; later calls show the
		// same instance again. The key listener is set again each time.
		if (progressDialog == null)
		{
			progressDialog = ProgressDialog.show(mContext, "", "正在发送，请等待...");
			progressDialog.setCancelable(false);
		}
		else
		{
			progressDialog.show();
		}
		progressDialog.setOnKeyListener(onKeyListener);	
	}

	/**
	 * 关闭进度条
	 */
	protected void dismissProgressDialog()
	{
		// Does nothing when the activity is finishing or no dialog is showing.
		if (!isFinishing()&&progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// With the dialog showing, Back only closes it and the screen stays.
		if (progressDialog != null && progressDialog.isShowing())
		{
			dismissProgressDialog();
		}
		else
		{
			super.onBackPressed();
		}
	}
	/**
	 * 获取Sign
	 * 
	 */
	private class GetSignRunnable implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("method",
						"chuanba_getuserinfo_basic"));
				params.add(new BasicNameValuePair("v", "2.0"));
				params.add(new BasicNameValuePair("userid", userId));
				CBNet mCBNet = new CBNet(mContext);
				JSONObject jsonObject = mCBNet.postData(params);
				if(jsonObject==null)
				{
					Message msg=baseHandler.obtainMessage();
					msg.what=2;
					baseHandler.sendMessage(msg);
				}
				else
				{
					String strCode=jsonObject.getString("code");
					String strMsgString=jsonObject.getString("msg");
					// The code is compared as the string "0".
					if(strCode.equals("0"))
					{
						JSONObject jsonUserInfo=jsonObject.getJSONObject("userinfo");
						userSign=jsonUserInfo.getString("encryptsign");
						Users user=new Users(mContext);
						user.saveEcryptSign(userSign);
					}
					else
					{
						Message msg=baseHandler.obtainMessage();
						msg.what=1;
						msg.obj=strMsgString;
						baseHandler.sendMessage(msg);
					}
				}
		} 
		catch (Exception e)
		{
			Message msg=baseHandler.obtainMessage();
			msg.what=2;
			baseHandler.sendMessage(msg);
		}
	}
 }
	/**
	 * 定义Handler类别
	 */
    private static class CBHandler extends Handler
		{
		  WeakReference<Activity> mActivity;
		  CBHandler(Activity activity) 
		  {
		    mActivity = new WeakReference<Activity>(activity);
		  }
		  public void handleMessage(Message msg) 
		  {
			  super.handleMessage(msg);
			  String strMsg;
			  Activity theActivity = mActivity.get();
			  // Messages that arrive after the activity has been collected are dropped.
			  if (theActivity == null)
				  return;
			  // Any what value other than 0, 1 or 2 is ignored. Toasts use the application context
			  // rather than the activity.
			  switch(msg.what)
			  {
			  	case 0:
			  		if (msg.obj != null)
					{
						strMsg=msg.obj.toString();
					}
			  		else
			  		{
			  			strMsg="操作成功！";
			  		}
			  		Toast.makeText(theActivity.getApplicationContext(), strMsg, Toast.LENGTH_LONG)
					.show();
			  		
			  		break;
			  	case 1:
					if (msg.obj != null)
					{
						strMsg=msg.obj.toString();
					}
					else
					{
						strMsg="操作失败！";
					}
			  		Toast.makeText(theActivity.getApplicationContext(), strMsg, Toast.LENGTH_LONG)
					.show();
					break;
				case 2:
					if (msg.obj != null)
					{
						strMsg=msg.obj.toString();
					}
					else
					{
						strMsg="矮油，失败了，网络很不给力呀！";
					}
			  		Toast.makeText(theActivity.getApplicationContext(), strMsg, Toast.LENGTH_LONG)
					.show();
					break;
				
			  }
			
		  }
   };
}
