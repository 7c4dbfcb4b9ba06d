/*
 * Exercises the publish screen, the share screen, the account binding screen and the WeChat entry
 * under Robolectric. Publish tests play the camera or gallery themselves: they write a real JPEG
 * where the app's intent asks, return the result to the activity and idle the looper. They then
 * publish, follow the intent to PicDetailActivity and check the stored picture through call(...)
 * and an image download. Daily quotas live in Users, so tests preset dates with today() and counts
 * before opening the screen and read them again afterwards. Share tests bind accounts on
 * OtherAccountActivity, then restart the share screen so it reads the new bindings.
 */
package com.tallanex.chuanba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.sharesdk.framework.AbstractWeibo;

import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.util.Users;
import com.tallanex.chuanba.wxapi.WXEntryActivity;

public class PublishShareJobsTest extends AppTestBase {
	/**
	 * The logged-in user for every test, made fresh in prepare(): index 0 is the id, 1 the sign.
	 */
	private String[] me;

	/** The device's media scanner, which a targetSdk-17 app's file:// EXTRA_OUTPUT is handed to: keeps the file. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			// Gives back the path it was handed as a file Uri under EXTRA_STREAM; every other
			// method of the provider is a no-op.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		@Override
		public String getType(Uri u) {
			return null;
		}

		@Override
		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		@Override
		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Before
	public void prepare() throws Exception {
		// Registered under the MediaStore authority before any activity starts, so calls the app
		// makes to that authority reach this class.
		Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
		Location.mMobileTypeImageViewModel = "1";
		me = newUser("女");
		logInAs(me, "女");
	}

	/** A real JPEG of the given size, optionally tagged with an EXIF orientation. */
	private static void writeJpeg(File f, int w, int h, int exifOrientation) throws Exception {
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(f);
		// Written at quality 90. The EXIF tag is added only afterwards, because saveAttributes
		// rewrites the tags of a JPEG that already exists.
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// 0 means the file gets no orientation tag at all.
		if (exifOrientation != 0) {
			ExifInterface exif = new ExifInterface(f.getPath());
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
			exif.saveAttributes();
		}
	}

