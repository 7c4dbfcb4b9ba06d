/*
 * Lets the user take or pick one photo, edit it, add a caption with optional location and face
 * icons, and upload it with form fields through CBNet. onCreate reads today's apply quotas and
 * launches the camera or gallery. onActivityResult then rotates, scales and writes the image as a
 * JPEG under PHOTO_DIR, shows the editing controls and may start the location client. The publish
 * button checks the caption against a word filter, may ask for confirmation, then calls publish.
 * Its response handler updates the daily counters and preferences kept in Users. strPicName,
 * bitmap and strApplytype are shared across these steps and must stay in step.
 */
package com.tallanex.chuanba;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tallanex.chuanba.app.BaseActivity;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.model.GridViewFaceAdapter;
import com.tallanex.chuanba.util.CBNet;
import com.tallanex.chuanba.util.Common;
import com.tallanex.chuanba.util.Users;
import com.tallanex.chuanba.util.WordFilterUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.MessageFormat;

import org.json.JSONObject;

public class PublishActivity extends BaseActivity {

	/**
	 * Request code for the camera; onActivityResult treats every OK result whose code is not
	 * GET_IMAGE_DATA as a camera shot.
	 */
	private final static int CAMERA_WITH_DATA = 3023;

	private final static int GET_IMAGE_DATA = 3024;

	/**
	 * Both the camera output and the processed gallery image are written here as path +
	 * strPicName, and publish uploads that same file.
	 */
	private static String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ChuanBa/camera/";

	private ImageView imageView;
	private File mCurrentPhotoFile;
	private static final File PHOTO_DIR = new File(path);
	private Bitmap bitmap;
	private ImageView iv_publish;
	private ImageView iv_return;
	private TextView textview_title;
	private EditText etContent;
	private TextView tvTurnLeft;
	private TextView tvTurnRight;
	private TextView tvLocationShow;
	private TextView tvLocation;
	private TextView tvPro;
	private TextView tvCity;
	private TextView tvDistrict;
	private TextView tvMaxLength;
	private TextView tv_emotion;
	private ImageView iv_cancle_location;
	private GridViewFaceAdapter mGVFaceAdapter;
	private GridView mGridView;
	private LocationClient mLocClient;
	private boolean mIsStart;
	private InputMethodManager imm;
	/**
	 * Holds "" for no apply, "dapei" or "zipai"; it is sent as applytype and saved as the last
	 * choice when the request ends.
	 */
	private String strApplytype = "";
	private CheckBox cb_dapei;
	private CheckBox cb_zipai;
	/**
	 * Sent as the showaddress field, "1" or "0", and turned back into the saved address preference
	 * in onFinish.
	 */
	private String isShowAddress = "1";
	/**
	 * "2" for a gallery image and "1" for a camera shot, set in onActivityResult and sent as
	 * pictype.
	 */
	private String picType = "";
	private String strPicName = "";
	private String strShowLevel;
	private Users users;
	private ProgressDialog pd;
	private Boolean isFirstPublish = false;
	/**
	 * Daily quotas and today's used counts for the two apply types; remaining quota is always
	 * computed as total minus used.
	 */
	private int dapeiTotalCount = 0;
	private int zipaiTotalCount = 0;
	private int dapeiNum = 0;
	private int zipainum = 0;
	private Boolean isShowLocation = true;
	private String strLocationShow = "";

