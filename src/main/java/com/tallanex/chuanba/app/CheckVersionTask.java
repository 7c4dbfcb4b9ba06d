/*
 * Checks the server in the background for a newer app version, newer picture-tag data and a newer
 * word-filter list, then shows the result on the UI thread. doInBackground posts message 1 to the
 * optional handler and runs checkVersion. checkVersion first calls getLastVersion, which fills the
 * version fields that every later comparison reads. Tag info and filter words are fetched and
 * saved only when the locally stored version number is lower than the server's. onPostExecute
 * posts message 2, then shows an update dialog or, for a manual check, a toast; mDownloadOk is
 * what separates "already latest" from "check failed".
 */
package com.tallanex.chuanba.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.tallanex.chuanba.R;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.service.UpdateService;
import com.tallanex.chuanba.util.CBNet;
import com.tallanex.chuanba.util.Users;
import com.tallanex.chuanba.util.WordFilterConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CheckVersionTask extends AsyncTask<Void, Void, Boolean> {
	private Context mContext;
	private String mLastVersionName;
	private String mLastVersionCode;
	private String mUpdateContent;
	private String mUpdateType;
	private String mLastTagVersionCode;
	private String mLastFilterWordVersionCode;
	/**
	 * Starts empty so checkVersion can tell that getLastFilterWord produced no words; while it
	 * stays "" nothing is saved.
	 */
	private String mLastFilterWord="";
	private JSONObject jsonTaginfo;

	private String mImgDomain;
	private String mAdminUserId;
	/**
	 * True when the user started the check: the dialog then appears for every update type, toasts
	 * are enabled, and type "3" no longer forces an exit.
	 */
	private boolean mManualCheck;
	/**
	 * Starts true and is cleared only by getLastVersion, on a non-"0" code or an exception.
	 */
	private boolean mDownloadOk=true;

	Handler mHandler;

	public CheckVersionTask(Context context, boolean manualCheck, Handler handler) {
		this.mContext = context;
		this.mManualCheck = manualCheck;
		this.mHandler=handler;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Sent from the background thread before any network work; the handler may be null, so
		// both messages are optional.
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage();
			msg.what = 1;
			mHandler.sendMessage(msg);
		}

		return checkVersion();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage();
			msg.what = 2;
			mHandler.sendMessage(msg);
		}

		if (result) {
			// Example: an automatic check with type "1" shows nothing. Type "2" shows the dialog
			// with "以后再说". Type "3" uses "退出", and both that button and cancelling call Location
			// exit. A manual check always shows the dialog with "以后再说". mUpdateType is non-null
			// here because a true result requires getLastVersion to have succeeded.
			if (mManualCheck || !mUpdateType.equals("1")){
				String cancelText = "以后再说";
				if (!mManualCheck && mUpdateType.equals("3")) {
					cancelText = "退出";
				}

				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
				alert.setTitle("版本更新")
						.setMessage(mUpdateContent)
						.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The service receives the server's new version name under the
								// "app_name" extra.
								Intent updateIntent = new Intent(mContext,UpdateService.class);
								updateIntent.putExtra("app_name", mLastVersionName);
								mContext.startService(updateIntent);
							}
						}).setNegativeButton(cancelText, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if (!mManualCheck && mUpdateType.equals("3")) {
									Location.getInstance().exit();
								}
							}
						});
				// Cancelling through the back key or an outside touch fires no button, so the
				// type-"3" exit has to be repeated here.
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (!mManualCheck && mUpdateType.equals("3")) {
							Location.getInstance().exit();
						}
					}
				});

				alert.create().show();
			}

		} else {
			// Toasts appear only for manual checks, so an automatic check that finds no update
			// stays silent.
			if (mManualCheck && mDownloadOk) {
				Toast.makeText(mContext,
						mContext.getString(R.string.version_islatest),
						Toast.LENGTH_SHORT).show();

			} else if (mManualCheck && !mDownloadOk) {
				Toast.makeText(mContext,
						mContext.getString(R.string.version_checkerr),
						Toast.LENGTH_SHORT).show();
			}

		}
		super.onPostExecute(result);
	}

	/**
	 * Returns true only when Location.localVersion is below the server's lastversioncode. If
	 * getLastVersion failed, its fields stay null and Integer.parseInt(null) throws. That
	 * exception is caught, the result is false, and the tag and filter steps are skipped. An
	 * exception in a later step keeps a true result already set.
	 */
	private boolean checkVersion() {
		
		boolean blnReturn = false;

		try {
			getLastVersion();

			if (Location.localVersion < Integer.parseInt(mLastVersionCode)) {
				blnReturn = true;
			}
				
			Users user = new Users(mContext);
			String strTagVCode = user.getPicTagVersion();
			// Example: stored "3" and server "5" triggers a fetch. getLastTagInfo then replaces
			// mLastTagVersionCode with the versioncode inside taginfo, so the saved version always
			// matches the saved data.
			if (Integer.parseInt(strTagVCode) < Integer.parseInt(mLastTagVersionCode)) 
			{
				getLastTagInfo();
				// jsonTaginfo stays null when the tag request fails, so the old version is kept
				// and the next check retries.
				if (jsonTaginfo != null){
					
					user.savePicTagVersion(mLastTagVersionCode);
					user.savePicTagInfo(jsonTaginfo.toString());
					Log.i("mLastTagVersionCode = ", mLastTagVersionCode);
					Log.i("jsonTaginfo = ", jsonTaginfo.toString());
				}
			}
			
			WordFilterConfig wordFilterConfig=new WordFilterConfig(mContext);
			String strWordFilterVCode=wordFilterConfig.getFilterWordVersion();
			// Same pattern for filter words. getLastFilterWord overwrites
			// mLastFilterWordVersionCode with the version from its own response before it is
			// saved.
			if(Integer.parseInt(strWordFilterVCode) < Integer.parseInt(mLastFilterWordVersionCode)){
				getLastFilterWord();
				if(!mLastFilterWord.equals("")){
					wordFilterConfig.saveFilterWordVersion(mLastFilterWordVersionCode);
					wordFilterConfig.saveFilterWord(mLastFilterWord);
					Log.i("mLastFilterWordVersionCode = ", mLastFilterWordVersionCode);
					Log.i("mLastFilterWord = ", mLastFilterWord);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return blnReturn;
	}

	/**
	 * Sends the local version code and, on code "0", copies the fields and persists the admin user
	 * id and image domain through Users. Any other code or an exception only clears mDownloadOk
	 * and leaves the fields null.
	 */
	private void getLastVersion() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "chuanba_getlastversion"));
		params.add(new BasicNameValuePair("v", "2.0"));
		params.add(new BasicNameValuePair("versioncode", String.valueOf(Location.localVersion)));
		try {

			JSONObject jsonObject = new CBNet(mContext).postData(params);
			if (jsonObject.getString("code").equals("0")) {

				mAdminUserId = jsonObject.getString("adminuserid");
				mLastFilterWordVersionCode = jsonObject.getString("lastfilterwordversion");
				mLastTagVersionCode = jsonObject.getString("lasttagversioncode");
				mLastVersionCode = jsonObject.getString("lastversioncode");
				mLastVersionName = jsonObject.getString("lastVersionName");
				mUpdateContent = jsonObject.getString("updatecontent");
				mUpdateType = jsonObject.getString("updatetype");
				mImgDomain = jsonObject.getString("appimgdomain");

				Users user = new Users(mContext);
				user.saveCmsAdminUserId(mAdminUserId);
				user.saveImgDomain(mImgDomain);
				
			} else {
				mDownloadOk = false;
			}

		} catch (Exception e) {
			mDownloadOk = false;
		}

	}
	
	/**
	 * Failures are only printed; the caller detects them through jsonTaginfo staying null.
	 */
	private void getLastTagInfo() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "chuanba_getbasetags"));
		params.add(new BasicNameValuePair("v", "2.0"));
		
		try {

			JSONObject jsonObject = new CBNet(mContext).postData(params);
			if (jsonObject.getString("code").equals("0")) {
				jsonTaginfo = jsonObject.getJSONObject("taginfo");
				mLastTagVersionCode = jsonTaginfo.getString("versioncode");
			} 

		} catch (Exception e) {
			 e.printStackTrace();
		}

	}

	/**
	 * Failures are only printed; the caller detects them through mLastFilterWord staying empty.
	 */
	private void getLastFilterWord() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("method", "chuanba_getlastwordfilter"));
		params.add(new BasicNameValuePair("v", "2.0"));

		try {

			JSONObject jsonObject = new CBNet(mContext).postData(params);
			if (jsonObject.getString("code").equals("0")) {

				mLastFilterWord = jsonObject.getString("filterword");
				mLastFilterWordVersionCode = jsonObject.getString("filterwordversion");

			}

		} catch (Exception e) {
			 e.printStackTrace();
		}

	}
}
