/*
 * Runs the launch screen. It starts location updates into shared text views and checks the
 * network, then either registers a new user or reports an app open for an existing one, and
 * finally routes to the next screen. With no network, or on any exception in onCreate, it finishes
 * and calls Common.goMsg. Routing can start from four places: a one-second delayed check, a tap on
 * the splash image after five seconds, the sex dialog's save, and the level-up dialog's close
 * button. Each applies one rule: if AppConfig says recommend-follow is not yet shown, go there and
 * finish; otherwise goNext asks the server for counts and picks the target.
 */
package com.tallanex.chuanba;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tallanex.chuanba.app.BaseActivity;
import com.tallanex.chuanba.app.CheckVersionTask;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.util.AppConfig;
import com.tallanex.chuanba.util.CBNet;
import com.tallanex.chuanba.util.Common;
import com.tallanex.chuanba.util.Users;

import java.io.File;

import org.json.JSONObject;

public class StartActivity extends BaseActivity {
    
    /**
     * Taken from the Location application object in initLocation; this activity only sets its
     * options and starts it.
     */
    private LocationClient mLocClient;
    
    /**
     * Set once showLocation has started the client, so a later call does not start it again.
     */
    private boolean mIsStart;
    
    private TextView tvLocation, tvPro, tvCity, tvDistrict;

    private ImageView iv_startShow;
    
    /**
     * Level stored before createOpenLog runs. A higher level afterwards triggers the level-up
     * dialog and stops the delayed check in onCreate from navigating.
     */
    private int intLocalLevelBeforeUpdate = 0;
    /**
     * Level name from the open-log response, shown in the level-up dialog.
     */
    private String strUserLevelName = "";
    
    private Users users;
    
    /**
     * beginTime is taken at the start of onCreate and delayTime at each tap on the splash image; a
     * tap counts only when they are more than 5000 ms apart.
     */
    private long beginTime = 0, delayTime = 0;
    