	private Toast toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish);
		try {
			users = new Users(this);
			dapeiTotalCount = users.getSQDaPeiNumPerDay();
			zipaiTotalCount = users.getSQZiPaiNumPerDay();
			String strDapeiRecordDate = users.getDaPeiRecordDate();
			String strZipaiRecordDate = users.getZiPaiRecordDate();
			// Builds a yyyy-MM-dd string such as 2000-01-31 that is compared as text with the
			// stored record dates.
			String dateTimeNow = MessageFormat.format("{0,date,yyyy-MM-dd}", new Date(System.currentTimeMillis()));

			if (dateTimeNow.equalsIgnoreCase(strDapeiRecordDate)) {
				dapeiNum = users.getSQDaPeiNum();
			} else {
				dapeiNum = 0;
			}
			if (dateTimeNow.equalsIgnoreCase(strZipaiRecordDate)) {
				zipainum = users.getSQZiPaiNum();
			} else {
				zipainum = 0;
			}
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			// "1" opens the gallery and any other value opens the camera; the picker result
			// arrives after onCreate returns, so the views set up below already exist.
			String publishType = bundle.getString("publishtype");
			strShowLevel = bundle.getString("showlevel");
			if (publishType.equals("1")) {
				selectPhoto();
			} else {
				takePhoto();
			}
			initControls();
			initEvents();
			initGridView();
			initLocation();
		} catch (Exception e) {
		}
	}

	private void initControls() {
		textview_title = (TextView) findViewById(R.id.tv_title);
		textview_title.setText("分享照片");
		iv_return = (ImageView) findViewById(R.id.img_topleft);
		iv_return.setImageResource(R.drawable.img_return);
		iv_publish = (ImageView) findViewById(R.id.img_topright);
		iv_publish.setImageResource(R.drawable.btn_publish);
		etContent = (EditText) findViewById(R.id.publish_ev_content);
		tvLocationShow = (TextView) findViewById(R.id.publish_tv_locationshow);
		tvLocation = (TextView) findViewById(R.id.publish_tv_location);
		tvPro = (TextView) findViewById(R.id.publish_tv_pro);
		tvCity = (TextView) findViewById(R.id.publish_tv_city);
		tvDistrict = (TextView) findViewById(R.id.publish_tv_district);
		tvMaxLength = (TextView) findViewById(R.id.publish_tv_maxlength);
		tv_emotion = (TextView) findViewById(R.id.publish_emotion);
		iv_cancle_location = (ImageView) findViewById(R.id.publish_ib_location_cancle);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		etContent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showIMM();
			}
		});
		imageView = (ImageView) findViewById(R.id.publish_iv_imageView);
		tvTurnLeft = (TextView) findViewById(R.id.publish_tv_turnleft);
		tvTurnRight = (TextView) findViewById(R.id.publish_tv_turnright);
		cb_dapei = (CheckBox) findViewById(R.id.publish_cb_dapei);
		cb_zipai = (CheckBox) findViewById(R.id.publish_cb_zipai);
		// Restores the apply type from the previous publish so the matching box can be pre-checked
		// below.
		strApplytype = users.getLastPublishPicApplyType();
		//分享圈的图片没有申请
		if (strShowLevel.equalsIgnoreCase("fensiquan")) {
			cb_dapei.setVisibility(View.GONE);
			cb_zipai.setVisibility(View.GONE);
			strApplytype = "";
		}
		
		// The last apply type is restored only while that type still has quota left today;
		// otherwise it is cleared.
		if (!TextUtils.isEmpty(strApplytype) && !strShowLevel.equalsIgnoreCase("fensiquan")) {
			if (strApplytype.equals("dapei")) {
				if ((dapeiTotalCount - dapeiNum) > 0) {
					cb_dapei.setChecked(true);
					cb_zipai.setChecked(false);
				} else {
					strApplytype = "";
				}
			} else if (strApplytype.equals("zipai")) {
				if ((zipaiTotalCount - zipainum) > 0) {
					cb_dapei.setChecked(false);
					cb_zipai.setChecked(true);
				} else {
					strApplytype = "";
				}
			}

		}
		isFirstPublish = users.getFirstPublishPic();
	}

	private void initEvents() {
		iv_return.setOnClickListener(clickReturn());
		iv_publish.setOnClickListener(publishClick());
		etContent.addTextChangedListener(onTextChanged());
		tvTurnLeft.setOnClickListener(rotateImageClick(-90));
		tvTurnRight.setOnClickListener(rotateImageClick(90));
		cb_dapei.setOnClickListener(ShenQingCheckBox());
		cb_zipai.setOnClickListener(ShenQingCheckBox());
		tv_emotion.setOnClickListener(facesClickListener);
		iv_cancle_location.setOnClickListener(clickShowOrHideLocation());
		tvLocationShow.setOnClickListener(clickShowOrHideLocation());
	}

	/**
	 * Shared by the cancel icon and the address label, so tapping either one toggles between a
	 * running location client with the address shown and a stopped client with isShowAddress "0".
	 */
	private OnClickListener clickShowOrHideLocation() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The shown label is kept when the address is hidden. When the address is shown again,
				// this restored text stays until the location client writes a new one.
				if (PublishActivity.this.isShowLocation) {
					strLocationShow = tvLocationShow.getText().toString();
					mLocClient.stop();
					mIsStart = false;
					isShowLocation = false;
					tvLocationShow.setText("点击显示地址");
					iv_cancle_location.setImageResource(R.drawable.icon_show_location);
					PublishActivity.this.isShowAddress = "0";
				} else {
					mLocClient.start();
					mIsStart = true;
					isShowLocation = true;
					tvLocationShow.setText(strLocationShow);
					iv_cancle_location.setImageResource(R.drawable.search_cancel);
					PublishActivity.this.isShowAddress = "1";
				}
			}
		};
	}

	/**
	 * Each face item's view tag holds its text code; an ImageSpan drawn at 48 by 48 covers that
	 * whole text and is inserted at the cursor, so the text stays in the caption while the icon is
	 * shown.
	 */
	private void initGridView() {
		mGVFaceAdapter = new GridViewFaceAdapter(this);
		mGridView = (GridView) findViewById(R.id.tweet_detail_foot_faces);
		mGridView.setAdapter(mGVFaceAdapter);
		mGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SpannableString ss = new SpannableString(view.getTag().toString());
				Drawable d = getResources().getDrawable((int) mGVFaceAdapter.getItemId(position));
				d.setBounds(0, 0, 48, 48);
				ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
				ss.setSpan(span, 0, view.getTag().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				etContent.getText().insert(etContent.getSelectionStart(), ss);
			}
		});
	}

	/**
	 * The tag on tv_emotion serves as the state flag: null means the face grid is hidden, so this
	 * call opens the grid and hides the keyboard; otherwise it does the reverse.
	 */
	private void showOrHideIMM() {
		if (tv_emotion.getTag() == null) {
			imm.hideSoftInputFromWindow(etContent.getWindowToken(), 0);
			showFace();
		} else {
			imm.showSoftInput(etContent, 0);
			hideFace();
		}
	}

	/**
	 * Setting the tag first forces the else branch of showOrHideIMM, so tapping the text field
	 * always brings up the keyboard and closes the face grid.
	 */
	private void showIMM() {
		tv_emotion.setTag(Integer.valueOf(1));
		showOrHideIMM();
	}

	private void showFace() {
		tv_emotion.setTag(Integer.valueOf(1));
		mGridView.setVisibility(View.VISIBLE);
	}

	private void hideFace() {
		tv_emotion.setTag(null);
		mGridView.setVisibility(View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (tv_emotion.getTag() == null) {
			result = super.onKeyDown(keyCode, event);
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				hideFace();
			}
		}
		return result;
	}

	/**
	 * The camera writes its image straight into PHOTO_DIR under a name built from the current
	 * millisecond, which onActivityResult reads back.
	 */
	private void takePhoto() {
		try {
			strPicName = String.valueOf(System.currentTimeMillis()) + ".jpg";
			mCurrentPhotoFile = new File(PHOTO_DIR, strPicName);
			final Intent intent = getTakePickIntent(mCurrentPhotoFile);
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "photoPickerNotFoundText", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns a capture intent whose EXTRA_OUTPUT points at f.
	 */
	public static Intent getTakePickIntent(File f) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;
	}

	/**
	 * The name is chosen now although the gallery writes nothing; onActivityResult later saves the
	 * processed bitmap under it.
	 */
	private void selectPhoto() {
		try {
			strPicName = String.valueOf(System.currentTimeMillis()) + ".jpg";
			Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
			getImage.addCategory(Intent.CATEGORY_OPENABLE);
			getImage.setType("image/*");
			startActivityForResult(getImage, GET_IMAGE_DATA);
		} catch (Exception e) {
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		pd = new ProgressDialog(PublishActivity.this);
		pd.setMessage("正在发布……");
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		return pd;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (resultCode == RESULT_OK) {
				if (requestCode == GET_IMAGE_DATA) {
					if (data != null) {
						final Uri originalUri = data.getData();
						try {
							// Two separate streams are opened on the same URI and both are handed
							// to convertBitmap.
							bitmap = new Common().convertBitmap(getContentResolver().openInputStream(originalUri),
									getContentResolver().openInputStream(originalUri));
						} catch (IOException e) {
							e.printStackTrace();
						}
						picType = "2";
					}
				} else {
					// Reads back the file the camera wrote through EXTRA_OUTPUT.
					File f = new File(PHOTO_DIR, strPicName);
					if (f != null && f.exists()) {
						try {
							bitmap = new Common().convertBitmap(f);
						} catch (IOException e) {
						}
					}
					picType = "1";
				}
				FileOutputStream out = null;
				String fileName = path + strPicName;
				try {
					// The rotation degree is read before the FileOutputStream opens, because
					// opening it truncates the file; for a camera shot this is the same file.
					int degree = Common.readPictureDegree(fileName);
					out = new FileOutputStream(fileName);

					bitmap = new Common(this).Rotation(bitmap, degree);
					bitmap = new Common().imageZoom(bitmap);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
					imageView.setImageBitmap(bitmap);
					showAllControls();
					// The saved preference from the last publish decides whether location starts
					// or the hidden-address state is restored.
					if (users.getIsShowAddress()) {
						showLocation();
					} else {
						PublishActivity.this.isShowLocation = false;
						PublishActivity.this.isShowAddress = "0";
						tvLocationShow.setText("点击显示地址");
						iv_cancle_location.setImageResource(R.drawable.icon_show_location);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (out != null) {
							out.flush();
							out.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			} else {
				finish();
			}
			super.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
		}
	}

	private void initLocation() {
		// Hands the label views to the Application so location callbacks can fill in province,
		// city, district and address; onDestroy releases them again.
		mLocClient = ((Location) getApplication()).mLocationClient;
		((Location) getApplication()).mTv = tvLocation;
		((Location) getApplication()).proTv = tvPro;
		((Location) getApplication()).cityTv = tvCity;
		((Location) getApplication()).districtTv = tvDistrict;
		((Location) getApplication()).locationShow = tvLocationShow;
	}

	private void showAllControls() {
		imageView.setVisibility(View.VISIBLE);
		iv_publish.setVisibility(View.VISIBLE);
		etContent.setVisibility(View.VISIBLE);
	}

	private void showLocation() {
		// Runs only when the client is not yet started, which keeps repeated results from
		// restarting it; once started, it requests a location.
		if (!mIsStart) {
			setLocationOption();
			mLocClient.start();
			mIsStart = true;
			if (mLocClient != null && mLocClient.isStarted()) {
				setLocationOption();
				mLocClient.requestLocation();
			}
		}
	}

	private OnClickListener clickReturn() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
	}

	@Override
	public void onDestroy() {
		// Stops location updates and detaches the views from the Application before the activity
		// goes away.
		mLocClient.stop();
		((Location) getApplication()).releaseLocationViews();
		super.onDestroy();
	}

	/**
	 * Sets GPS, coordinate type, full address and a 10000 ms interval on the shared client,
	 * replacing any earlier options.
	 */
	private void setLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 是否打开GPS
		option.setCoorType("bd09ll");// 设置返回值的坐标类型。
		option.setAddrType("all");
		option.setScanSpan(10000);// 设置发起定位请求的间隔时间为10000ms
		mLocClient.setLocOption(option);
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	private OnClickListener publishClick() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A filter match blocks the upload. Otherwise, the confirmation appears only when
				// either quota still has room, no apply type is chosen and the photo is not for
				// the fan circle. For example, with dapei 3 of 3 used and zipai 2 of 2 used, it
				// uploads directly.
				try {
					String strDesc = etContent.getText().toString();
					WordFilterUtil filterUtil = new WordFilterUtil(mContext);
					String strFilterWord = filterUtil.findWord(strDesc);
					if (strFilterWord != null) {
						Toast.makeText(mContext, getString(R.string.filterword_tip), Toast.LENGTH_LONG).show();
						return;
					}
					if (((dapeiTotalCount - dapeiNum) > 0 || (zipaiTotalCount - zipainum) > 0)
							&& strApplytype.equals("") && !strShowLevel.equalsIgnoreCase("fensiquan")) {
						AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
						alert.setMessage("你确定只是发表照片到个人主页，不申请搭配秀或自拍秀展示？");
						alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Location is stopped before upload so the address labels that
								// publish reads stop changing.
								mLocClient.stop();
								mIsStart = false;
								showDialog(0);
								publish();
							}
						});
						alert.setNegativeButton("返回", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

							}
						});
						alert.create().show();
					} else {
						mLocClient.stop();
						mIsStart = false;
						showDialog(0);
						publish();
					}
				} catch (Exception e) {

				}
			}
		};
	}

	private void publish() {
		// Reads the location labels that the location callbacks filled in; either placeholder
		// label means no address and is sent as an empty string.
		String strProName = tvPro.getText().toString();
		String strCityName = tvCity.getText().toString();
		String strDisName = tvDistrict.getText().toString();
		String strAddress = tvLocationShow.getText().toString();
		if (strAddress.equals("所在位置") || strAddress.equals("点击显示地址")) {
			strAddress = "";
		}
		File f = new File(PHOTO_DIR, strPicName);

		RequestParams params = new RequestParams();
		params.put("method", "chuanba_uploadimage");
		params.put("v", "2.0");
		params.put("userid", userId);
		params.put("provincename", strProName);
		params.put("cityname", strCityName);
		params.put("areaname", strDisName);
		params.put("address", strAddress);
		params.put("desc", etContent.getText().toString());
		params.put("pictype", picType);
		params.put("showlevel", strShowLevel);
		params.put("showaddress", isShowAddress);
		params.put("picsrc", "andorid");
		params.put("applytype", strApplytype);
		params.put("sign", userSign);
		try {
			// If the image file is missing, the progress dialog closes and baseHandler shows a
			// message with what = 1.
			params.put("img", f);
		} catch (FileNotFoundException e) {
			pd.dismiss();
			Message msg = baseHandler.obtainMessage();
			msg.what = 1;
			msg.obj = "我要的照片不见了！！";
			baseHandler.sendMessage(msg);
			return;
		}
		CBNet.post(params, new JsonHttpResponseHandler() {
			private boolean published = false;

			@Override
			public void onSuccess(JSONObject jsonObject) {
				try {
					JSONObject jsonResponse = jsonObject.getJSONObject("response");
					String code = jsonResponse.getString("code");
					final String strMsg = jsonResponse.getString("msg");
					// Code "0" means the server accepted the photo. Any other code shows the
					// server's msg, and a parse error sends what = 2.
					if (code.equals("0")) {
						published = true;
						final String strPicId = jsonResponse.getString("picid");
						if (!strShowLevel.equalsIgnoreCase("fensiquan")) {
							String strRecordDate = users.getRecordDate();
							String dateTimeNow = MessageFormat.format("{0,date,yyyy-MM-dd}", new Date(
									System.currentTimeMillis()));
							// The daily publish count goes up by one on the same day and starts again
							// at 1 on a new day. Fan-circle uploads do not count.
							if (dateTimeNow.equalsIgnoreCase(strRecordDate)) {
								users.savePublishPicCount(users.getPublishPicCount() + 1);
							} else {
								users.saveRecordDate(dateTimeNow);
								users.savePublishPicCount(1);
							}
						}
						// The activity closes before the picture detail screen opens for the
						// returned picid.
						finish();
						new Common(PublishActivity.this).goPicDetail(strPicId);
					} else {
						pd.dismiss();
						Message msg = baseHandler.obtainMessage();
						msg.what = 1;
						msg.obj = strMsg;
						baseHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					pd.dismiss();
					Message msg = baseHandler.obtainMessage();
					msg.what = 2;
					baseHandler.sendMessage(msg);
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				pd.dismiss();
				Message msg = baseHandler.obtainMessage();
				msg.what = 2;
				baseHandler.sendMessage(msg);
			}

			// The first-publish flag and the day's apply count change only for a photo the server
			// took.
			@Override
			public void onFinish() {
				// The library calls onFinish after either success or failure. The last apply type
				// and the address preference are saved on both paths.
				Users users = new Users(PublishActivity.this);
				Boolean isFirstPublish = users.getFirstPublishPic();
				if (published && isFirstPublish) {
					users.saveFirstPublishPic(false);
				}
				users.saveLastPublishPicApplyType(strApplytype);
				String strDapeiRecordDate = users.getDaPeiRecordDate();
				String strZipaiRecordDate = users.getZiPaiRecordDate();
				String dateTimeNow = MessageFormat.format("{0,date,yyyy-MM-dd}", new Date(System.currentTimeMillis()));
				if (published && strApplytype.equals("dapei")) {
					if (dateTimeNow.equalsIgnoreCase(strDapeiRecordDate)) {
						// Adds one to the count read in onCreate, so with dapeiNum 1 the saved
						// count becomes 2; on a new day it starts at 1 with today's date.
						users.saveSQDaPeiNum(dapeiNum + 1);
					} else {
						users.saveDaPeiRecordDate(dateTimeNow);
						users.saveSQDaPeiNum(1);
					}
				} else if (published && strApplytype.equals("zipai")) {
					if (dateTimeNow.equalsIgnoreCase(strZipaiRecordDate)) {
						users.saveSQZiPaiNum(zipainum + 1);
					} else {
						users.saveZiPaiRecordDate(dateTimeNow);
						users.saveSQZiPaiNum(1);
					}
				}
				if (PublishActivity.this.isShowAddress.equals("0")) {
					users.saveIsShowAddress(false);
				} else {
					users.saveIsShowAddress(true);
				}
			}
		});

	}

	private TextWatcher onTextChanged() {
		return new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows the remaining length as the maximum from resources minus the current
				// length. With a maximum of 140 and 20 characters typed, $$ becomes 120, and it
				// goes negative past the maximum.
				int intCurrLen = etContent.getText().length();
				int intMaxLength = Integer.parseInt(PublishActivity.this.getString(R.string.publish_tv_maxlength));
				tvMaxLength.setText(getString(R.string.publish_tv_maxlength_prompt).replace("$$",
						String.valueOf((intMaxLength - intCurrLen))));
			}
		};
	}

	/**
	 * Rotates the in-memory bitmap and rewrites the file at quality 80, so the upload matches what
	 * is shown; each tap compresses the image again.
	 */
	private OnClickListener rotateImageClick(final int intRatate) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				bitmap = Common.rotaingImageView(intRatate, bitmap);
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(path + strPicName);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				if (out != null) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					imageView.setImageBitmap(bitmap);
				}
			}
		};
	}

	private OnClickListener ShenQingCheckBox() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The two boxes act as exclusive choices, and a box is unchecked again when its
				// quota is used up. The first time a box is checked, a dialog shows the full daily
				// quota; after that, a reused toast shows the remaining count.
				switch (v.getId()) {
				case R.id.publish_cb_dapei:
					if (cb_dapei.isChecked()) {
						if (toast == null) {
							toast = Toast.makeText(PublishActivity.this, "", Toast.LENGTH_SHORT);
						}

						if ((dapeiTotalCount - dapeiNum) <= 0) {
							toast.setText("今天已经申请完" + dapeiTotalCount + "张搭配秀");
							toast.show();
							cb_dapei.setChecked(false);
							return;
						}
						strApplytype = "dapei";
						cb_zipai.setChecked(false);
						if (!users.getClickSQDaPei()) {
							users.saveClickSQDaPei(true);
							AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
							alert.setMessage("搭配秀必须是本人全身搭配照。\n你今天还能申请" + dapeiTotalCount + "张搭配秀。");
							alert.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							alert.create().show();
						} else {
							toast.setText("今天还可以申请" + (dapeiTotalCount - dapeiNum) + "张搭配秀");
							toast.show();
						}
					} else {
						strApplytype = "";
					}
					break;
				case R.id.publish_cb_zipai:
					if (cb_zipai.isChecked()) {
						if (toast == null) {
							toast = Toast.makeText(PublishActivity.this, "", Toast.LENGTH_SHORT);
						}
						if ((zipaiTotalCount - zipainum) <= 0) {
							toast.setText("今天已经申请完" + zipaiTotalCount + "张自拍秀");
							toast.show();
							cb_zipai.setChecked(false);
							return;
						}
						strApplytype = "zipai";
						cb_dapei.setChecked(false);
						if (!users.getClickSQZiPai()) {
							users.saveClickSQZiPai(true);
							AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
							alert.setMessage("自拍秀必须是本人照片。\n你今天还能申请" + zipaiTotalCount + "张自拍秀。");
							alert.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							alert.create().show();
						} else {
							toast.setText("今天还可以申请" + (zipaiTotalCount - zipainum) + "张自拍秀");
							toast.show();
						}
					} else {
						strApplytype = "";
					}
					break;
				}
			}
		};

	}

	/**
	 * The face button toggles between the face grid and the keyboard using the same tag flag.
	 */
	private OnClickListener facesClickListener = new OnClickListener() {
		public void onClick(View view) {
			showOrHideIMM();
		}
	};

}
