/*
 * Collects app-wide helpers around one Context and one shared Calendar: push-service switching,
 * date shifting, bitmap scaling, compression and rotation, explicit-intent navigation to the app's
 * screens, the photo-publish dialog with a daily quota, emoticon and tag image spans, social-login
 * expiry checks, cache size and cleanup, and level-badge lookup. Navigation, dialog, toast, push
 * and span methods all go through mContext, so they only work on an instance built with the
 * Context constructor. The date helpers and the expiry helpers share the mutable now Calendar, so
 * a shift made by one is seen by the next. Static members such as rotation, EXIF reading, file
 * sizing and API-level checks need no instance state.
 */
package com.tallanex.chuanba.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.tallanex.chuanba.AboutActivity;
import com.tallanex.chuanba.CheckPicActivity;
import com.tallanex.chuanba.FaXianActivity;
import com.tallanex.chuanba.FensiHotActivity;
import com.tallanex.chuanba.FensiQuanActivity;
import com.tallanex.chuanba.FensiQuanPicActivity;
import com.tallanex.chuanba.GuangChangActivity;
import com.tallanex.chuanba.HelpActivity;
import com.tallanex.chuanba.MsgActivity;
import com.tallanex.chuanba.MyActivity;
import com.tallanex.chuanba.MyFensiActivity;
import com.tallanex.chuanba.MyGuanZhuActivity;
import com.tallanex.chuanba.MyScoreInfoActivity;
import com.tallanex.chuanba.MyShouCangPicActivity;
import com.tallanex.chuanba.OtherAccountActivity;
import com.tallanex.chuanba.PaiHangActivity;
import com.tallanex.chuanba.PaiHangSingleList;
import com.tallanex.chuanba.PicDetailActivity;
import com.tallanex.chuanba.PicIndexActivity;
import com.tallanex.chuanba.PicListFlipActivity;
import com.tallanex.chuanba.PicShareActivity;
import com.tallanex.chuanba.PublishActivity;
import com.tallanex.chuanba.R;
import com.tallanex.chuanba.RecommendFollowActivity;
import com.tallanex.chuanba.RuleActivity;
import com.tallanex.chuanba.SettingActivity;
import com.tallanex.chuanba.SixinActivity;
import com.tallanex.chuanba.SuggestionActivity;
import com.tallanex.chuanba.TagPicActivity;
import com.tallanex.chuanba.UserInfoActivity;
import com.tallanex.chuanba.UserPicActivity;
import com.tallanex.chuanba.XiaoxiActivity;
import com.tallanex.chuanba.ZanlistPicActivity;
import com.tallanex.chuanba.ZanlistUserActivity;
import com.tallanex.chuanba.model.GridViewFaceAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class Common {
	/**
	 * Item order matters: the dialog's click index 0 maps to TAKE_PHOTO and index 1 to
	 * SELECT_PHOTO, so reordering these labels swaps the publish mode.
	 */
	private String[] publishPhotoDialogSelectItems = { "用手机实拍", "从相册选择" };
	/**
	 * Passed as the "publishtype" extra to PublishActivity; the receiving screen compares against
	 * these string values, not ints.
	 */
	public final static String TAKE_PHOTO = "0";
	public final static String SELECT_PHOTO = "1";

	// 当前时间数据对象
	private Calendar now = Calendar.getInstance();
	/**
	 * Stays null when the no-arg constructor is used. Intents are started without a new-task flag,
	 * so this is expected to be an Activity context.
	 */
	private Context mContext;

	// 用户等级徽章资源数组
	private static int[] mLevelIconIds = { R.drawable.lv_0, R.drawable.lv_1,
			R.drawable.lv_2, R.drawable.lv_3, R.drawable.lv_4, R.drawable.lv_5,
			R.drawable.lv_6, R.drawable.lv_7, R.drawable.lv_8, R.drawable.lv_9,

			R.drawable.lv_10, R.drawable.lv_11, R.drawable.lv_12,
			R.drawable.lv_13, R.drawable.lv_14, R.drawable.lv_15,
			R.drawable.lv_16, R.drawable.lv_17, R.drawable.lv_18,
			R.drawable.lv_19, R.drawable.lv_20, R.drawable.lv_21,
			R.drawable.lv_22, R.drawable.lv_23, R.drawable.lv_24,
			R.drawable.lv_25, R.drawable.lv_26, R.drawable.lv_27,
			R.drawable.lv_28, R.drawable.lv_29,

			R.drawable.lv_30, R.drawable.lv_31, R.drawable.lv_32,
			R.drawable.lv_33, R.drawable.lv_34, R.drawable.lv_35,
			R.drawable.lv_36, R.drawable.lv_37, R.drawable.lv_38,
			R.drawable.lv_39, R.drawable.lv_40, R.drawable.lv_41,
			R.drawable.lv_42, R.drawable.lv_43, R.drawable.lv_44,
			R.drawable.lv_45, R.drawable.lv_46, R.drawable.lv_47,
			R.drawable.lv_48, R.drawable.lv_49,

			R.drawable.lv_50, R.drawable.lv_51, R.drawable.lv_52,
			R.drawable.lv_53, R.drawable.lv_54, R.drawable.lv_55,
			R.drawable.lv_56, R.drawable.lv_57, R.drawable.lv_58,
			R.drawable.lv_59, R.drawable.lv_60, R.drawable.lv_61,
			R.drawable.lv_62, R.drawable.lv_63, R.drawable.lv_64,
			R.drawable.lv_65, R.drawable.lv_66, R.drawable.lv_67,
			R.drawable.lv_68, R.drawable.lv_69,

			R.drawable.lv_70, R.drawable.lv_71, R.drawable.lv_72,
			R.drawable.lv_73, R.drawable.lv_74, R.drawable.lv_75,
			R.drawable.lv_76, R.drawable.lv_77, R.drawable.lv_78,
			R.drawable.lv_79, R.drawable.lv_80, R.drawable.lv_81,
			R.drawable.lv_82, R.drawable.lv_83, R.drawable.lv_84,
			R.drawable.lv_85, R.drawable.lv_86, R.drawable.lv_87,
			R.drawable.lv_88, R.drawable.lv_89,

			R.drawable.lv_90, R.drawable.lv_91, R.drawable.lv_92,
			R.drawable.lv_93, R.drawable.lv_94, R.drawable.lv_95,
			R.drawable.lv_96, R.drawable.lv_97, R.drawable.lv_98,
			R.drawable.lv_99 };

	/**
	 * Only usable for methods that never touch mContext, such as the date, bitmap, static and
	 * level-lookup helpers.
	 */
	public Common() {

	}

	public Common(Context context) {
		this.mContext = context;
	}

	// 设置极光推送别名
	public void setAliasJPush() {
		// The alias is the locally stored user id, so this should run after login has saved it;
		// passing null tags leaves tags unset in this call.
		String strUserId = (new Users(mContext)).getUserId();
		// The application context is handed to the push SDK so it does not keep the caller's
		// Activity alive.
		JPushInterface.setAliasAndTags(mContext.getApplicationContext(), strUserId, null);
	}

	// 极光推送--停止推送
	public void stopJPush() {
		// The on/off choice is also saved through Users so the push setting can be restored later;
		// stopJPush and resumeJPush mirror each other.
		JPushInterface.stopPush(mContext.getApplicationContext());
		(new Users(mContext)).saveJPushStatus(false);
	}

	// 极光推送--恢复推送
	public void resumeJPush() {
		JPushInterface.resumePush(mContext.getApplicationContext());
		(new Users(mContext)).saveJPushStatus(true);
	}

	// 得到指定日期之前第几天的时间
	public Date getDateBefore(Date d, int intDay) {
		// This overwrites the shared now Calendar, so later calls that read now.getTime() see this
		// date instead of the construction time.
		now.setTime(d);
		// Calendar normalises an out-of-range day, so 3 January minus 5 days rolls back to 29
		// December of the previous year.
		now.set(Calendar.DATE, now.get(Calendar.DATE) - intDay);
		return now.getTime();
	}

	// 得到指定日期之后第几天的时间
	public Date getDateAfter(Date d, int intDay) {
		// Also moves the shared now Calendar to the result; getExpiresInDate relies on this method
		// and leaves now shifted.
		now.setTime(d);
		now.set(Calendar.DATE, now.get(Calendar.DATE) + intDay);
		return now.getTime();
	}

	public byte[] bitmapToBytes(Bitmap bm, int intQuality) {
		// A null bitmap yields a null array rather than an empty one; quality is the JPEG quality
		// passed to Bitmap.compress (0 to 100).
		byte[] bs = null;
		if (bm != null) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, intQuality, os);
			bs = os.toByteArray();
		}
		return bs;
	}

	/**
	 * 缩放图片
	 * 
	 * @param bgimage
	 *            原始图片的位图
	 * @param newWidth
	 *            图片缩放后的宽度
	 * @param newHeight
	 *            图片缩放后的高度
	 * @return 缩放后的图片，失败时返回原图
	 */
	public Bitmap zoomImage(Bitmap bgimage, double newWidth, double newHeight) {
		Bitmap bitmap;
		// Width and height scale independently, so the aspect ratio is kept only if the caller
		// passes matching proportions; for example 1000×800 to 500×400 gives 0.5 on both axes.
		try {
			// 获取这个图片的宽和高
			float width = bgimage.getWidth();
			float height = bgimage.getHeight();
			// 创建操作图片用的matrix对象
			Matrix matrix = new Matrix();
			// 计算缩放比例
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;
			// 设置缩放比例
			matrix.postScale(scaleWidth, scaleHeight);
			// 建立新的bitmap，其内容是对原bitmap的缩放后的图
			bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width,
					(int) height, matrix, true);
		} catch (Exception e) {
			// Any failure, such as a null bitmap or a zero target size rejected by createBitmap,
			// falls back to returning the input unchanged.
			bitmap = bgimage;
		}

		return bitmap;
	}

	/*
	 * 图片等比例压缩
	 */
	public Bitmap imageZoom(Bitmap bitMap) {
		// Two passes: first a fixed cap of 500 px width, then a further shrink if the 70-quality
		// JPEG is still over 300 KB. Errors are swallowed and the bitmap as reached so far is
		// returned.
		try {
			// 如果图片宽度大于500，则直接缩小到500宽度，避免等比例吃太多内存
			if (bitMap.getWidth() > 500) {
				double toWidth = 500;
				// Height follows the same ratio as width: a 4000×3000 image gives 3000 / (4000 /
				// 500) = 375, so the result is 500×375.
				double toHeight = (bitMap.getHeight()) / (bitMap.getWidth() / toWidth);
				bitMap = zoomImage(bitMap, toWidth, toHeight);
			}

			// 图片允许最大空间 单位：KB
			double maxSize = 300.00;
			// 将bitmap放至数组中，意在获得bitmap的大小（与实际读取的原文件要大）
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The compressed byte count is only used to measure size; the bytes themselves are
			// discarded.
			bitMap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
			byte[] b = baos.toByteArray();
			// 将字节换成KB
			double mid = b.length / 1024;
			// 判断bitmap占用空间是否大于允许最大空间 如果大于则压缩 小于则不压缩
			if (mid > maxSize) {
				// 获取bitmap大小 是允许最大大小的多少倍
				double i = mid / maxSize;
				// 开始压缩 此处用到平方根 将宽带和高度压缩掉对应的平方根倍
				bitMap = zoomImage(bitMap, bitMap.getWidth() / Math.sqrt(i),
						bitMap.getHeight() / Math.sqrt(i));
			}
		} catch (Exception e) {

		}
		// For example, a 600 KB result gives a ratio of 2, so each side is divided by about 1.414.
		// The pixel count then halves, and the JPEG size roughly does too.
		return bitMap;
	}

	/**
	 * 如果图片超过500*500，则对图片进行相应处理
	 * 
	 * @throws IOException
	 */
	public Bitmap convertBitmap(File file) throws IOException {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Bounds-only decode reads the dimensions without allocating pixels, so the size check
		// costs no bitmap memory.
		o.inJustDecodeBounds = true;
		FileInputStream fis = new FileInputStream(file.getAbsolutePath());
		BitmapFactory.decodeStream(fis, null, o);
		// The stream is used up by the bounds pass, so a second FileInputStream is opened below
		// for the real decode.
		fis.close();

		int scale = 1;
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		// Doubles the sample size while both halved sides stay at least 500 px. For 4000×3000:
		// 2000×1500 gives scale 2, 1000×750 gives scale 4, and the next halving (500×375) stops,
		// so the image is decoded at about 1000×750.
		while (true) {
			if (width_tmp / 2 < 500 || height_tmp / 2 < 500) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		BitmapFactory.Options op = new BitmapFactory.Options();
		// BitmapFactory treats inSampleSize as a power-of-two divisor, which is why the loop only
		// ever doubles scale.
		op.inSampleSize = scale;
		op.inJustDecodeBounds = false;
		fis = new FileInputStream(file.getAbsolutePath());
		// 得到gallery选择的图片
		Bitmap bitmap = BitmapFactory.decodeStream(fis, null, op);
		fis.close();
		return bitmap;
	}

	/**
	 * 如果图片超过500*500，则对图片进行相应处理
	 * 
	 * @throws IOException
	 */
	public Bitmap convertBitmap(InputStream boundsStream,
			InputStream imageStream) throws IOException {
		// The caller must supply two independent streams over the same image, because the bounds
		// pass consumes the first. Neither stream is closed here, so closing them stays with the
		// caller.
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(boundsStream, null, o);

		// Same halving rule as the File overload; an image whose shorter halved side is under 500
		// px decodes at full size with scale 1.
		int scale = 1;
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		while (true) {
			if (width_tmp / 2 < 500 || height_tmp / 2 < 500) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inSampleSize = scale;
		op.inJustDecodeBounds = false;
		// 得到gallery选择的图片
		return BitmapFactory.decodeStream(imageStream, null, op);

	}

	/**
	 * 图片的旋转
	 * 
	 * @param bitMap
	 *            原始图片的位图
	 * @param Degree
	 *            旋转的度数
	 * @return 旋转后的图像
	 */
	public Bitmap Rotation(Bitmap bitMap, int Degree) {
		// rotate stays 0, so the applied angle is just Degree. A 90 or 270 degree turn makes
		// createBitmap return a bitmap with width and height swapped.
		int rotate = 0;
		Matrix matrix = new Matrix();
		matrix.postRotate(rotate + Degree);
		Bitmap NewBitmap = Bitmap.createBitmap(bitMap, 0, 0,
				bitMap.getWidth(), bitMap.getHeight(), matrix, true);
		return NewBitmap;
	}

	/**
	 * 选择变换
	 * <p>
	 * 
	 * @param angle
	 *            角度
	 * @param bitmap
	 *            bitmap图像
	 * @return 旋转后的图像
	 */
	public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		// 旋转图片 动作
		Matrix matrix = new Matrix();
		// Pairs with readPictureDegree: pass its result here to turn a camera photo upright.
		matrix.postRotate(angle);
		System.out.println("angle2=" + angle);
		// 创建新的图片
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return resizedBitmap;
	}

	/**
	 * <p>
	 * 读取图片属性：旋转的角度
	 * 
	 * @param path
	 *            图片绝对路径
	 * @return degree 旋转的角度
	 */
	public static int readPictureDegree(String path) {
		// Only the three pure rotation tags map to an angle. Mirrored orientations, a missing tag,
		// or an unreadable file (IOException) all give 0, meaning no rotation.
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	public final String GenerateGUID() {
		// Random (version 4) UUID in the standard 36-character hyphenated text form.
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}

	// 推荐关注
	public void goRecommendFollow() {
		Intent intent = new Intent();
		intent.setClass(mContext, RecommendFollowActivity.class);
		mContext.startActivity(intent);
	}

	// 发现
	public void goFaXian() {
		Intent intent = new Intent();
		intent.setClass(mContext, FaXianActivity.class);
		mContext.startActivity(intent);
	}

	// 发现-搜索
	public void goFaXianSearch(String strKeyWord) {
		Intent intent = new Intent();
		// FaXianActivity opens plain when started by goFaXian and with a preset search when the
		// "keyword" extra is present; both methods share the same target.
		intent.putExtra("keyword", strKeyWord);
		intent.setClass(mContext, FaXianActivity.class);
		mContext.startActivity(intent);
	}

	// 图片详情界面
	public void goPicDetail(String strPicId) {
		Intent intent = new Intent();
		// picid is stored as a String here, while goPicZanUserList stores an int under the same
		// key, so each target screen must read it with the matching getter.
		intent.putExtra("picid", strPicId);
		intent.setClass(mContext, PicDetailActivity.class);
		mContext.startActivity(intent);
	}

	// 某个用户的货架详情界面
	public void goUserIndex(String strUserId) {
		Intent intent = new Intent();
		intent.putExtra("userid", strUserId);
		intent.setClass(mContext, UserPicActivity.class);
		mContext.startActivity(intent);
	}

	// 相机
	public void goCamera() {
		// Daily publish quota check. The stored record date is compared with today formatted as
		// yyyy-MM-dd; on a new day the count is treated as 0 and today is saved as the record
		// date.
		Users users = new Users(mContext);
		int TotalPicNumPerDay = users.getTotalPicNumPerDay();
		String strRecordDate = users.getRecordDate();
		String dateTimeNow = MessageFormat.format("{0,date,yyyy-MM-dd}",
				new java.sql.Date(System.currentTimeMillis()));
		int publishCount;
		if (dateTimeNow.equalsIgnoreCase(strRecordDate)) {
			publishCount = users.getPublishPicCount();
		} else {
			publishCount = 0;
			// Only the date is saved here; the stored publish count itself is not reset, it is
			// just ignored because the dates differed.
			users.saveRecordDate(dateTimeNow);
		}
		// For example, a limit of 5 with 5 already published today leaves 0, so the toast is shown
		// instead of the dialog.
		int intRemainPublishCount = TotalPicNumPerDay - publishCount;
		if (intRemainPublishCount > 0) {
			// An empty show level marks an ordinary publish, as opposed to the "fensiquan" level
			// used by uploadFensiQuanPic.
			showPublishPhotoDialog("");
		} else {
			Toast.makeText(mContext,
					"你今天已经发布了" + TotalPicNumPerDay + "张照片，明天再发吧～", Toast.LENGTH_SHORT).show();
		}
	}

	// 货架首页
	public void goPicIndex() {
		Intent intent = new Intent();
		intent.setClass(mContext, PicIndexActivity.class);
		mContext.startActivity(intent);
	}

	// 消息
	public void goMsg() {
		Intent intent = new Intent();
		intent.setClass(mContext, MsgActivity.class);
		mContext.startActivity(intent);
	}

	// 赞过的
	public void goZanListPic() {
		Intent intent = new Intent();
		intent.setClass(mContext, ZanlistPicActivity.class);
		mContext.startActivity(intent);
	}

	// 标签相关的照片界面
	public void goTagPic(String strTagId, String strTagName) {
		Intent intent = new Intent();
		intent.putExtra("tagid", strTagId);
		intent.putExtra("tagname", strTagName);
		intent.setClass(mContext, TagPicActivity.class);
		mContext.startActivity(intent);
	}

	// 我
	public void goMy() {
		Intent intent = new Intent();
		intent.setClass(mContext, MyActivity.class);
		mContext.startActivity(intent);
	}

	// 我的粉丝
	public void goMyFenSi() {
		Intent intent = new Intent();
		intent.setClass(mContext, MyFensiActivity.class);
		mContext.startActivity(intent);
	}

	// 我的关注
	public void goMyGuanZhu() {
		Intent intent = new Intent();
		intent.setClass(mContext, MyGuanZhuActivity.class);
		mContext.startActivity(intent);
	}

	// 收藏的图片
	public void goMyShouCangPic() {
		Intent intent = new Intent();
		intent.setClass(mContext, MyShouCangPicActivity.class);
		mContext.startActivity(intent);
	}

	// 经彩
	public void goJingCai() {
		Intent intent = new Intent();
		// PicListFlipActivity is one paged screen: pageindex 0, 1, 2 and 3 select the pages opened
		// by goJingCai, goZuiXin, goZiPai and goFuJin.
		intent.putExtra("pageindex", 0);
		intent = intent.setClass(mContext, PicListFlipActivity.class);
		mContext.startActivity(intent);
	}

	// 最新
	public void goZuiXin() {
		Intent intent = new Intent();
		intent.putExtra("pageindex", 1);
		intent.setClass(mContext, PicListFlipActivity.class);
		mContext.startActivity(intent);
	}

	// 排行
	public void goPaiHang() {
		Intent intent = new Intent();
		intent.setClass(mContext, PaiHangActivity.class);
		mContext.startActivity(intent);
	}

	// 广场
	public void goGuangChang(String strProName, String strCityName,
			String strAreaName) {
		Intent intent = new Intent();
		// The location extras use the same keys as goFuJin (proname, cityname, areaname), so both
		// target screens read the region the same way.
		intent = intent.setClass(mContext, GuangChangActivity.class);
		intent.putExtra("proname", strProName);
		intent.putExtra("cityname", strCityName);
		intent.putExtra("areaname", strAreaName);
		mContext.startActivity(intent);
	}

	// 排行榜单列表
	public void goPaiHang(int intType) {
		Intent intent = new Intent();
		// The int overload opens a single ranking list chosen by phtype, while the no-arg
		// goPaiHang opens the ranking overview screen.
		intent.putExtra("phtype", intType);
		intent.setClass(mContext, PaiHangSingleList.class);
		mContext.startActivity(intent);
	}

	// 自拍
	public void goZiPai() {
		Intent intent = new Intent();
		intent.putExtra("pageindex", 2);
		intent = intent.setClass(mContext, PicListFlipActivity.class);
		mContext.startActivity(intent);
	}

	// 粉丝热
	public void goFensiHot() {
		Intent intent = new Intent();
		intent = intent.setClass(mContext, FensiHotActivity.class);
		mContext.startActivity(intent);
	}

	// 附近
	public void goFuJin(String strProName, String strCityName, String strDisName) {
		Intent intent = new Intent();
		// Besides the page index, the location is passed as proname, cityname and areaname; the
		// district argument goes under the areaname key.
		intent.putExtra("pageindex", 3);
		intent = intent.setClass(mContext, PicListFlipActivity.class);
		intent.putExtra("proname", strProName);
		intent.putExtra("cityname", strCityName);
		intent.putExtra("areaname", strDisName);
		mContext.startActivity(intent);
	}

	// 粉丝专属
	public void uploadFensiQuanPic() {
		// Skips the daily quota check in goCamera and marks the upload with the "fensiquan" show
		// level.
		showPublishPhotoDialog("fensiquan");
	}

	// 个人信息
	public void goUserInfo() {
		Intent intent = new Intent();
		intent.setClass(mContext, UserInfoActivity.class);
		mContext.startActivity(intent);
	}

	// 设置
	public void goSetting() {
		Intent intent = new Intent();
		intent.setClass(mContext, SettingActivity.class);
		mContext.startActivity(intent);
	}

	// 关于船ui
	public void goAbout() {
		Intent intent = new Intent();
		intent.setClass(mContext, AboutActivity.class);
		mContext.startActivity(intent);
	}

	// 帮助
	public void goHelp() {
		Intent intent = new Intent();
		intent.setClass(mContext, HelpActivity.class);
		mContext.startActivity(intent);
	}

	// 规则说明
	public void goRule() {
		Intent intent = new Intent();
		intent.setClass(mContext, RuleActivity.class);
		mContext.startActivity(intent);
	}

	// 实用意见
	public void goSuggestion() {
		Intent intent = new Intent();
		intent.setClass(mContext, SuggestionActivity.class);
		mContext.startActivity(intent);
	}

	// 我的积分界面
	public void goMyPoint() {
		Intent intent = new Intent();
		intent.setClass(mContext, MyScoreInfoActivity.class);
		mContext.startActivity(intent);
	}

	// 审核图片的界面
	public void goShenHePic() {
		Intent intent = new Intent();
		intent.setClass(mContext, CheckPicActivity.class);
		mContext.startActivity(intent);
	}

	// 绑定其他账号界面
	public void goBind() {
		Intent intent = new Intent();
		intent.setClass(mContext, OtherAccountActivity.class);
		mContext.startActivity(intent);
	}

	// 图片分享界面
	public void goShare(String strContent, String strPicUrl) {
		Intent intent = new Intent();
		intent.putExtra("content", strContent);
		intent.putExtra("picurl", strPicUrl);
		intent.setClass(mContext, PicShareActivity.class);
		mContext.startActivity(intent);
	}

	// 粉丝圈界面
	public void goFenSiQuan(String strUserId) {
		Intent intent = new Intent();
		intent.putExtra("quanzhuuserid", strUserId);
		intent.setClass(mContext, FensiQuanActivity.class);
		mContext.startActivity(intent);
	}

	// 粉丝圈照片列表界面
	public void goFenSiQuanPic(String strUserId, String strUserNickName) {
		Intent intent = new Intent();
		intent.putExtra("userid", strUserId);
		intent.putExtra("nickname", strUserNickName);
		intent.setClass(mContext, FensiQuanPicActivity.class);
		mContext.startActivity(intent);
	}

	// 某条图片的赞过的用户界面
	public void goPicZanUserList(int intPicId, int intTopSize) {
		Intent intent = new Intent();
		// topsize is passed through unchanged for ZanlistUserActivity to use.
		intent.putExtra("picid", intPicId);
		intent.putExtra("topsize", intTopSize);
		intent.setClass(mContext, ZanlistUserActivity.class);
		mContext.startActivity(intent);
	}

	// 发私信
	public void sendSiXin(String strToUserId, String strToUserNickname,
			String strToUserIconpic) {
		Intent intent = new Intent();
		// sendSiXin and sendXiaoXi put identical extras and differ only in the target Activity.
		intent.putExtra("touserid", strToUserId);
		intent.putExtra("tousernickname", strToUserNickname);
		intent.putExtra("tousericon", strToUserIconpic);
		intent.setClass(mContext, SixinActivity.class);
		mContext.startActivity(intent);
	}

	// 发消息
	public void sendXiaoXi(String strToUserId, String strToUserNickname,
			String strToUserIconpic) {
		Intent intent = new Intent();
		intent.putExtra("touserid", strToUserId);
		intent.putExtra("tousernickname", strToUserNickname);
		intent.putExtra("tousericon", strToUserIconpic);
		intent.setClass(mContext, XiaoxiActivity.class);
		mContext.startActivity(intent);
	}

	// 发布照片dialog
	public void showPublishPhotoDialog(final String strShowLevel) {
		new AlertDialog.Builder(mContext).setItems(publishPhotoDialogSelectItems, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog is dismissed before the new screen starts, so it does not
						// stay open when the user comes back.
						dialog.dismiss();
						Intent intent = new Intent();
						intent.setClass(mContext, PublishActivity.class);
						// Any index other than 0 or 1 would leave publishtype unset; the item
						// array has exactly two entries.
						if (which == 0) {
							//实拍
							intent.putExtra("publishtype", TAKE_PHOTO);
						} else if (which == 1) {
							//相册选择
							intent.putExtra("publishtype", SELECT_PHOTO);
						}
						// Passed through so PublishActivity can tell an ordinary publish ("") from
						// a fan-only one ("fensiquan").
						intent.putExtra("showlevel", strShowLevel);
						mContext.startActivity(intent);
					}
				}).show();
	}

	/*
	 * 显示表情
	 */
	public SpannableString showContent(String content) {
		SpannableString ss = new SpannableString(content);
		// start and end track the current bracket pair, and i is the loop cursor. Worked trace for
		// "a[x]b": the pair is found at 1..3, so start = i = 3 and end = 4. No further "[" exists,
		// so the else branch moves to start 4, end 5, i 5, and the loop exits.
		int start = 0;
		int end = 0;
		int i = 0;
		// This looks for [name] codes, where the name is matched in
		// GridViewFaceAdapter.mImageNames. The same index in the parallel mImageIds array gives
		// the drawable. Unknown names stay as plain text. When no "[" with a "]" after it remains,
		// the positions step by one until i reaches the end.
		while (i < content.length()) {
			if (content.indexOf("[", start) != -1
					&& content.indexOf("]", content.indexOf("[", start)) != -1) {
				// Searching for "]" from the "[" position means a "]" that comes before every "["
				// is never paired.
				start = content.indexOf("[", start);
				end = content.indexOf("]", start);
				String code = content.substring(start, end + 1);

				final String[] EmotionNames = GridViewFaceAdapter.mImageNames;
				// The brackets are stripped, so "[x]" is matched against the name "x" with
				// case-sensitive equality.
				final String str = code.substring(1, code.length() - 1);
				int postion = -1;
				for (int index = 0; index < EmotionNames.length; index++) {

					String _emotionName = EmotionNames[index];
					if (str.equals(_emotionName)) {
						postion = index;
						break;
					}
				}

				// mImageIds must stay index-aligned with mImageNames. An unmatched name leaves
				// postion at -1, and the range check then skips the span.
				int[] Emotions = GridViewFaceAdapter.mImageIds;
				if (postion < Emotions.length && postion >= 0) {
					try {
						Drawable drawable = mContext.getResources().getDrawable(
								Emotions[postion]);

						if (drawable != null) {
							// The bounds give a fixed 35×35 image drawn 15 px below the top,
							// whatever the drawable's own size.
							drawable.setBounds(0, 15, 35, 50);
							ImageSpan span = new ImageSpan(drawable,
									ImageSpan.ALIGN_BASELINE);
							// The span covers the whole code including both brackets (end + 1), so
							// the bracketed text is replaced visually by the image.
							ss.setSpan(span, start, end + 1,
									Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

						}
					} catch (SecurityException e) {
						e.printStackTrace();
					}
				}
				// The next search starts at the closing bracket, so a "[" right after it is still
				// found.
				start = end;
				i = end;
				end++;
			} else {
				// This branch moves one position per pass, so text with no remaining pair costs
				// one loop step per character until i reaches the length.
				start++;
				end++;
				i = end;
			}

		}
		return ss;
	}

	/*
	 * 显示标签云
	 */
	public SpannableString showTagCloud(Drawable drawable) {
		// The passed drawable is resized in place to its intrinsic size, which also affects any
		// other user of the same object.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		// The four placeholder characters exist only to carry the span; the image is drawn over
		// all of them, so the text itself never shows.
		SpannableString spannableString = new SpannableString("pics");
		ImageSpan imageSpan = new ImageSpan(drawable,
				ImageSpan.ALIGN_BASELINE);
		spannableString.setSpan(imageSpan, 0, spannableString.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannableString;
	}

	// 获取sina微博accessToken的过期时间
	public String getExpiresInDate(String expires) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
		// expires is a count of seconds; non-numeric text makes Integer.valueOf throw
		// NumberFormatException.
		int intExpires = Integer.valueOf(expires);
		// Integer division keeps whole days only: 7776000 s gives 90 days, but 86399 s gives 0
		// days, so the base date is returned.
		int intExpiresDay = intExpires / 24 / 60 / 60;
		// The base is whatever date now currently holds, which is the construction time unless an
		// earlier date helper moved it. getDateAfter then moves now again.
		Date date = getDateAfter(now.getTime(), intExpiresDay);
		return formatter.format(date);
	}

	// 腾讯微博是否过期
	public boolean txwbIsSessionValid(String expires_in) {
		boolean flag = true;
		// An empty stored expiry counts as valid.
		if (!expires_in.equals("")) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
			String strNow = formatter.format(now.getTime());
			// Plain string comparison works because both values are fixed-width yyyyMMddHHmmss
			// digits, which sort in time order; an expiry equal to now still counts as valid.
			if (strNow.compareTo(expires_in) > 0) {
				flag = false;
			}
		}
		return flag;
	}

	// 获取腾讯空间的expire时间
	public String getZoneExpire(String expire) {
		long expires_time;
		// Converts a lifetime in seconds into an absolute epoch time in milliseconds, e.g.
		// "7776000" becomes now plus 7,776,000,000 ms. This is the format txzoneIsSessionValid
		// expects.
		long l_expires_in = System.currentTimeMillis()
				+ Long.parseLong(expire) * 1000;
		expires_time = l_expires_in;

		return String.valueOf(expires_time);
	}

	// 判断queq是否过期
	public boolean txzoneIsSessionValid(String expire_in) {
		boolean flag = true;
		// As with the Weibo check, an empty expiry means valid.
		if (expire_in.equals("")) {
			return flag;
		} else {
			long expires_time = Long.parseLong(expire_in);
			// The remaining milliseconds are divided by 1000 with truncation, so less than a full
			// second left already counts as expired.
			flag = (expires_time - System.currentTimeMillis()) / 1000 > 0;
		}
		return flag;
	}

	// 根据sdk版本判断是否兼容某方法
	public static boolean isMethodsCompat(int VersionCode) {
		// VersionCode is an API level compared with the running device's SDK_INT, e.g. 11 passes
		// on any device at API 11 or higher.
		int currentVersion = Build.VERSION.SDK_INT;
		return currentVersion >= VersionCode;
	}

	// 判断文件大小的方法
	public static String formatFileSize(long fileS) {
		// "#.00" always prints two decimals but no forced leading zero: 0 becomes ".00B", 1536
		// becomes "1.50KB" and 1048576 becomes "1.00MB".
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString;
		// The thresholds are powers of 1024: 1024 for KB, 1048576 (1024²) for MB and 1073741824
		// (1024³) for G.
		if (fileS < 1024) {
			fileSizeString = new StringBuilder()
					.append(df.format((double) fileS)).append("B").toString();
		} else if (fileS < 1048576) {
			fileSizeString = new StringBuilder()
					.append(df.format((double) fileS / 1024))
					.append("KB")
					.toString();
		} else if (fileS < 1073741824) {
			fileSizeString = new StringBuilder()
					.append(df.format((double) fileS / 1048576))
					.append("MB")
					.toString();
		} else {
			fileSizeString = new StringBuilder()
					.append(df.format((double) fileS / 1073741824))
					.append("G")
					.toString();
		}
		return fileSizeString;
	}

	public static long getDirSize(File dir) {
		// A null argument or a path that is not a directory gives 0 instead of an error.
		if (dir == null) {
			return 0;
		}
		if (!dir.isDirectory()) {
			return 0;
		}
		long dirSize = 0;
		// Every entry is scanned and directories are handled recursively, so nested trees are
		// totalled in full.
		File[] files = dir.listFiles();
		for (File file : files) {
			if (file.isFile()) {
				dirSize += file.length();
			} else if (file.isDirectory()) {
				// A subdirectory's own length() is added on top of its contents, so the total
				// includes directory entry sizes as reported by the file system.
				dirSize += file.length();
				dirSize += getDirSize(file); // 递归调用继续统计
			}
		}

		return dirSize;
	}

	// 清除APP缓存
	public void clearAppCache(final String strFilePath) {
		// The start toast appears at once; the result toast comes later through the handler.
		Toast.makeText(mContext, "开始清除，成功后将提示", Toast.LENGTH_SHORT).show();
		// The no-arg Handler binds to the calling thread's Looper, so this method must be called
		// from a thread that has one, normally the UI thread, where the toasts are then shown.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int what = msg.what;
				if (what == 1) {
					Toast.makeText(mContext, "缓存清除成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext, "缓存清除失败", Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Deletion runs on a worker thread so large caches do not block the UI. The thread only
		// reports back by sending a Message.
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					// strFilePath may hold several directories separated by commas; each one is
					// emptied in turn.
					String[] arr = strFilePath.split(",");
					for (String iArr : arr) {
						DeleteFile(iArr);
					}
					// what = 1 means success and -1 means failure, but only a thrown exception
					// counts as failure; files that simply fail to delete still report 1.
					msg.what = 1;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 删除指定目录下的全部文件和子目录，目录本身保留
	 * 
	 * @param filePath
	 *            要清空的目录路径
	 */
	public boolean DeleteFile(String filePath) {
		File ff = new File(filePath);
		// A missing path or a plain file gives a null listing, so nothing happens in that case.
		if (ff.listFiles() != null) {
			for (final File f : ff.listFiles()) {
				if (f.isDirectory()) {
					// Subdirectories are removed entirely, while the directory named by filePath
					// itself is kept.
					DeleteAllFile(f);
				} else {
					// Top-level file delete results are not checked.
					f.delete();
				}
			}
		}
		// true is returned on every path; the outcome of individual deletions is not reflected.
		return true;
	}

	// 递归删除目录及其内容，有文件删除失败时立即返回false
	private boolean DeleteAllFile(File ff) {
		boolean flag = false;
		// Depth-first: all children must go before the directory itself, because File.delete only
		// removes empty directories.
		for (final File f : ff.listFiles()) {
			if (f.isDirectory()) {
				if (DeleteAllFile(f)) {
					continue;
				} else {
					// The first failure stops the walk and returns false, leaving the rest of this
					// subtree in place; the caller in DeleteFile ignores that result.
					return flag;
				}
			} else {
				if (f.delete()) {
					continue;
				} else {
					return flag;
				}
			}
		}
		// Reached only when every child was deleted; the result is whether this now-empty
		// directory could be removed.
		flag = ff.delete();
		return flag;
	}

	// 得到用户等级对应的等级徽章
	public int getUserLevelDrawableId(int intLevel) {
		// Levels are clamped: a negative level gets badge 0 and anything above 99 gets badge 99,
		// e.g. 150 gives lv_99. The array holds exactly 100 entries, indexed 0 to 99.
		int intReturnId = mLevelIconIds[0];
		if (intLevel >= 0 && intLevel <= 99) {
			intReturnId = mLevelIconIds[intLevel];
		} else if (intLevel > 99) {
			intReturnId = mLevelIconIds[99];
		}
		return intReturnId;
	}

	// 得到用户等级对应的等级名称
	public int getUserLevelNameDrawableId(int intLevel, String strSex) {
		// -1 is returned for any sex string other than the two matched below, or for a level
		// outside 0 to 99. Callers must check for it before using the value as a resource id.
		int intReturnId = -1;
		if (strSex.equalsIgnoreCase("男")) {
			// The bands are uneven: 0-9, 10-19 and 20-29 are ten levels each, 30-49 and 50-69 are
			// twenty each, and 70-99 is thirty.
			if (intLevel >= 0 && intLevel <= 9) {
				intReturnId = R.drawable.man_1;
			} else if (intLevel >= 10 && intLevel <= 19) {
				intReturnId = R.drawable.man_2;
			} else if (intLevel >= 20 && intLevel <= 29) {
				intReturnId = R.drawable.man_3;
			} else if (intLevel >= 30 && intLevel <= 49) {
				intReturnId = R.drawable.man_4;
			} else if (intLevel >= 50 && intLevel <= 69) {
				intReturnId = R.drawable.man_5;
			} else if (intLevel >= 70 && intLevel <= 99) {
				intReturnId = R.drawable.man_6;
			}
		} else if (strSex.equalsIgnoreCase("女")) {
			// Same six bands as the male branch, mapped to the woman_1 to woman_6 drawables.
			if (intLevel >= 0 && intLevel <= 9) {
				intReturnId = R.drawable.woman_1;
			} else if (intLevel >= 10 && intLevel <= 19) {
				intReturnId = R.drawable.woman_2;
			} else if (intLevel >= 20 && intLevel <= 29) {
				intReturnId = R.drawable.woman_3;
			} else if (intLevel >= 30 && intLevel <= 49) {
				intReturnId = R.drawable.woman_4;
			} else if (intLevel >= 50 && intLevel <= 69) {
				intReturnId = R.drawable.woman_5;
			} else if (intLevel >= 70 && intLevel <= 99) {
				intReturnId = R.drawable.woman_6;
			}
		}
		return intReturnId;
	}
}
