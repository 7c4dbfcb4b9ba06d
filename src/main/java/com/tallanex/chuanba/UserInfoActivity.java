/*
 * Lets a user view and edit a profile (nickname, sex, height, weight, signature and avatar), log
 * in with nickname and password, and set a password. Local copies are kept through the Users
 * helper, and each change is sent as a form POST through CBNet. Every response handler here reads
 * response.code and treats "0" as success, and only then writes the matching local values. An
 * avatar change runs as a chain of activity results: a camera shot or gallery pick, then a square
 * crop, then a save to ICON_PATH and an upload. Login replaces the inherited userId and userSign,
 * which the later save, upload and password requests read, and leaving the screen is held back by
 * a prompt while no password is stored.
 */
package com.tallanex.chuanba;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.tallanex.chuanba.UIL.CBUIL;
import com.tallanex.chuanba.app.BaseActivity;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.util.AppConfig;
import com.tallanex.chuanba.util.CBNet;
import com.tallanex.chuanba.util.Common;
import com.tallanex.chuanba.util.Users;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * 修改用户个人信息
 * 
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    private TextView tv_title;
    private ImageView img_topleft;
    private ImageView img_topright;

    private LayoutInflater mInflater;
    private Common commonUtils;
    private Users userUtils;

    private RelativeLayout rl_layout_icon;
    private LinearLayout ll_layout_sex;
    private ImageView img_icon;
    private EditText edit_nickname;
    private TextView txt_sex;
    private EditText edit_height;
    private EditText edit_weight;
    private EditText edit_sign;

    /**
     * One shared file for the whole avatar flow: the camera writes the full photo here, the crop
     * step reads it back, and setPicToView overwrites it with the cropped JPEG that is uploaded.
     */
    private final String ICON_PATH = Environment.getExternalStorageDirectory()
	    + "/chuanba/icon.jpg";

    /**
     * Request codes for startActivityForResult. onActivityResult switches on the literal values 0,
     * 1 and 2, so changing these numbers without changing those case labels breaks the chain.
     */
    private int ACTIVITY_CAPTURE_IMAGE = 0x00;
    private int ACTIVITY_GET_IMAGE = 0x01;
    private int ACTIVITY_PHOTO_ZOOM = 0x02;

    /**
     * Item order matters: showUploadIconDialog maps index 0 to the camera and index 1 to the
     * gallery.
     */
    private String[] uploadIcons = { "用手机实拍", "从相册选择" };
    /**
     * Cropped avatar held from setPicToView until the upload's success callback, which caches it
     * locally, then recycles it and sets the field back to null.
     */
    private Bitmap bitmapICON;

    /**
     * Checked by submitSave by index. Entries 0 and 1 block any nickname that contains them, while
     * entry 2 has a looser rule tied to its position, so reordering the array changes which word
     * gets which rule.
     */
    private String[] invalidNickName = { "穿吧", "吧主", "衣友" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_user_info);

	mInflater = LayoutInflater.from(mContext);
	commonUtils = new Common(mContext);
	userUtils = new Users(mContext);

	// Controls are bound and the cached local avatar is shown before the user id is checked, so
	// the avatar appears even when the id is empty; only the text fields depend on a non-empty id.
	initControls();
	initUserIcon();

	// userId is inherited. When it is empty a toast is shown and the form stays blank, but the
	// login button is still wired and can supply an id.
	if (userId.equals("")) {
	    Toast.makeText(mContext, getString(R.string.user_id_isnull),
		    Toast.LENGTH_LONG).show();
	} else {
	    initViewUi();
	}

    }

    /**
     * Binds the header and form views and routes their clicks to onClick. The sex row is left out
     * here because initViewUi registers it only when no sex is stored.
     */
    private void initControls() {
	tv_title = (TextView) this.findViewById(R.id.tv_title);
	img_topleft = (ImageView) this.findViewById(R.id.img_topleft);
	img_topright = (ImageView) this.findViewById(R.id.img_topright);
	img_topleft.setImageResource(R.drawable.icon_back);
	tv_title.setText(getString(R.string.title_activity_user_info));
	img_topright.setImageResource(R.drawable.btn_submit);

	rl_layout_icon = (RelativeLayout) this
		.findViewById(R.id.rl_layout_icon);
	ll_layout_sex = (LinearLayout) this.findViewById(R.id.ll_layout_sex);
	img_icon = (ImageView) this.findViewById(R.id.img_icon);
	edit_nickname = (EditText) this.findViewById(R.id.edit_nickname);
	txt_sex = (TextView) this.findViewById(R.id.txt_sex);
	edit_height = (EditText) this.findViewById(R.id.edit_height);
	edit_weight = (EditText) this.findViewById(R.id.edit_weight);
	edit_sign = (EditText) this.findViewById(R.id.edit_sign);

	LinearLayout liLayout_login = (LinearLayout) this
		.findViewById(R.id.liLayout_login);
	liLayout_login.setVisibility(View.VISIBLE);

	Button btn_login = (Button) this.findViewById(R.id.btn_login);
	btn_login.setOnClickListener(this);

	Button btn_setpswd = (Button) this.findViewById(R.id.btn_setpswd);
	btn_setpswd.setOnClickListener(this);

	img_topleft.setOnClickListener(this);
	rl_layout_icon.setOnClickListener(this);
	img_topright.setOnClickListener(this);
    }

    /**
     * Fills the form from local storage. Any exception is swallowed, which leaves whatever text
     * the views already had.
     */
    private void initViewUi() {
	try {
	    edit_nickname.setText(userUtils.getUserNickName());
	    txt_sex.setText(userUtils.getUserSex());
	    edit_height.setText(userUtils.getUserHeight());
	    edit_weight.setText(userUtils.getUserWeight());
	    edit_sign.setText(userUtils.getUserSignature());

	    // Sex can be picked only while none is stored: the row gets its click listener just when
	    // the stored value is empty, so once a sex is saved it stays fixed on this screen.
	    if (TextUtils.isEmpty(userUtils.getUserSex())) {
		ll_layout_sex.setOnClickListener(this);
	    }

	} catch (Exception ex) {
	}
    }

    /**
     * Shows the avatar from the locally cached file path, turned into a file URI, through the
     * inherited image loader and listener; no network address is used here.
     */
    private void initUserIcon() {
	String strLocalIconUri = Uri.fromFile(
		new File(userUtils.getUserIconUrlLocal())).toString();
	imageLoader.displayImage(strLocalIconUri, img_icon,
		CBUIL.optionsUserIcon, imageLoaderListener);
    }

    /**
     * Dispatches every click registered on this activity. Exceptions from any handler are
     * swallowed, so a failed action simply does nothing.
     */
    @Override
    public void onClick(View v) {
	try {
	    switch (v.getId()) {
	    case R.id.rl_layout_icon:
		showUploadIconDialog();
		break;
	    case R.id.ll_layout_sex:
		showSelectSexDialog();
		break;
	    case R.id.btn_login:
		showLoginDialog();
		break;
	    case R.id.btn_setpswd:
		showSetPswdDialog();
		break;
	    // Back arrow: the screen is left through Location only once a password is stored;
	    // otherwise the user is asked to set one first, the same rule onKeyDown applies to the
	    // hardware Back key.
	    case R.id.img_topleft:
		if (userUtils.getUserHasPswd()) {
		    Location.getInstance().finishActivity((Activity) mContext);
		} else {
		    showNotSetPswdPromptDialog();
		}
		break;
	    case R.id.img_topright:
		submitSave();
		break;
	    }
	} catch (Exception ex) {
	}
    }

    /**
     * Offers camera or gallery. Either choice starts an activity whose result comes back to
     * onActivityResult under the matching request code.
     */
    private void showUploadIconDialog() {

	new AlertDialog.Builder(this).setItems(uploadIcons,
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			if (which == 0) {
			    // The camera is told to write the full-size photo to ICON_PATH, so case 0 in
			    // onActivityResult reads that file rather than the result intent.
			    Intent cameraintent = new Intent(
				    MediaStore.ACTION_IMAGE_CAPTURE);
			    Log.i("userinfo", ICON_PATH);
			    cameraintent.putExtra(MediaStore.EXTRA_OUTPUT,
				    Uri.fromFile(new File(ICON_PATH)));
			    startActivityForResult(cameraintent,
				    ACTIVITY_CAPTURE_IMAGE);
			} else if (which == 1) {
			    // A gallery pick returns the chosen image's URI in the result intent, and case 1
			    // hands that URI to the crop step.
			    Intent getImage = new Intent(
				    Intent.ACTION_GET_CONTENT);
			    getImage.addCategory(Intent.CATEGORY_OPENABLE);
			    getImage.setType("image/*");
			    startActivityForResult(getImage, ACTIVITY_GET_IMAGE);
			}

		    }
		}).show();
    }

    /**
     * Drives the avatar chain by request code: 0 crops the camera file, 1 crops the picked URI,
     * and 2 takes the cropped bitmap. Any result other than RESULT_OK, such as a cancelled camera,
     * ends the chain silently.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	try {
	    if (resultCode == Activity.RESULT_OK) {
		switch (requestCode) {
		case 0:
		    Log.i("userinfo", ICON_PATH);
		    startPhotoZoom(Uri.fromFile(new File(ICON_PATH)));
		    break;
		case 1:
		    // Without an intent there is no URI to crop, so the chain ends here.
		    if (data != null) {
			startPhotoZoom(data.getData());
		    }
		    break;
		case 2:
		    if (data != null) {
			setPicToView(data);
		    }
		    break;
		}
	    }
	    // super is reached only when nothing above throws, because the catch swallows the
	    // exception.
	    super.onActivityResult(requestCode, resultCode, data);
	} catch (Exception ex) {
	}
    }

    // 裁剪图片
    private void startPhotoZoom(Uri uri) {
	try {
	    // Asks a crop activity for a 1:1 crop scaled to 100 by 100 pixels with return-data set, so
	    // the result intent carries the bitmap in the "data" extra that setPicToView reads. If no
	    // activity can handle the action, startActivityForResult throws and the failure toast is
	    // shown.
	    Intent intent = new Intent("com.android.camera.action.CROP");
	    intent.setDataAndType(uri, "image/*");
	    intent.putExtra("crop", "true");
	    intent.putExtra("aspectX", 1);
	    intent.putExtra("aspectY", 1);
	    intent.putExtra("outputX", 100);
	    intent.putExtra("outputY", 100);
	    intent.putExtra("return-data", true);
	    startActivityForResult(intent, ACTIVITY_PHOTO_ZOOM);
	} catch (Exception ex) {
	    Toast.makeText(mContext, getString(R.string.user_uploadicon_fail),
		    Toast.LENGTH_SHORT).show();
	}
    }

    /**
     * Takes the cropped bitmap from the crop result, shows it through toRoundCorner with 6, writes
     * it over ICON_PATH as a JPEG at quality 80, then posts that file with the inherited userId
     * and userSign. The local caching waits until the server answers code "0".
     */
    private void setPicToView(Intent picdata) {
	Bundle extras = picdata.getExtras();
	if (extras != null) {
	    bitmapICON = extras.getParcelable("data");
	    if (bitmapICON != null) {
		img_icon.setImageBitmap(new CBNet().toRoundCorner(
			bitmapICON, 6)); // 圆角
		FileOutputStream fos = null;
		try {
		    // The parent folder under external storage may not exist on first use, so it is
		    // created before the stream is opened.
		    new File(ICON_PATH).getParentFile().mkdirs();
		    fos = new FileOutputStream(ICON_PATH);
		    bitmapICON.compress(Bitmap.CompressFormat.JPEG, 80,
			    fos);

		    RequestParams requestParams = new RequestParams();
		    requestParams.put("method", "chuanba_uploadicon");
		    requestParams.put("v", "2.0");
		    requestParams.put("userid", userId);
		    requestParams.put("sign", userSign);

		    // If the file cannot be attached, a toast is shown and the request is still posted
		    // without the img field.
		    try {
			File file = new File(ICON_PATH);
			requestParams.put("img", file);
		    } catch (FileNotFoundException ex) {
			Toast.makeText(mContext, "我要的图片不见了！",
				Toast.LENGTH_SHORT).show();
		    }

		    CBNet.post(requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject jsonObject) {

			    try {

				JSONObject jsonResponse = jsonObject
					.getJSONObject("response");
				String code = jsonResponse.getString("code");
				// On code "0" both the server's small icon path and the bitmap are cached locally.
				// Each save has its own try, so a failure in one still lets the other run.
				if (code.equals("0")) {
				    // 返回小图标服务器路径
				    String strSmallIcon = jsonResponse
					    .getString("smallicon");

				    try {
					userUtils.saveUserIcon(strSmallIcon);
				    } catch (Exception e) {
					e.printStackTrace();
				    }

				    try {
					userUtils.saveUserIcon(bitmapICON);
				    } catch (Exception e) {
					e.printStackTrace();
				    }

				    Toast.makeText(
					    mContext,
					    getString(R.string.user_uploadicon_ok),
					    Toast.LENGTH_SHORT).show();
				} else {
				    Toast.makeText(
					    mContext,
					    getString(R.string.user_uploadicon_fail),
					    Toast.LENGTH_SHORT).show();
				}

			    } catch (Exception e) {

				Toast.makeText(
					mContext,
					getString(R.string.user_uploadicon_fail),
					Toast.LENGTH_SHORT).show();

			    } finally {

				// Runs whatever the outcome of parsing the response, so the held bitmap is
				// released after any answer from the server.
				if (bitmapICON != null) {
				    if (!bitmapICON.isRecycled()) {
					bitmapICON.recycle();
				    }
				    bitmapICON = null;
				}

			    }

			}

			@Override
			public void onFailure(Throwable e, String response) {
			    // Network failures are posted to the inherited baseHandler with what set to 2, the
			    // same code every request in this class uses.
			    Message msg = baseHandler.obtainMessage();
			    msg.what = 2;
			    baseHandler.sendMessage(msg);
			}

		    });

		} catch (FileNotFoundException ex) {
		    ex.printStackTrace();
		} catch (Exception ex) {
		    ex.printStackTrace();
		} finally {
		    // The stream is flushed and closed whether writing or posting succeeded or threw.
		    if (fos != null) {
			try {
			    fos.flush();
			    fos.close();
			} catch (IOException e) {
			    e.printStackTrace();
			}
		    }
		}
	    }
	}
    }

    /**
     * Shows a full-width, centered dialog with two choices. The tapped label's text is copied into
     * txt_sex as it is, and it is stored only when submitSave later succeeds.
     */
    private void showSelectSexDialog() {
	View viewAlert = mInflater.inflate(R.layout.alert_dialog_selectsex,
		null);
	final Dialog alert = new Dialog(mContext, R.style.alertDialog);
	alert.setContentView(viewAlert);
	alert.setCanceledOnTouchOutside(false);
	alert.show();

	Window dialogWindow = alert.getWindow();
	WindowManager.LayoutParams lp = dialogWindow.getAttributes();
	lp.width = LayoutParams.FILL_PARENT;
	lp.height = LayoutParams.WRAP_CONTENT;
	dialogWindow.setAttributes(lp);
	dialogWindow.setGravity(Gravity.CENTER);
	final TextView tvSexMan = (TextView) viewAlert
		.findViewById(R.id.tv_sex_man);
	final TextView tvSexFemale = (TextView) viewAlert
		.findViewById(R.id.tv_sex_female);
	tvSexMan.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		txt_sex.setText(tvSexMan.getText().toString());
		alert.dismiss();
	    }
	});
	tvSexFemale.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		txt_sex.setText(tvSexFemale.getText().toString());
		alert.dismiss();
	    }
	});
    }

    /**
     * Validates the nickname, sends the whole form, and on code "0" writes the same fields to
     * local storage and reports any level change. Nothing is stored locally before the server
     * accepts.
     */
    private void submitSave() {
	try {
	    String nickName = edit_nickname.getText().toString().trim();
	    if (!TextUtils.isEmpty(nickName)) {
		// Example for entry 2: every occurrence of the word is removed and the rest is tested with
		// isDigitsOnly, which is true for an empty string. So the word alone, or the word plus
		// 1234, is refused, while the word plus letters passes. Entries 0 and 1 refuse any
		// nickname that contains them.
		for (int i = 0; i < invalidNickName.length; i++) {
		    if (nickName.indexOf(invalidNickName[i]) >= 0) {
			if (i != 2) {
			    Toast.makeText(mContext,
				    getString(R.string.user_nickname_invalid),
				    Toast.LENGTH_SHORT).show();
			    return;
			} else {
			    if (TextUtils.isDigitsOnly(
				    nickName.replace(invalidNickName[i], ""))) {
				Toast.makeText(mContext, "昵称需要修改，立得积分5分哦～",
					Toast.LENGTH_SHORT).show();
				return;
			    }
			}
		    }
		}
	    } else {
		// An empty or all-whitespace nickname is refused before any request is built.
		Toast.makeText(mContext, "请输入昵称", Toast.LENGTH_SHORT).show();
		return;
	    }

	    RequestParams requestParams = new RequestParams();
	    requestParams.put("method", "chuanba_saveuserinfo");
	    requestParams.put("v", "2.0");
	    requestParams.put("userid", userId);
	    requestParams.put("nickname", edit_nickname.getText().toString().trim());
	    requestParams.put("sex", txt_sex.getText().toString().trim());
	    // An empty height or weight is sent as "0", and the success handler uses the same rule
	    // when saving locally, so neither side holds an empty string.
	    requestParams
		    .put("height",
			    TextUtils.isEmpty(edit_height.getText().toString().trim()) ? "0"
				    : edit_height.getText().toString().trim());
	    requestParams
		    .put("weight",
			    TextUtils.isEmpty(edit_weight.getText().toString().trim()) ? "0"
				    : edit_weight.getText().toString().trim());

	    // Line breaks are removed from the signature before it is sent.
	    requestParams.put("signature", edit_sign.getText().toString().trim()
		    .replace("\n", ""));
	    requestParams.put("sign", userSign);

	    CBNet.post(requestParams, new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(JSONObject jsonObject) {
		    try {
			JSONObject jsonResponse = jsonObject
				.getJSONObject("response");
			String code = jsonResponse.getString("code");
			if (code.equals("0")) {
			    /** 如果保存成功，更新本地数据 */
			    userUtils.saveUserId(userId);
			    userUtils.saveUserNickName(edit_nickname.getText()
				    .toString().trim());
			    userUtils.saveUserSex(txt_sex.getText().toString()
				    .trim());
			    userUtils.saveUserSignature(edit_sign.getText()
				    .toString().trim());
			    userUtils
				    .saveUserHeight(TextUtils.isEmpty(edit_height
					    .getText().toString().trim()) ? "0"
					    : edit_height.getText().toString()
						    .trim());
			    userUtils
				    .saveUserWeight(TextUtils.isEmpty(edit_weight
					    .getText().toString().trim()) ? "0"
					    : edit_weight.getText().toString()
						    .trim());

			    // If any level field is missing or userlevel is not an integer, the catch still
			    // shows the plain success toast, because the profile fields were already saved
			    // above.
			    try {
				String strUserLevel = jsonResponse
					.getString("userlevel");
				String strUserLevelName = jsonResponse
					.getString("userlevelname");

				/** 保存用户等级到本地 */
				userUtils.saveUserLevel(Integer
					.parseInt(strUserLevel));

				boolean blnUserLevelUpdate = jsonResponse
					.getBoolean("userlevelupdate");
				if (blnUserLevelUpdate) {
				    String strLevelInfo = strUserLevel;
				    if (!TextUtils.isEmpty(strUserLevelName)) {
					strLevelInfo += (" " + strUserLevelName);
				    }

				    // Example: level "3" with name "Gold" gives "3 Gold", which replaces "$$" in
				    // the update message; with an empty name only "3" is inserted.
				    String strToastMsg = getString(
					    R.string.user_level_update_msg)
					    .replace("$$", strLevelInfo);
				    Toast.makeText(mContext, strToastMsg,
					    Toast.LENGTH_SHORT).show();
				} else {
				    Toast.makeText(mContext,
					    getString(R.string.user_save_ok),
					    Toast.LENGTH_SHORT).show();
				}

			    } catch (Exception ex) {
				Toast.makeText(mContext,
					getString(R.string.user_save_ok),
					Toast.LENGTH_SHORT).show();
			    }

			} else {
			    // This branch reads msg from the top-level object rather than from response. If it
			    // is absent, the outer catch shows the save-failure toast.
			    Toast.makeText(mContext,
				    jsonObject.getString("msg"), Toast.LENGTH_SHORT)
				    .show();
			}

		    } catch (Exception ex) {
			Toast.makeText(mContext, getString(R.string.user_save_fail),
				Toast.LENGTH_SHORT).show();
		    }
		}

		@Override
		public void onFailure(Throwable e, String response) {
		    Message msg = baseHandler.obtainMessage();
		    msg.what = 2;
		    baseHandler.sendMessage(msg);
		}
	    });
	} catch (Exception ex) {
	    Toast.makeText(mContext, getString(R.string.user_save_fail),
		    Toast.LENGTH_SHORT).show();
	}
    }

    /**
     * Collects nickname and password in a dialog. Both must be non-empty after trimming before
     * userLogin runs, and the dialog is passed along so it is closed only on a successful login.
     */
    private void showLoginDialog() {

	View viewAlert = mInflater.inflate(R.layout.alert_dialog_login, null);
	final Dialog alert = new Dialog(mContext, R.style.alertDialog);
	alert.setContentView(viewAlert);
	alert.setCanceledOnTouchOutside(false);
	alert.show();

	Window dialogWindow = alert.getWindow();
	WindowManager.LayoutParams lp = dialogWindow.getAttributes();
	lp.width = LayoutParams.FILL_PARENT;
	lp.height = LayoutParams.WRAP_CONTENT;
	dialogWindow.setAttributes(lp);
	dialogWindow.setGravity(Gravity.CENTER);

	// These locals shadow the activity's edit_nickname field; inside this dialog the name refers
	// to the dialog's own input.
	final EditText edit_nickname = (EditText) viewAlert
		.findViewById(R.id.edit_nickname);
	final EditText edit_pswd = (EditText) viewAlert
		.findViewById(R.id.edit_pswd);
	final Button btn_login = (Button) viewAlert
		.findViewById(R.id.alert_btn_login);
	final Button btn_quxiao = (Button) viewAlert
		.findViewById(R.id.alert_btn_quxiao);

	btn_login.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View arg0) {
		try {
		    String nickName = edit_nickname.getText().toString().trim();
		    String pswd = edit_pswd.getText().toString().trim();

		    if (!TextUtils.isEmpty(nickName)
			    && !TextUtils.isEmpty(pswd)) {
			userLogin(nickName, pswd, alert);
		    } else {
			Toast.makeText(mContext,
				getString(R.string.user_valid_login_text),
				Toast.LENGTH_SHORT).show();
		    }
		} catch (Exception ex) {
		}
	    }
	});

	btn_quxiao.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View arg0) {
		alert.dismiss();
	    }
	});

    }

    /**
     * Logs in with nickname and password. On code "0" it stores the returned profile, encrypted
     * sign and level, marks a password as set, and then reloads the form and the avatar from that
     * data.
     */
    private void userLogin(String nickName, String pswd, final Dialog _alert) {
	try {
	    RequestParams requestParams = new RequestParams();
	    requestParams.put("method", "chuanba_userlogin");
	    requestParams.put("v", "2.0");
	    requestParams.put("nickname", nickName);
	    requestParams.put("pswd", pswd);

	    CBNet.post(requestParams, new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(JSONObject jsonObject) {
		    try {
			JSONObject jsonResponse = jsonObject
				.getJSONObject("response");
			String code = jsonResponse.getString("code");
			String strMsg = jsonResponse.getString("msg");
			if (code.equals("0")) {

			    JSONObject jsonUserInfo = jsonResponse
				    .getJSONObject("userinfo");
			    userUtils.saveUserId(jsonUserInfo.getString("id"));

			    userUtils.saveUserNickName(jsonUserInfo
				    .getString("nickname"));
			    userUtils.saveUserSex(jsonUserInfo
				    .getString("sex"));
			    userUtils.saveUserHeight(jsonUserInfo
				    .getString("height"));
			    userUtils.saveUserWeight(jsonUserInfo
				    .getString("weight"));
			    userUtils.saveUserSignature(jsonUserInfo
				    .getString("signature"));
			    // A successful password login means a password exists, so leaving the screen is no
			    // longer held back by the prompt.
			    userUtils.saveUserHasPswd(true);
			    userUtils.saveEcryptSign(jsonUserInfo
				    .getString("encryptsign"));
			    userUtils
				    .saveUserLevel(jsonUserInfo
					    .getInt("userlevel"));

			    /** 将用户UserId设置为JPush的Alias */
			    commonUtils.setAliasJPush();

			    // The inherited userId and userSign are refreshed from storage, so the later save,
			    // upload and password requests use the new account.
			    userId = userUtils.getUserId();
			    userSign = userUtils.getEcryptSign();

			    Toast.makeText(mContext,
				    getString(R.string.user_login_ok),
				    Toast.LENGTH_SHORT).show();
			    _alert.dismiss();

			    /**
			     * 以下：处理用户图像、个人信息
			     */
			    String iconPic = jsonUserInfo.getString("iconpic");
			    // The icon path is stored even when it is blank; a blank value takes the else
			    // branch and shows the default face image.
			    userUtils.saveUserIcon(iconPic);
			    if (!iconPic.trim().equals("")) {
				String iconPath = Location.getInstance()
					.formatImgUrl(iconPic);
				// The avatar is fetched from the formatted server URL. A non-null bitmap is cached
				// through saveUserIcon, while a null bitmap, a failure or a cancel shows the
				// default face.
				imageLoader.displayImage(iconPath, img_icon,
					CBUIL.optionsUserIcon,
					new SimpleImageLoadingListener() {

					    @Override
					    public void onLoadingComplete(
						    String imageUri, View view,
						    Bitmap loadedImage) {
						try {
						    super.onLoadingComplete(
							    imageUri, view,
							    loadedImage);
						    if (loadedImage != null) {
							userUtils
								.saveUserIcon(loadedImage);
						    } else {
							img_icon.setImageResource(R.drawable.sns_face_small);
						    }
						} catch (Exception e) {
						    e.printStackTrace();
						}

					    }

					    @Override
					    public void onLoadingFailed(
						    String imageUri, View view,
						    FailReason failReason) {
						img_icon.setImageResource(R.drawable.sns_face_small);
					    }

					    @Override
					    public void onLoadingCancelled(
						    String imageUri, View view) {
						img_icon.setImageResource(R.drawable.sns_face_small);
					    }

					});
			    } else {
				img_icon.setImageResource(R.drawable.sns_face_small);
			    }
			    // Refills the form from the newly stored profile; this also registers the sex row
			    // when the account has no sex yet.
			    initViewUi();

			    /** 登录成功后开启推荐关注提示 */
			    AppConfig appConfig = new AppConfig(
				    UserInfoActivity.this);
			    appConfig.setShowRecommendFollow(true);

			} else {
			    Toast.makeText(mContext, strMsg, Toast.LENGTH_SHORT)
				    .show();
			}
		    } catch (Exception ex) {
			Toast.makeText(mContext,
				getString(R.string.user_login_fail),
				Toast.LENGTH_SHORT).show();
		    }
		}

		@Override
		public void onFailure(Throwable e, String response) {
		    Message msg = baseHandler.obtainMessage();
		    msg.what = 2;
		    baseHandler.sendMessage(msg);
		}
	    });

	} catch (Exception ex) {
	    Toast.makeText(mContext, getString(R.string.user_login_fail),
		    Toast.LENGTH_SHORT).show();
	}
    }

    /**
     * Asks for the password twice; both entries must be non-empty after trimming and equal. The
     * dialog closes as soon as updatePswd is called, before the server answers, so the outcome is
     * reported only by toast.
     */
    private void showSetPswdDialog() {

	View viewAlert = mInflater.inflate(R.layout.alert_dialog_setpswd, null);
	final Dialog alert = new Dialog(mContext, R.style.alertDialog);
	alert.setContentView(viewAlert);
	alert.setCanceledOnTouchOutside(false);
	alert.show();

	Window dialogWindow = alert.getWindow();
	WindowManager.LayoutParams lp = dialogWindow.getAttributes();
	lp.width = LayoutParams.FILL_PARENT;
	lp.height = LayoutParams.WRAP_CONTENT;
	dialogWindow.setAttributes(lp);
	dialogWindow.setGravity(Gravity.CENTER);

	final EditText edit_pswd_1 = (EditText) viewAlert
		.findViewById(R.id.edit_pswd_1);
	final EditText edit_pswd_2 = (EditText) viewAlert
		.findViewById(R.id.edit_pswd_2);
	final Button btn_save = (Button) viewAlert
		.findViewById(R.id.alert_btn_save);
	final Button btn_quxiao = (Button) viewAlert
		.findViewById(R.id.alert_btn_quxiao);

	btn_save.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View arg0) {
		try {
		    String pswd1 = edit_pswd_1.getText().toString().trim();
		    String pswd2 = edit_pswd_2.getText().toString().trim();

		    if (!TextUtils.isEmpty(pswd1) && !TextUtils.isEmpty(pswd2)) {
			if (!pswd1.equals(pswd2)) {
			    Toast.makeText(UserInfoActivity.this,
				    getString(R.string.user_valid_pswd_two),
				    Toast.LENGTH_SHORT).show();
			} else {
			    updatePswd(pswd1);
			    alert.dismiss();
			}
		    } else {
			Toast.makeText(UserInfoActivity.this,
				getString(R.string.user_valid_pswd_one),
				Toast.LENGTH_SHORT).show();
		    }
		} catch (Exception ex) {
		}
	    }
	});

	btn_quxiao.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View arg0) {
		alert.dismiss();
	    }
	});

    }

    /**
     * Sends the new password with the current userId and userSign. Only on code "0" is a stored
     * password recorded, which lifts the prompt shown on leaving.
     */
    private void updatePswd(String pswd) {
	try {
	    RequestParams requestParams = new RequestParams();
	    requestParams.put("method", "chuanba_updateuserpswd");
	    requestParams.put("v", "2.0");
	    requestParams.put("userid", userId);
	    requestParams.put("pswd", pswd);
	    requestParams.put("sign", userSign);

	    CBNet.post(requestParams, new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(JSONObject jsonObject) {
		    try {
			JSONObject jsonResponse = jsonObject
				.getJSONObject("response");
			String code = jsonResponse.getString("code");
			String strMsg = jsonResponse.getString("msg");
			if (code.equals("0")) {
			    userUtils.saveUserHasPswd(true);
			    Toast.makeText(mContext,
				    getString(R.string.user_update_pswd_ok),
				    Toast.LENGTH_SHORT).show();
			} else {
			    Toast.makeText(mContext, strMsg, Toast.LENGTH_SHORT)
				    .show();
			}
		    } catch (Exception ex) {
			Toast.makeText(mContext,
				getString(R.string.user_update_pswd_fail),
				Toast.LENGTH_SHORT).show();
		    }
		}

		@Override
		public void onFailure(Throwable e, String response) {
		    Message msg = baseHandler.obtainMessage();
		    msg.what = 2;
		    baseHandler.sendMessage(msg);
		}
	    });

	} catch (Exception ex) {
	    Toast.makeText(mContext, getString(R.string.user_update_pswd_fail),
		    Toast.LENGTH_SHORT).show();
	}
    }

    /** 显示没有设置密码的提示 */
    private void showNotSetPswdPromptDialog() {
	// Choosing to set now opens the password dialog. Choosing later calls finish() directly rather
	// than going through Location as the back arrow does.
	AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
	alert.setMessage("还没有设置密码哦，是否现在设置密码？")
		.setPositiveButton("立即设置",
			new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,
				    int which) {
				dialog.dismiss();

				showSetPswdDialog();
			    }
			})
		.setNegativeButton("以后再说",
			new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog,
				    int which) {
				dialog.dismiss();

				UserInfoActivity.this.finish();
			    }
			});

	AlertDialog alertDialog = alert.create();
	alertDialog.show();
    }

    /**
     * Back is intercepted only while no password is stored, and the prompt is shown instead of
     * leaving. Every other key, and Back once a password exists, goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	boolean handled = false;
	if (keyCode == KeyEvent.KEYCODE_BACK && !userUtils.getUserHasPswd()) {
	    showNotSetPswdPromptDialog();
	    handled = true;
	} else {
	    handled = super.onKeyDown(keyCode, event);
	}

	return handled;
    }

    /**
     * Only delegates to the superclass; nothing is rebuilt here when the configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
    }
}
