/*
 * Persists the signed-in user's profile, app settings, daily publishing quotas and per-user sync
 * positions in the private SharedPreferences file "users". It also keeps the user's avatar bitmap
 * as a JPEG file through SDFileUtil. Every save method puts one or two values through the single
 * shared editor and commits at once. Every get method reads the same key with a fixed default, so
 * an absent string key never yields null. Several keys append a user id or category to a fixed
 * prefix, giving each its own entry, and the avatar file name is built from the stored id, so the
 * id has to be saved before the avatar is written or read.
 */
package com.tallanex.chuanba.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.tallanex.chuanba.location.Location;

import java.lang.ref.WeakReference;

public class Users {

	/**
	 * Held weakly but read only inside the Context constructor, right after it is set, so the
	 * referent is still reachable at that point.
	 */
	protected WeakReference<Context> mContext;

	private SharedPreferences sharedPreferences;
	/**
	 * One editor is reused by every save method; since each save commits straight away, no edit is
	 * left pending between calls.
	 */
	private SharedPreferences.Editor editor;

	/**
	 * Relative directory handed to SDFileUtil for the avatar file; getUserIconUrlLocal repeats the
	 * same text literally, so the two must be kept alike.
	 */
	private final String ICON_PATH = "/chuanba/icon/"; // 存放本地保存的头像的固定路径

	/**
	 * Leaves sharedPreferences and editor null, so any get or save method called on such an
	 * instance throws NullPointerException; only the Context constructor makes them usable.
	 */
	public Users() {

	}