    /**
     * Photo folder under external storage, created in onCreate when absent.
     */
    private static final File PHOTO_DIR = new File(
            Environment.getExternalStorageDirectory() + "/ChuanBa/camera/");
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        
        try {
        	beginTime = System.currentTimeMillis();
            initControls();
            
            // users must be set before the branches below, because createOpenLog and the delayed
            // check both read it.
            users = new Users(this);
            
            initLocation();
            
            //判断相册目录存不存在
            if (!PHOTO_DIR.exists()) {
            	PHOTO_DIR.mkdirs();
            }
            
            CBNet cbNet = new CBNet(StartActivity.this);
            // Without a network all user-specific startup is skipped and the else branch leaves
            // this screen.
            if (cbNet.networkIsAvailable()) {
            	//检查是否新版本
            	new CheckVersionTask(mContext, false, null).execute();
                
            	// A non-empty userId means an existing account. An empty one leads to
            	// registerUser, which opens the sex dialog after a successful registration.
            	if(!TextUtils.isEmpty(userId)) {
            		//预备参数，检测用户统计信息是否成功
            		intLocalLevelBeforeUpdate = users.getUserLevel();
            		
            		//每次使用APP都自动更新用户信息-统计到用户表里-同时获取数据
            		createOpenLog();
            		
            		//重新设置别名
                    if (users.getJPushStatus()) {
                    	Common comm = new Common(StartActivity.this);
        				comm.setAliasJPush();
        			}
                    
                    // An existing account with no stored sex gets the same dialog a new
                    // registration gets, and that dialog's save then handles navigation.
                    if (TextUtils.isEmpty(new Users(StartActivity.this).getUserSex())) {
                        userSexAlert();
                    }
            		
            	} else {
                	//注册
					registerUser();
            	}
            	
				// Runs once, 1000 ms after onCreate, and navigates only when sex is stored and the
				// level still equals the snapshot. Example: snapshot 3 with the open-log reply
				// already saved as 4 leaves navigation to the level-up dialog. A user with no sex
				// leaves it to the sex dialog.
				new Handler().postDelayed(new Runnable() {
                    public void run() {
                    	if(!users.getUserSex().equals("") && users.getUserLevel() == intLocalLevelBeforeUpdate) {
                    		//没有更新升级弹出框
                    		AppConfig app = new AppConfig(StartActivity.this);
                			// false means recommend-follow is still due, so go there and close
                			// this screen. Otherwise goNext picks the target and finishes when its
                			// request completes.
                			if (!app.getShowRecommendFollow()) {
                				Common comm = new Common(StartActivity.this);
                				comm.goRecommendFollow();
                				finish();
                			} else {
                				goNext();
                			}
                    	}
                    }
                }, 1000);
            } else {
                finish();
                Common comm = new Common(StartActivity.this);
                comm.goMsg();
            }
        } catch (Exception e) {
            // Any exception during startup takes the same exit as having no network.
            finish();
            Common comm = new Common(StartActivity.this);
            comm.goMsg();
        }
    }
    
    private void initControls() {
    	iv_startShow = (ImageView) findViewById(R.id.iv_startShow);
    	iv_startShow.setOnClickListener(ClickGoNext());
        tvLocation = (TextView) findViewById(R.id.guangchang_tv_location);
        tvPro = (TextView) findViewById(R.id.guangchang_tv_pro);
        tvCity = (TextView) findViewById(R.id.guangchang_tv_city);
        tvDistrict = (TextView) findViewById(R.id.guangchang_tv_district);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so this screen contributes no menu entries.
        return true;
    }
    
    
    /**
     * Tap handler for the splash image. It applies the same routing rule as the delayed check, but
     * without the sex and level conditions.
     */
    private View.OnClickListener ClickGoNext() {
    	return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delayTime = System.currentTimeMillis();
				// Example: a tap 3000 ms after onCreate gives 3000, not over 5000, and is ignored;
				// a tap at 6000 ms routes.
				if (delayTime - beginTime > 5000) {//五秒后点击生效
					AppConfig app = new AppConfig(StartActivity.this);
					if (!app.getShowRecommendFollow()) {
						Common comm = new Common(StartActivity.this);
						comm.goRecommendFollow();
						finish();
					} else {
						goNext();
					}
				}
			}
		};
    }
    
    
    private void registerUser()  {
    	
    	// Creates a new account on the server. On code "0" it stores the returned id, nickname,
    	// level and sign, marks first run done, sets the JPush alias and opens the sex dialog. A
    	// non-zero code posts what=1 with the server message to baseHandler; a parse error posts
    	// what=2.
    	RequestParams params = new RequestParams();
    	params.put("method", "chuanba_reguser");
    	params.put("v", "2.0");
    	params.put("regsrc", getString(R.string.reg_src));
    	CBNet.post(params, new JsonHttpResponseHandler() {
    		
    		@Override
    		public void onSuccess(JSONObject jsonObject) {
    			try {
                    JSONObject jsonChild = jsonObject.getJSONObject("response");
                    String code = jsonChild.getString("code");
                    String strMsg = jsonChild.getString("msg");
                    if (code.equals("0")) {
                        String id = jsonChild.getString("id");
                        String nickName = jsonChild.getString("nickname");
                        // The result is discarded, but getString throws when the key is missing,
                        // so a reply without userscore ends in the catch branch.
                        jsonChild.getString("userscore");
                        String strUserLevel = jsonChild.getString("userlevel");
                        String encryptsign = jsonChild.getString("encryptsign");
                        AppConfig app = new AppConfig(StartActivity.this);
                        app.setFirstRun(false);
                        
                        Users user = new Users(StartActivity.this);
                        user.saveUserInfo(id, nickName);
                        // parseInt throws on a non-numeric level, which is caught and reported as
                        // what=2.
                        user.saveUserLevel(Integer.parseInt(strUserLevel));
                        user.saveEcryptSign(encryptsign);
                        //设置别名
                    	Common comm = new Common(mContext);
        				comm.setAliasJPush();
                    	userSexAlert();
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
    		public void onFailure(Throwable throwable, String s) {
    			// A transport failure is reported as what=1 with the registration-failed string,
    			// not as what=2.
    			Message msgMain = baseHandler.obtainMessage();
	    		msgMain.what = 1;
	    		msgMain.obj = getString(R.string.user_reg_fail);
	    		baseHandler.sendMessage(msgMain);
    		}
    	});
    }
    
    
    //注册成功选择性别
     private void userSexAlert(){
    	 // Shows the sex dialog, which outside touches cannot close. The two choices write
    	 // mSelectSex on the shared Location singleton and swap their highlighted backgrounds.
    	 // Next calls updateUserInfo only when a choice exists, otherwise it shows a toast. An
    	 // exception while building the dialog is swallowed, leaving no dialog and no navigation
    	 // from this path.
    	 try {
             final Users user = new Users(this);
             String strNickName = user.getUserNickName();
             
             final View viewAlert = LayoutInflater.from(mContext).inflate(R.layout.alert_dialog_reguser, null);
             final Dialog alert = new Dialog(mContext, R.style.alertDialog);
             alert.setContentView(viewAlert);
             alert.setCanceledOnTouchOutside(false);
             alert.show();
             Window dialogWindow = alert.getWindow();
             WindowManager.LayoutParams lp = dialogWindow.getAttributes();
             // Set after show(): the window spans the full width, fits its content in height and
             // is centred.
             lp.width = WindowManager.LayoutParams.MATCH_PARENT;
             lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
             dialogWindow.setAttributes(lp);
             dialogWindow.setGravity(Gravity.CENTER);

             TextView tv_content = (TextView) viewAlert.findViewById(R.id.tv_regOk);
             tv_content.setText("穿吧是一个真人穿衣秀社区，你已自动注册为"+strNickName+"，请确认你的性别(确认后不可修改)");
             
             final TextView tvSexMan = (TextView) viewAlert.findViewById(R.id.tv_sex_man);
             final TextView tvSexFemale = (TextView) viewAlert.findViewById(R.id.tv_sex_female);
             Button btnNext = (Button) viewAlert.findViewById(R.id.btn_next);
             
             tvSexMan.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View arg0) {
                	 tvSexMan.setBackgroundDrawable(getResources().getDrawable(R.drawable.select_sex_man));
                	 tvSexFemale.setBackgroundDrawable(null);
                	 Location.getInstance().mSelectSex = "男";
                 }
             });
             
             tvSexFemale.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View arg0) {
                	 tvSexMan.setBackgroundDrawable(null);
                	 tvSexFemale.setBackgroundDrawable(getResources().getDrawable(R.drawable.select_sex_female));
                	 Location.getInstance().mSelectSex = "女";
                 }
             });
             
             btnNext.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                	 // Reads the shared singleton, so a value already set there in the same
                	 // process also counts as a choice.
                	 String strSex = Location.getInstance().mSelectSex;
                	 if (!TextUtils.isEmpty(strSex)) {
                		 updateUserInfo();
                	 } else {
                		 Toast.makeText(StartActivity.this, "请选择性别", Toast.LENGTH_SHORT).show();
                	 }
                 }
             });
         } catch (Exception ex) {
             
         }
    	
    }
    
	/**
	 * Reports an app open for userId with a device description. On code "0" it saves the daily
	 * picture limits, saves the sign only when none is stored, and saves the new level. It shows
	 * the level-up dialog when that level exceeds the snapshot. Parse errors are ignored, and no
	 * onFailure is overridden.
	 */
	private void createOpenLog() {
        String strBrand = "BRAND：[$]，OS：[$$]，APP版本[$$$]";
        // None of the three placeholders contains another, so the order of these replacements does
        // not matter.
        strBrand = strBrand.replace("[$]", android.os.Build.BRAND);
        strBrand = strBrand.replace("[$$]", android.os.Build.MODEL + " " + android.os.Build.VERSION.RELEASE);
        strBrand = strBrand.replace("[$$$]", Location.localVersionName + " VersionCode " + Location.localVersion);
		
    	RequestParams params = new RequestParams();
    	params.put("method", "chuanba_createopenapplog");
    	params.put("v", "2.0");
    	params.put("userid", userId);
    	params.put("content", strBrand);
    	CBNet.post(params, new JsonHttpResponseHandler() {

    		@Override
    		public void onSuccess(JSONObject jsonObject) {
    			try {
    				JSONObject jsonChild = jsonObject.getJSONObject("response");
                    String code = jsonChild.getString("code");
                    jsonChild.getString("msg");
                    if (code.equals("0")) {
                    	jsonChild.getString("nickname");
                    	String strUserLevel = jsonChild.getString("userlevel");
                    	strUserLevelName = jsonChild.getString("userlevelname");
                    	String encryptsign = jsonChild.getString("encryptsign");
                    	int intSQDaPeiCount = jsonChild.getInt("dapeipicmaxnum");
                    	int intSQZiPaiCount = jsonChild.getInt("zipaipicmaxnum");
                    	int intTotalPicCount = jsonChild.getInt("totalpicmaxnum");
                    	
                    	users.saveSQDaPeiNumPerDay(intSQDaPeiCount);
                    	users.saveSQZiPaiNumPerDay(intSQZiPaiCount);
                    	users.saveTotalPicNumPerDay(intTotalPicCount);
                    	
                    	// An existing sign is kept; the server's sign is stored only when none is
                    	// stored yet.
                    	if (TextUtils.isEmpty(users.getEcryptSign())) {
                            users.saveEcryptSign(encryptsign);
                    	}
                    	
                        users.saveUserLevel(Integer.parseInt(strUserLevel));
                        // Example: snapshot 3 and server level 4 gives 4 > 3, so the dialog
                        // appears; an equal or lower level shows nothing.
                        if (users.getUserLevel() > intLocalLevelBeforeUpdate) {
                            userLevelUpdateAlert(users.getUserNickName(), String.valueOf(users.getUserLevel()), strUserLevelName);
                        }
                    }
                } catch (Exception e) {
                }
    		}
    	});
	}
	
	
	 //升级时
    private void userLevelUpdateAlert(String strNickName , String strUserLevel, String strUserLevelName){
        // Shows the level-up dialog with the nickname as title. Help dismisses it and calls
        // goMyPoint without finishing this screen. Close dismisses it and, when sex is stored,
        // applies the usual routing rule. When sex is empty it does nothing more, leaving routing
        // to the sex dialog's save.
        try {
            final View viewAlert = LayoutInflater.from(mContext).inflate(R.layout.alert_dialog_userlevel, null);
            final Dialog alert = new Dialog(mContext, R.style.alertDialog);
            alert.setContentView(viewAlert);
            alert.show();
            Window dialogWindow = alert.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialogWindow.setAttributes(lp);
            dialogWindow.setGravity(Gravity.CENTER);

            TextView tv_title = (TextView) viewAlert.findViewById(R.id.tv_title);
            tv_title.setText(strNickName);
            
            TextView tv_content = (TextView) viewAlert.findViewById(R.id.tv_content);
            tv_content.setText("恭喜！你的等级成功升至 Lv"+strUserLevel + " " +strUserLevelName);
            
            TextView tv_help = (TextView) viewAlert.findViewById(R.id.tv_help);
            
            tv_help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                    Common comm = new Common(mContext);
                    comm.goMyPoint();
                }
            });
            
            Button btn_cancel = (Button) viewAlert.findViewById(R.id.alert_btn_cancel);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    alert.dismiss();
                    
                    if(!users.getUserSex().equals("")) {
                		//性别没弹出框
                		AppConfig app = new AppConfig(StartActivity.this);
            			if (!app.getShowRecommendFollow()) {
            				Common comm = new Common(StartActivity.this);
            				comm.goRecommendFollow();
            				finish();
            			} else {
            				goNext();
            			}
                	}
                }
            });
        } catch (Exception ex) {
            
        }
    }
    
    
    //修改用户信息
    private void updateUserInfo() {
    	// Saves the chosen sex on the server, resending the stored height, weight, signature and
    	// sign with it. On code "0" it stores the sex locally and routes. Otherwise it posts
    	// what=1 with the server message; parse errors and transport failures post what=2.
    	final String strSex = Location.getInstance().mSelectSex;
    	
    	RequestParams params = new RequestParams();
    	params.put("method", "chuanba_saveuserinfo");
    	params.put("v", "2.0");
    	params.put("userid", users.getUserId());
    	params.put("sex", strSex);
    	params.put("height", users.getUserHeight());
    	params.put("weight", users.getUserWeight());
    	params.put("signature", users.getUserSignature());
    	params.put("sign", users.getEcryptSign());
		CBNet.post(params, new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(JSONObject jsonObject) {
				try {
                    JSONObject jsonChild = jsonObject.getJSONObject("response");
                    String strCode = jsonChild.getString("code");
                    String strMsg = jsonChild.getString("msg");
                    if (strCode.equals("0")) {
                        //再次保存
                        users.saveUserSex(Location.getInstance().mSelectSex);
                        //下一步
                        AppConfig app = new AppConfig(StartActivity.this);
            			if (!app.getShowRecommendFollow()) {
            				Common comm = new Common(StartActivity.this);
            				comm.goRecommendFollow();
            				finish();
            			} else {
            				goNext();
            			}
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
			public void onFailure(Throwable throwable, String s) {
				Message msgMain = baseHandler.obtainMessage();
    		    msgMain.what = 2;
    		    baseHandler.sendMessage(msgMain);
			}
		});
    }
    
    
    private void goNext() {
    	// Asks for the user's notification total and unviewed picture count, then picks one
    	// screen. It calls goMsg when totalcount > 0, else goPicIndex when noviewpicnum > 0, else
    	// goZuiXin. A non-zero code, a parse error or a transport failure all fall back to
    	// goZuiXin.
    	RequestParams params = new RequestParams();
    	params.put("method", "chuanba_getnewestnotificationtotalcount");
    	params.put("v", "2.0");
    	params.put("userid", userId);
    	CBNet.post(params, new JsonHttpResponseHandler() {
    		
    		@Override
    		public void onSuccess(JSONObject jsonObject) {
    			try {
    				JSONObject jsonChild = jsonObject.getJSONObject("response");
                    String code = jsonChild.getString("code");
                    jsonChild.getString("msg");
                    // 0:查询成功
                    if (code.equals("0")) {
                    	int msgTotCount = Integer.parseInt(jsonChild.getString("totalcount"));
                    	int picTotCount = Integer.parseInt(jsonChild.getString("noviewpicnum"));
                    	// Example: totalcount "0" and noviewpicnum "2" skip the first branch and
                    	// reach goPicIndex; both "0" reach goZuiXin.
                    	if(msgTotCount > 0){
                    		//有消息
                    		Common comm = new Common(StartActivity.this);
            	            comm.goMsg();
                    	} else {
                    		if(picTotCount > 0){
                    			//有新照片
                    			Common comm = new Common(StartActivity.this);
                                comm.goPicIndex();
                    		} else {
                    			//最新
                    			Common comm = new Common(StartActivity.this);
                    	        comm.goZuiXin();
                    		}
                    	}
                    	
                    } else {
                    	//最新
            			Common comm = new Common(StartActivity.this);
            	        comm.goZuiXin();
                    }
                } catch (Exception e) {
                	//最新
        			Common comm = new Common(StartActivity.this);
        	        comm.goZuiXin();
                }
    		}

    		@Override
      		public void onFailure(Throwable throwable, String s) {
    			Common comm = new Common(StartActivity.this);
    	        comm.goZuiXin();
      		}

			@Override
			public void onFinish() {
				finish();
			}
    	});
    	
    }


    // 初始化坐标
    private void initLocation() {
        // The Application object is cast to Location. It is given the text views so its location
        // callback can fill them; onDestroy takes them back.
        mLocClient = ((Location) getApplication()).mLocationClient;
        ((Location) getApplication()).mTv = tvLocation;
        ((Location) getApplication()).proTv = tvPro;
        ((Location) getApplication()).cityTv = tvCity;
        ((Location) getApplication()).districtTv = tvDistrict;
        ((Location) getApplication()).locationShow = tvLocation;
        // Options are applied before showLocation starts the client.
        setLocationOption();
        showLocation();
    }

    @Override
    protected void onDestroy() {
        ((Location) getApplication()).releaseLocationViews();
        super.onDestroy();
    }

    // 设置定位参数
    private void setLocationOption() {
        // GPS on, Baidu bd09ll latitude/longitude, full address data, and a scan span of 10000 ms,
        // so the client keeps reporting about every ten seconds while started.
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setAddrType("all");
        option.setScanSpan(10000);
        mLocClient.setLocOption(option);
    }

    // 开始定位
    private void showLocation() {
        // mIsStart limits start() to one call per activity instance. Once the client reports
        // started, requestLocation asks for a fix straight away.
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
}