	/**
	 * Decodes only the bounds, without pixels, and closes the stream; returns {width, height}.
	 */
	private static int[] size(InputStream in) throws Exception {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, o);
		in.close();
		return new int[] { o.outWidth, o.outHeight };
	}

	/**
	 * publishtype "0" starts the camera and "1" the gallery picker, as the intents the tests read
	 * show; showlevel is passed through as given.
	 */
	private static PublishActivity openPublish(String type, String showLevel) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), PublishActivity.class);
		in.putExtra("publishtype", type);
		in.putExtra("showlevel", showLevel);
		return Robolectric.buildActivity(PublishActivity.class, in).setup().get();
	}

	/** Takes a photo with the camera: the camera writes the JPEG to the EXTRA_OUTPUT file. */
	private static File shoot(PublishActivity a, int w, int h, int exifOrientation) throws Exception {
		Intent cam = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		// The path comes from the file Uri the app set as EXTRA_OUTPUT, so the JPEG lands exactly
		// where the app will read it.
		File f = new File(((Uri) cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		writeJpeg(f, w, h, exifOrientation);
		// The result carries null data, so the app has to read the file it named itself.
		shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		return f;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Throws ClassCastException if the latest dialog is not an AlertDialog.
	 */
	private static void clickDialog(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
	}

	/**
	 * Taps publish and waits for the screen to finish after the upload. It returns the new
	 * picture's id from the intent that opens its detail screen.
	 */
	private static String publishAndWait(final PublishActivity a) throws Exception {
		a.findViewById(R.id.img_topright).performClick();
		waitUntil(() -> a.isFinishing());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(PicDetailActivity.class.getName(), next.getComponent().getClassName());
		return next.getStringExtra("picid");
	}

	/**
	 * Quota dates saved in this format count as today for the checks the tests below rely on.
	 */
	private static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	@Test
	public void publishesACameraPhotoRotatedWithFacesPlaceAndDapei() throws Exception {
		PublishActivity a = openPublish("0", "");
		// 1200x900 tagged "turn 90": rotated upright, then shrunk to 500 wide and written back.
		File f = shoot(a, 1200, 900, ExifInterface.ORIENTATION_ROTATE_90);
		// After the 90° turn, 1200x900 becomes 900x1200. Scaled to 500 wide, the height is
		// 1200*500/900 = 666.7, which is checked as 666 with a tolerance of 1.
		int[] wh = size(new FileInputStream(f));
		assertEquals(500, wh[0]);
		assertEquals(666, wh[1], 1);
		assertEquals(View.VISIBLE, a.findViewById(R.id.publish_iv_imageView).getVisibility());
		assertEquals("北京市海淀区", text(a, R.id.publish_tv_locationshow));
		a.findViewById(R.id.publish_tv_turnleft).performClick();
		// Turning left swaps the sides, so the 500x666 file becomes 666 wide and 500 high.
		assertEquals(500, size(new FileInputStream(f))[1]);

		EditText content = (EditText) a.findViewById(R.id.publish_ev_content);
		content.setText("今天的搭配");
		content.setSelection(content.length());
		a.findViewById(R.id.publish_emotion).performClick();
		GridView faces = (GridView) a.findViewById(R.id.tweet_detail_foot_faces);
		assertEquals(View.VISIBLE, faces.getVisibility());
		// Clicks the first face by item. It inserts a bracketed code at the cursor, which sits at
		// the end of the text.
		View face = faces.getAdapter().getView(0, null, faces);
		faces.performItemClick(face, 0, faces.getAdapter().getItemId(0));
		String desc = text(a, R.id.publish_ev_content);
		assertTrue(desc, desc.startsWith("今天的搭配[") && desc.endsWith("]"));
		// The counter shows 140 minus the current length, face code included.
		assertEquals("还可以输入" + (140 - desc.length()) + "字", text(a, R.id.publish_tv_maxlength));

		// Ticking 搭配秀 first shows a dialog that has to be confirmed.
		a.findViewById(R.id.publish_cb_dapei).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		String picId = publishAndWait(a);

		JSONObject pic = call("chuanba_getimagedetail", "picid", picId, "userid", me[0]).getJSONObject("imageinfo");
		assertEquals(desc, pic.getString("description"));
		assertEquals("北京市海淀区", pic.getString("address"));
		assertEquals("1", pic.getString("pictype"));
		// The stored big picture keeps the left turn: 500 high and about 666 wide.
		int[] stored = size(new URL(Location.mImgServerUrl + pic.getString("bigpic")).openStream());
		assertEquals(500, stored[1]);
		assertEquals(666, stored[0], 1);
		// Listing pictures waiting for check needs an admin, so the user is made admin only for
		// this read.
		server.setAdmin(me[0]);
		JSONArray dapei = call("chuanba_getwaitcheckpic", "userid", me[0], "sign", me[1], "applytype", "dapei")
				.getJSONObject("imageinfo").getJSONArray("imagelist");
		// The new picture is the last entry of the dapei waiting list.
		assertEquals(picId, dapei.getJSONObject(dapei.length() - 1).getString("picid"));
		Users users = new Users(a);
		assertEquals(1, users.getPublishPicCount());
		assertEquals(1, users.getSQDaPeiNum());
		assertEquals("dapei", users.getLastPublishPicApplyType());
	}

	/**
	 * The preset counts make this the second zipai and the second picture of the day, so the
	 * counts end at 2.
	 */
	@Test
	public void publishesAGalleryPickWithThePlaceHiddenAsTheSecondZipaiOfTheDay() throws Exception {
		// Preset as if one zipai picture was already published today, with zipai as the last apply
		// type and its box once clicked.
		Users users = new Users(RuntimeEnvironment.getApplication());
		users.saveRecordDate(today());
		users.savePublishPicCount(1);
		users.saveZiPaiRecordDate(today());
		users.saveSQZiPaiNum(1);
		users.saveLastPublishPicApplyType("zipai");
		users.saveClickSQZiPai(true);
		PublishActivity a = openPublish("1", "");
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
		writeJpeg(picked, 400, 300, 0);
		// The app's photo folder, made by StartActivity on every launch.
		((File) ReflectionHelpers.getStaticField(PublishActivity.class, "PHOTO_DIR")).mkdirs();
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		ShadowLooper.idleMainLooper();
		// The last apply type comes back ticked while its quota lasts; a tap off and on shows what is left.
		CheckBox zipai = (CheckBox) a.findViewById(R.id.publish_cb_zipai);
		assertTrue(zipai.isChecked());
		zipai.performClick();
		zipai.performClick();
		// With one used, two zipai remain today.
		assertEquals("今天还可以申请2张自拍秀", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.publish_ib_location_cancle).performClick();
		assertEquals("点击显示地址", text(a, R.id.publish_tv_locationshow));
		String picId = publishAndWait(a);

		JSONObject pic = call("chuanba_getimagedetail", "picid", picId, "userid", me[0]).getJSONObject("imageinfo");
		// Cancelling the place leaves the stored address empty, and the show-address setting ends
		// up false.
		assertEquals("", pic.getString("address"));
		// The gallery pick is stored as pictype "2", while the camera shot in the test above is
		// stored as "1".
		assertEquals("2", pic.getString("pictype"));
		int[] stored = size(new URL(Location.mImgServerUrl + pic.getString("bigpic")).openStream());
		// The 400-wide image keeps its width and is not scaled up to 500.
		assertEquals(400, stored[0]);
		assertEquals(2, users.getPublishPicCount());
		assertEquals(2, users.getSQZiPaiNum());
		assertFalse(users.getIsShowAddress());
	}

	@Test
	public void anUploadTheServerRefusesLeavesTheDailyCountsAlone() throws Exception {
		for (int i = 0; i < 3; i++) // sent from another phone: this one has counted none
			upload(me, "applytype", "dapei");
		Users users = new Users(RuntimeEnvironment.getApplication());
		// With dapei as the last apply type, the box starts ticked and the upload asks for a dapei
		// slot the server has already used up.
		users.saveLastPublishPicApplyType("dapei");
		PublishActivity a = openPublish("0", "");
		shoot(a, 300, 400, 0);
		a.findViewById(R.id.img_topright).performClick();
		// The refusal comes back from the server as a toast.
		waitUntil(() -> "今天已经申请完3张搭配秀".equals(ShadowToast.getTextOfLatestToast()));
		// The sleep and idle give any late callback time to run before the check that nothing was
		// counted.
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		assertEquals(0, users.getSQDaPeiNum());
		// getFirstPublishPic is still true, so the refused upload did not count as a first
		// publish.
		assertTrue(users.getFirstPublishPic());
	}

	@Test
	public void circleOnlyUploadsLeaveTheDailyCountAlone() throws Exception {
		// Two camera shots posted to the fans circle must leave the daily publish count at zero.
		for (int i = 0; i < 2; i++) {
			PublishActivity a = openPublish("0", "fensiquan");
			shoot(a, 300, 400, 0);
			publishAndWait(a);
		}
		assertEquals(0, new Users(RuntimeEnvironment.getApplication()).getPublishPicCount());
	}

	@Test
	public void publishRefusesWhatItsCodeChecksThenPostsTheFourthPlain() throws Exception {
		// A cancelled shot closes the screen.
		PublishActivity cancelled = openPublish("0", "");
		shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivity(),
				Activity.RESULT_CANCELED, null);
		assertTrue(cancelled.isFinishing());

		Users users = new Users(RuntimeEnvironment.getApplication());
		// Three dapei uploads on the server and a local count of 3 for today use up the 搭配秀 quota
		// on both sides.
		for (int i = 0; i < 3; i++)
			upload(me, "applytype", "dapei");
		users.saveDaPeiRecordDate(today());
		users.saveSQDaPeiNum(3);
		users.saveLastPublishPicApplyType("dapei");
		PublishActivity a = openPublish("0", "");
		shoot(a, 300, 400, 0);
		// No 搭配秀 quota left: the box is unticked again.
		CheckBox dapei = (CheckBox) a.findViewById(R.id.publish_cb_dapei);
		dapei.performClick();
		assertEquals("今天已经申请完3张搭配秀", ShadowToast.getTextOfLatestToast());
		assertFalse(dapei.isChecked());
		// A filtered word blocks the upload.
		((TextView) a.findViewById(R.id.publish_ev_content)).setText("你是傻逼");
		a.findViewById(R.id.img_topright).performClick();
		assertEquals(a.getString(R.string.filterword_tip), ShadowToast.getTextOfLatestToast());
		// No dialog shows at all, so the filter check runs before the apply-type question.
		assertNull(ShadowDialog.getLatestDialog());
		// 自拍秀 quota left but no apply type: publishing asks first, and 返回 sends nothing.
		((TextView) a.findViewById(R.id.publish_ev_content)).setText("好看");
		a.findViewById(R.id.img_topright).performClick();
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		ShadowLooper.idleMainLooper();
		assertFalse(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
		// 返回 leaves the screen open and nothing counted.
		assertEquals(0, users.getPublishPicCount());
		// Confirmed, the 4th photo of the day goes up without the used-up 搭配秀.
		a.findViewById(R.id.img_topright).performClick();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> a.isFinishing());
	}

	/**
	 * Builds the share screen with the given text and a fixed picture URL on the image server. It
	 * returns the controller so tests can cycle the lifecycle.
	 */
	private static ActivityController<PicShareActivity> openShare(String content) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), PicShareActivity.class);
		in.putExtra("content", content);
		in.putExtra("picurl", Location.mImgServerUrl + "p/1_b.jpg");
		return Robolectric.buildActivity(PicShareActivity.class, in).setup();
	}

	/**
	 * Platform icons show selection by alpha: 255 when picked and 100 when not, as the assertions
	 * below read them.
	 */
	private static int alpha(Activity a, int id) {
		return ((ImageView) a.findViewById(id)).getImageAlpha();
	}

	@Test
	public void sharesToTheBoundAccountsPicked() throws Exception {
		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 120; i++) {
			longText.append('字');
		}
		ActivityController<PicShareActivity> c = openShare(longText.toString());
		PicShareActivity a = c.get();
		// The field keeps only 103 of the 120 characters passed in.
		assertEquals(103, text(a, R.id.share_et_content).length());
		((TextView) a.findViewById(R.id.share_et_content)).setText("好看的搭配");
		// The limit is 140, so five characters leave 140 - 5 = 135.
		assertEquals("还可以输入135字", text(a, R.id.share_maxlength));
		// Nothing bound: publish asks for a platform, and a tap on Sina opens the bind screen.
		a.findViewById(R.id.img_topright).performClick();
		assertEquals("请选择分享平台！", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.share_iv_sinaWeiBo).performClick();
		Intent bind = shadowOf(a).getNextStartedActivity();
		assertEquals(OtherAccountActivity.class.getName(), bind.getComponent().getClassName());

		OtherAccountActivity other = Robolectric.buildActivity(OtherAccountActivity.class, bind).setup().get();
		// Taps bind Sina and Qzone, which no test binding has touched before in this test.
		other.findViewById(R.id.other_ll_sina).performClick();
		other.findViewById(R.id.other_ll_txzone).performClick();
		ShadowLooper.idleMainLooper();
		other.finish();
		// The restart runs the share screen's resume path again, where it reads the bindings.
		c.pause().stop().restart().start().resume();
		assertEquals(255, alpha(a, R.id.share_iv_sinaWeiBo));
		assertEquals(255, alpha(a, R.id.share_iv_txZone));
		// TX weibo was never bound, so it stays dimmed.
		assertEquals(100, alpha(a, R.id.share_iv_txWeiBo));
		a.findViewById(R.id.share_iv_txZone).performClick();
		// A tap on a picked icon unpicks it, leaving only Sina for the share.
		assertEquals(100, alpha(a, R.id.share_iv_txZone));
		a.findViewById(R.id.img_topright).performClick();
		// A dialog shows while the share runs; idling delivers the success result that closes the
		// screen.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowLooper.idleMainLooper();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		// Both unbound on the bind screen a new share screen opens: nothing is left to share to.
		c = openShare("好看");
		c.get().findViewById(R.id.share_iv_txWeiBo).performClick();
		other = Robolectric.buildActivity(OtherAccountActivity.class, shadowOf(c.get()).getNextStartedActivity()).setup().get();
		// Taps on rows that are already bound unbind them.
		other.findViewById(R.id.other_ll_sina).performClick();
		other.findViewById(R.id.other_ll_txzone).performClick();
		other.finish();
		c.pause().stop().restart().start().resume();
		c.get().findViewById(R.id.img_topright).performClick();
		assertEquals("请选择分享平台！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aShareCancelledOnItsPlatformSaysSo() throws Exception {
		PicShareActivity a = openShare("好看").get();
		a.showDialog(0); // as publish does
		// The platform's cancel callback is called directly with the share action. The toast and
		// finish only appear after idling.
		a.onCancel(AbstractWeibo.getWeibo(a, "SinaWeibo"), AbstractWeibo.ACTION_SHARE);
		ShadowLooper.idleMainLooper();
		assertEquals("取消分享", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void sharesToAWeChatFriendAndMoments() throws Exception {
		PicShareActivity a = openShare("好看").get();
		a.findViewById(R.id.share_iv_wx_friend).performClick();
		a.findViewById(R.id.share_iv_wx_moment).performClick();
		ShadowLooper.idleMainLooper();
		// The WeChat results come back through WeChatListener: no toast, and the screen stays.
		assertNull(ShadowToast.getLatestToast());
		assertFalse(a.isFinishing());
		// The WeChat entry screen finishes itself during setup.
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
	}

	@Test
	public void bindsAndUnbindsTheThreeAccounts() throws Exception {
		// Each row binds on its first tap. A second tap on TX weibo unbinds it, and a new screen
		// then reads the saved states back.
		OtherAccountActivity a = Robolectric.buildActivity(OtherAccountActivity.class).setup().get();
		int[] rows = { R.id.other_ll_sina, R.id.other_ll_txwb, R.id.other_ll_txzone };
		int[] states = { R.id.other_tv_sina, R.id.other_tv_txwb, R.id.other_tv_txzone };
		for (int i = 0; i < 3; i++) {
			assertEquals("绑定", text(a, states[i]));
			a.findViewById(rows[i]).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
			assertEquals("解除绑定", text(a, states[i]));
		}
		a.findViewById(R.id.other_ll_txwb).performClick();
		assertEquals("已解除绑定", ShadowToast.getTextOfLatestToast());
		OtherAccountActivity again = Robolectric.buildActivity(OtherAccountActivity.class).setup().get();
		assertEquals("解除绑定", text(again, R.id.other_tv_sina));
		assertEquals("绑定", text(again, R.id.other_tv_txwb));
		assertEquals("解除绑定", text(again, R.id.other_tv_txzone));
	}
}