	public Users(Context context) {
		mContext = new WeakReference<Context>(context);
		// Every instance opens the same named file, so a value saved through one instance is read
		// back by another.
		sharedPreferences = mContext.get().getSharedPreferences("users",
				Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
	}

	/**
	 * Gives direct access for keys that have no typed accessor here; writes made through it do not
	 * go through the shared editor.
	 */
	public SharedPreferences getSharedPreferences() {
		return sharedPreferences;
	}

	/**
	 * 保存用户id和昵称
	 * 
	 * @param Id
	 * @param nickName
	 */
	public void saveUserInfo(String Id, String nickName) {
		// Both keys are put before a single commit, so the id and nickname are written together.
		editor.putString("id", Id);
		editor.putString("username", nickName);
		// commit writes synchronously and returns a success flag, which every save method in this
		// class ignores.
		editor.commit();
	}

	/**
	 * 保存用户id
	 * 
	 * @param userId
	 */
	public void saveUserId(String userId) {
		editor.putString("id", userId);
		editor.commit();
	}

	/**
	 * 获取用户id
	 * 
	 * @return
	 */
	public String getUserId() {
		// Empty string when no id was saved; the avatar file name then becomes just ".jpg".
		return sharedPreferences.getString("id", "");
	}

	/**
	 * 保存用户头像
	 * 
	 * @param iconPath
	 */
	public void saveUserIcon(String iconPath) {
		// Stores a path or URL string under "icon"; this is separate from the bitmap file written
		// by the Bitmap overload.
		editor.putString("icon", iconPath);
		editor.commit();
	}

	/**
	 * 获取用户头像
	 * 
	 * @return
	 */
	public String getUserIconUrl() {
		return sharedPreferences.getString("icon", "");
	}
	
	public void saveUserIcon(Bitmap iconBitmap) {
		// The file name comes from the stored id, e.g. id "1024" gives "1024.jpg" under ICON_PATH,
		// so changing the id later makes getUserIcon look for a different file.
		new SDFileUtil().writeFile(ICON_PATH, this.getUserId()+".jpg", iconBitmap, 100);
	}
	
	public Bitmap getUserIcon() {
		// Builds the same relative path the Bitmap save writes, so it reads the file saved for the
		// currently stored id.
		String iconFilePath = ICON_PATH+this.getUserId()+".jpg";
		return new SDFileUtil().readFileToBitmap(iconFilePath);
	}
	
	public String getUserIconUrlLocal() {
		String strReturn = "";
		// Unlike getUserIcon this yields an absolute path; TextUtils.isEmpty also catches null, so
		// an empty or null SD directory returns the empty string.
		String strSdCareDirectory = new SDFileUtil().getSdCardDirectory();
		if (!TextUtils.isEmpty(strSdCareDirectory)) {
			// With directory "/sdcard" and id "1024" this gives "/sdcard/chuanba/icon/1024.jpg".
			strReturn = strSdCareDirectory + "/chuanba/icon/"+this.getUserId()+".jpg";
		}
		return strReturn;
	}

	/** 保存用户昵称 */
	public void saveUserNickName(String nickName) {
		editor.putString("username", nickName);
		editor.commit();
	}

	/** 获取用户昵称 */
	public String getUserNickName() {
		return sharedPreferences.getString("username", "");
	}

	/**
	 * 保存用户性别
	 * 
	 * @param sex
	 */
	public void saveUserSex(String sex) {
		editor.putString("sex", sex);
		editor.commit();
	}

	/**
	 * 获取用户性别
	 * 
	 * @return
	 */
	public String getUserSex() {
		return sharedPreferences.getString("sex", "");
	}

	/**
	 * 保存用户签名
	 * 
	 * @param signature
	 */
	public void saveUserSignature(String signature) {
		editor.putString("signature", signature);
		editor.commit();
	}

	/**
	 * 获取用户签名
	 * 
	 * @return
	 */
	public String getUserSignature() {
		return sharedPreferences.getString("signature", "");
	}

	/**
	 * 保存用户身高
	 * 
	 * @param height
	 */
	public void saveUserHeight(String height) {
		editor.putString("height", height);
		editor.commit();
	}

	/**
	 * 获取用户身高
	 * 
	 * @return
	 */
	public String getUserHeight() {
		// Height and weight default to "0" rather than the empty string used by the other text
		// getters.
		return sharedPreferences.getString("height", "0");
	}

	/**
	 * 保存用户体重
	 * 
	 * @param weight
	 */
	public void saveUserWeight(String weight) {
		editor.putString("weight", weight);
		editor.commit();
	}

	/**
	 * 获取用户体重
	 * 
	 * @return
	 */
	public String getUserWeight() {
		return sharedPreferences.getString("weight", "0");
	}

	/**
	 * 保存用户等级
	 * 
	 * @param intLevel
	 */
	public void saveUserLevel(int intLevel) {
		// Saved with putInt, so the key must be read with getInt; reading it as another type
		// throws ClassCastException.
		editor.putInt("userlevel", intLevel);
		editor.commit();
	}

	/**
	 * 获取用户等级
	 * 
	 * @return
	 */
	public int getUserLevel() {
		return sharedPreferences.getInt("userlevel", 0);
	}

	/**
	 * 保存用户是否设置密码
	 * 
	 * @param hasPswd
	 */
	public void saveUserHasPswd(boolean hasPswd) {
		editor.putBoolean("hassetpwsd", hasPswd);
		editor.commit();
	}

	/**
	 * 获取用户是否设置密码
	 * 
	 * @return
	 */
	public boolean getUserHasPswd() {
		return sharedPreferences.getBoolean("hassetpwsd", false);
	}

	/**
	 * 保存用户意见
	 * 
	 * @param suggestion
	 */
	public void saveUserSuggestion(String suggestion) {
		editor.putString("suggestion", suggestion);
		editor.commit();
	}

	/**
	 * 获取用户意见
	 */
	public String getUserSuggestion() {
		return sharedPreferences.getString("suggestion", "");
	}

	/** 保存极光推送状态 */
	public void saveJPushStatus(boolean jpushStatus) {
		editor.putBoolean("jpushstatus", jpushStatus);
		editor.commit();
	}

	/** 获取极光推送状态 */
	public boolean getJPushStatus() {
		// Defaults to true, so push counts as on until false is saved.
		return sharedPreferences.getBoolean("jpushstatus", true);
	}

	/** 保存图片标签当前版本号 */
	public void savePicTagVersion(String strVcode) {
		editor.putString("pictag", strVcode);
		editor.commit();
	}

	/** 获取图片标签当前版本号 */
	public String getPicTagVersion() {
		// The version defaults to "0" when none has been saved, while the tag text itself defaults
		// to empty.
		return sharedPreferences.getString("pictag", "0");
	}

	/** 保存图片标签 */
	public void savePicTagInfo(String strTagInfo) {
		editor.putString("pictaginfo", strTagInfo);
		editor.commit();
	}

	/** 获取图片标签 */
	public String getPicTagInfo() {
		return sharedPreferences.getString("pictaginfo", "");
	}
	
	/** 保存穿吧CMS系统管理员userid */
	public void saveCmsAdminUserId(String strCmsAdminUserId) {
		editor.putString("cmsadminuserid", strCmsAdminUserId);
		editor.commit();
	}
	
	/** 获取穿吧CMS系统管理员userid */
	public String getCmsAdminUserId() {
		return sharedPreferences.getString("cmsadminuserid", "");
	}
	
	/** 保存登录用户关注的达人，的最后一张宝贝的picid */
	public void saveGuanZhuUserLastPicId(int intPicId) {
		editor.putInt("guanzhuuserlastpicid", intPicId);
		editor.commit();
	}
	
	/** 获取登录用户关注的达人，的最后一张宝贝的picid */
	public int getGuanZhuUserLastPicId() {
		return sharedPreferences.getInt("guanzhuuserlastpicid", 0);
	}
	
	/** 保存宝贝图片域名 */
	public void saveImgDomain(String strImgDomain) {
		editor.putString("appimgdomain", strImgDomain);
		editor.commit();
		// Also updates the static Location.mImgServerUrl so in-memory readers see the new domain
		// at once; getImgDomain reads only the stored value.
		Location.mImgServerUrl = strImgDomain;
	}
	
	/** 获取宝贝图片域名 */
	public String getImgDomain() {
		return sharedPreferences.getString("appimgdomain", "");
	}
	
	/** 保存移动设备尺寸类型 */
	public void saveMobileTypeImageViewModel(String strMobileTypeImageViewModel) {
		editor.putString("mobiletypeimageviewmodel", strMobileTypeImageViewModel);
		editor.commit();
	}
	
	/** 获取移动设备尺寸类型 */
	public String getMobileTypeImageViewModel() {
		return sharedPreferences.getString("mobiletypeimageviewmodel", "");
	}
	
	/** 保存加密签名 */
	public void saveEcryptSign(String strEcryptSign) {
		editor.putString("ecryptsign", strEcryptSign);
		editor.commit();
	}
	
	/** 获取加密签名 */
	public String getEcryptSign() {
		return sharedPreferences.getString("ecryptsign", "");
	}
	
	/** 保存登录用户首次初始化章我同步监测的followlastid */
	public void saveLastSyncFollowLastId_Inite(final String strUserId, int intLastId) {
		// The user id is appended to the key, e.g. user "42" uses "followlastid_inite42", so each
		// account keeps its own position; a null id gives the suffix "null".
		editor.putInt("followlastid_inite"+strUserId, intLastId);
		editor.commit();
	}
	
	/** 获取登录用户首次初始化章我同步监测的followlastid */
	public int getLastSyncFollowLastId_Inite(final String strUserId) {
		return sharedPreferences.getInt("followlastid_inite"+strUserId, 0);
	}
	
	/** 保存登录用户每次同步章我同步监测的followlastid */
	public void saveLastSyncFollowLastId_Update(final String strUserId, int intLastId) {
		// Kept under a different prefix from the _inite key, so a user's initial and ongoing sync
		// positions never overwrite each other.
		editor.putInt("followlastid_update"+strUserId, intLastId);
		editor.commit();
	}
	
	/** 获取登录用户每次同步章我同步监测的followlastid */
	public int getLastSyncFollowLastId_Update(final String strUserId) {
		return sharedPreferences.getInt("followlastid_update"+strUserId, 0);
	}
	
	/**标记首次更新通讯录是否完成*/
	public void setIniteFollowComplete(final String strUserId, Boolean isComplete) {
		// A null Boolean throws NullPointerException when it is unboxed for putBoolean.
		editor.putBoolean("initefollow"+strUserId, isComplete);
		editor.commit();
	}
	
	/**获取首次更新通讯录是否完成*/
	public boolean getIniteFollowComplete(final String strUserId) {
		// Defaults to false, so a user with no stored flag counts as not yet complete.
		return sharedPreferences.getBoolean("initefollow"+strUserId, false);
	}
	
	/**保存初始化同步省市门户网站及其秀达人联系人的状态位,断点继传时,使用到*/
	public void saveSyncContactLastId(String strUserId, int intLastId) {
		// Per-user position, 0 when absent, built by appending the id straight after the prefix
		// like the follow keys.
		editor.putInt("contactlastid"+strUserId, intLastId);
		editor.commit();
	}
	
	/**获取初始化同步省市门户网站及其秀达人联系人的状态位,断点继传时,使用到*/
	public int getSyncContactLastId(String strUserId) {
		return sharedPreferences.getInt("contactlastid"+strUserId, 0);
	}
	
	/**保存初始化同步省市门户联系人seaquence的最小值*/
	public void saveSyncContactMinId(String strUserId, int minid) {
		// Stored separately from contactlastid, so the minimum and the resume position for one
		// user are independent values.
		editor.putInt("contact_minid"+strUserId, minid);
		editor.commit();
	}
	
	/**获取初始化同步省市门户联系人seaquence的最小值*/
	public int getSyncContactMinId(String strUserId) {
		return sharedPreferences.getInt("contact_minid"+strUserId, 0);
	}
	
	/**保存登录用户同步的SixinDetail的状态位*/
	public void saveSynSixinDetailLastId(String strUserId, int intLastId) {
		// SixinDetail and XiaoxiDetail positions use separate per-user keys, so each resumes on
		// its own and starts at 0 when absent.
		editor.putInt("synsixindetaillastid"+strUserId, intLastId);
		editor.commit();
	}
	
	/**获取登录用户同步的SixinDetail的状态位*/
	public int getSynSixinDetailLastId(String strUserId) {
		return sharedPreferences.getInt("synsixindetaillastid"+strUserId, 0);
	}
	
	/**保存登录用户同步的XiaoxiDetail的状态位*/
	public void saveSynXiaoxiDetailLastId(String strUserId, int intLastId) {
		editor.putInt("synxiaoxidetaillastid"+strUserId, intLastId);
		editor.commit();
	}
	
	/**获取登录用户同步的XiaoxiDetail的状态位*/
	public int getSynXiaoxiDetailLastId(String strUserId) {
		return sharedPreferences.getInt("synxiaoxidetaillastid"+strUserId, 0);
	}
	
	/**保存是否第一次发布宝贝*/
	public void saveFirstPublishPic(Boolean isFirst) {
		// As with setIniteFollowComplete, a null Boolean fails on unboxing here.
		editor.putBoolean("isfirstpublishpic", isFirst);
		editor.commit();
	}
	
	/**获取是否第一次发布宝贝*/
	public Boolean getFirstPublishPic() {
		// getBoolean returns a primitive that is boxed on return, so this never returns null; the
		// default is true.
		return sharedPreferences.getBoolean("isfirstpublishpic", true);
	}
	
	/**保存发布宝贝的日期*/
	public void saveRecordDate(String strDate) {
		editor.putString("recorddate", strDate);
		editor.commit();
	}
	
	/**获取发布宝贝的日期*/
	public String getRecordDate() {
		return sharedPreferences.getString("recorddate", "");
	}
	
	/**保存发布搭配宝贝的日期*/
	public void saveDaPeiRecordDate(String strDate) {
		editor.putString("dapei_recorddate", strDate);
		editor.commit();
	}
	
	/**获取发布搭配宝贝的日期*/
	public String getDaPeiRecordDate() {
		return sharedPreferences.getString("dapei_recorddate", "");
	}
	
	/**保存发布自拍宝贝的日期*/
	public void saveZiPaiRecordDate(String strDate) {
		editor.putString("zipai_recorddate", strDate);
		editor.commit();
	}
	
	/**获取发布自拍宝贝的日期*/
	public String getZiPaiRecordDate() {
		return sharedPreferences.getString("zipai_recorddate", "");
	}
	
	/**保存每天每人还可以发布宝贝数量*/
	public void saveTotalPicNumPerDay(int num) {
		editor.putInt("totalpicnumperday", num);
		editor.commit();
	}
	
	/**获取每天每人还可以发布宝贝数量*/
	public int getTotalPicNumPerDay() {
		// Defaults to 20 until a limit is saved, whereas the remaining count under publishpiccount
		// defaults to 0.
		return sharedPreferences.getInt("totalpicnumperday", 20);
	}
	
	/**保存每天还可以发布宝贝数量*/
	public void savePublishPicCount(int num) {
		editor.putInt("publishpiccount", num);
		editor.commit();
	}
	
	/**获取每天还可以发布宝贝数量*/
	public int getPublishPicCount() {
		return sharedPreferences.getInt("publishpiccount", 0);
	}
	
	/**保存申请发布搭配宝贝次数限制*/
	public void saveSQDaPeiNumPerDay(int num) {
		editor.putInt("sqdapeinumperday", num);
		editor.commit();
	}
	
	/**获取申请发布搭配宝贝次数限制*/
	public int getSQDaPeiNumPerDay() {
		// Both application limits default to 3, while the matching remaining counts default to 0.
		return sharedPreferences.getInt("sqdapeinumperday", 3);
	}
	
	/**保存每天还可以申请搭配宝贝数量*/
	public void saveSQDaPeiNum(int num) {
		editor.putInt("sqdapeinum", num);
		editor.commit();
	}
	
	/**获取每天还可以申请搭配宝贝数量*/
	public int getSQDaPeiNum() {
		return sharedPreferences.getInt("sqdapeinum", 0);
	}
	
	/**保存申请发布自拍宝贝次数限制*/
	public void saveSQZiPaiNumPerDay(int num) {
		editor.putInt("sqzipainumperday", num);
		editor.commit();
	}
	
	/**获取申请发布自拍宝贝次数限制*/
	public int getSQZiPaiNumPerDay() {
		return sharedPreferences.getInt("sqzipainumperday", 3);
	}
	
	/**保存每天还可以申请自拍宝贝数量*/
	public void saveSQZiPaiNum(int num) {
		editor.putInt("sqzipainum", num);
		editor.commit();
	}
	
	/**获取每天还可以申请自拍宝贝数量*/
	public int getSQZiPaiNum() {
		return sharedPreferences.getInt("sqzipainum", 0);
	}
	
	/**保存上次发布宝贝申请的类型*/
	public void saveLastPublishPicApplyType(String strType) {
		editor.putString("publishpicapplytype", strType);
		editor.commit();
	}
	
	/**获取上次发布宝贝申请的类型*/
	public String getLastPublishPicApplyType() {
		return sharedPreferences.getString("publishpicapplytype", "");
	}
	
	/**保存记录点击搭配宝贝申请状态*/
	public void saveClickSQDaPei(Boolean isClick) {
		editor.putBoolean("sqclickdapei", isClick);
		editor.commit();
	}
	
	/**获取记录点击搭配宝贝申请状态*/
	public Boolean getClickSQDaPei() {
		// Defaults to false, like the matching ZiPai flag below.
		return sharedPreferences.getBoolean("sqclickdapei", false);
	}
	
	/**保存记录点击自拍宝贝申请状态*/
	public void saveClickSQZiPai(Boolean isClick) {
		editor.putBoolean("sqclickzipai", isClick);
		editor.commit();
	}
	
	/**获取记录点击自拍宝贝申请状态*/
	public Boolean getClickSQZiPai() {
		return sharedPreferences.getBoolean("sqclickzipai", false);
	}
	
	/**保存发布宝贝是否显示地址*/
	public void saveIsShowAddress(Boolean isShow) {
		editor.putBoolean("publish_is_show_address", isShow);
		editor.commit();
	}
	
	/**获取发布宝贝是否显示地址*/
	public Boolean getIsShowAddress() {
		// Defaults to true, so showing the address counts as on until false is saved.
		return sharedPreferences.getBoolean("publish_is_show_address", true);
	}
	
	/**记录用户是否已经看过温馨用语提示界面*/
	public void saveKnowWenMingYongYu(final String strUserId, Boolean blnKnow) {
		// Here the prefix ends with an underscore, e.g. user "42" gives "knowwenmingyongyu_42",
		// unlike the follow and contact keys that append the id directly.
		editor.putBoolean("knowwenmingyongyu_"+strUserId, blnKnow);
		editor.commit();
	}
	
	/**获取用户是否已经看过温馨用语提示界面*/
	public Boolean getKnowWenMingYongYu(final String strUserId) {
		return sharedPreferences.getBoolean("knowwenmingyongyu_"+strUserId, false);
	}
	
	/**记录用户是否已经看过屏蔽功能提示界面*/
	public void saveKnowPingbiFun(final String strUserId, Boolean blnKnow) {
		editor.putBoolean("knowpingbifun_"+strUserId, blnKnow);
		editor.commit();
	}
	
	/**获取用户是否已经看过屏蔽功能提示界面*/
	public Boolean getKnowPingbiFun(final String strUserId) {
		return sharedPreferences.getBoolean("knowpingbifun_"+strUserId, false);
	}
	
	/**保存每个分类瀑布流中所获取的宝贝ids*/
	public void saveWaterfallPicId(final String  strCategory, String strPicIds) {
		// One entry per category, e.g. category "hot" uses "waterfallpicid_hot"; the ids are kept
		// as the single string given.
		editor.putString("waterfallpicid_"+strCategory, strPicIds);
		editor.commit();
	}
	
	/**获取每个分类瀑布流中所获取的宝贝ids*/
	public String getWaterfallPicId(final String  strCategory) {
		return sharedPreferences.getString("waterfallpicid_"+strCategory, "");
	}
	
	
	
}
