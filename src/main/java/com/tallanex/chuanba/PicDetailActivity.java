/*
 * Shows the detail screen for one picture: a header with the owner, the large image, address,
 * description, tags, like avatars and counters, and under it a paged list of comments with their
 * nested replies. onCreate reads the picture id from the intent, and unless the view model is
 * "multi", _onCreate starts four independent asynchronous posts for the detail, tags, likes and
 * first comment page; only a successful detail response goes on to build the "more" popup and
 * fetch the gift list. Viewer actions such as comment, reply, like, tag, favourite, hide, delete,
 * report and gift each post one request. Likes and tags change the screen before the server
 * answers, while comments, replies, gifts and favourites change it only on a "0" code. Errors
 * reach baseHandler as messages whose what is 1, optionally with text, or 2 with none.
 * mCurrentAction and the mCurrentAction* fields carry the reply target from a row tap to
 * sendClick.
 */
package com.tallanex.chuanba;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.tallanex.chuanba.UIL.CBImageLoadingListener;
import com.tallanex.chuanba.UIL.CBUIL;
import com.tallanex.chuanba.app.InputBaseGiftActivity;
import com.tallanex.chuanba.custom.UserIconImageView;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.model.CBPicComment;
import com.tallanex.chuanba.model.CBPicCommentReply;
import com.tallanex.chuanba.model.CBTag;
import com.tallanex.chuanba.model.GridViewTagsAdapter;
import com.tallanex.chuanba.util.CBNet;
import com.tallanex.chuanba.util.Common;
import com.tallanex.chuanba.util.PicTagUtil;
import com.tallanex.chuanba.util.Users;
import com.tallanex.chuanba.util.WordFilterUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Detail screen built on InputBaseGiftActivity, which supplies the input box, the gift grid,
 * baseHandler, imageLoader, userId, userSign and mContext used throughout; this class overrides
 * sendClick, sendGift, scrollViewBottom and softInputShowDo as its hooks.
 */
public class PicDetailActivity extends InputBaseGiftActivity {

    //用户操作
    private static final int ACTION_COMMENT = -1001;  //评论图片
    /**
     * The two action values are compared only with mCurrentAction in sendClick, and a value
     * matching neither would make sendClick post nothing.
     */
    private static final int ACTION_COMMENT_REPLY = -1002;  //回复评论

    /**
     * Built in onCreate from mContext and used for content formatting, sharing and opening user
     * pages; onDestroy sets it back to null.
     */
    private Common commonUtils;
    /**
     * Supplies the viewer's nickname, icon URL, admin id list and the first-comment reminder flag;
     * cleared in onDestroy.
     */
    private Users userUtils;

    //布局控件
    private ListView lv_listview;
    /**
     * Made visible while a comment page request is running and hidden again in that request's
     * onFinish.
     */
    private LinearLayout ll_loading;

    /**
     * Inflated header row added to the list, so list position 0 is this view and comment i sits at
     * list position i + 1.
     */
    private View headView;
    private ImageView img_back;
    private TextView tv_title;
    private TextView tv_picmktime;
    private UserIconImageView img_usericon;

    private ImageView img_bigpic;
    private ImageView img_shipai;
    private TextView tv_address;
    private LinearLayout layout_picdesc;
    private TextView tv_picdesc;
    private TextView tv_pictags;
    private ImageView img_addtag;

    private LinearLayout layout_piczan;

    private TextView tv_comentnum;
    private TextView tv_zannum;
    private Button btn_zan;
    private Button btn_comment;
    private Button btn_fenxiang;
    private Button btn_more;

    /**
     * Set from outside through setPicDetailViewPagerActivity; the back button finishes it as well
     * only in "multi" view model.
     */
    private PicDetailViewPagerActivity mViewPager;

    //传递参数
    private int mPicId;
    /**
     * Starts as an empty string and is never null afterwards, because onCreate maps a missing
     * extra to "", so the equalsIgnoreCase checks against "multi" cannot fail.
     */
    private String mViewModel = "";

    private String mPicType;  //1=拾拍
    /**
     * Filled by the detail response and compared with userId to decide owner-only behaviour: the
     * delete row, the report level on long press, and the share text.
     */
    private String mPicUserId;
    private String mPicUserNickname;
    private String mPicUserIcon;
    private String mPicUserSex;
    private String mPicMkTime;
    private String mPicAddress;
    private String mPicDescription;
    private String mPicBigUrl;
    /**
     * Read only by createPopWindow, where the value 4 switches the hide row to the numeric id rule
     * instead of the admin list.
     */
    private int mPicShowLevel;
    /**
     * Used once to fill tv_zannum; zanPic later reads the counter back from that TextView's text,
     * not from this field.
     */
    private int mPicZanNum;
    /**
     * Shown in tv_comentnum and raised by one after each successful comment or reply post.
     */
    private int mPicCommentNum;
    private int mPicViewNum;
    /**
     * Parsed from the detail response; nothing else on this screen reads it.
     */
    private int mFavoriteNum;

    /**
     * Holds "1" when the viewer has already liked the picture; zanPic sets it to "1" before its
     * request is sent. It stays null until the detail response arrives, so an earlier zanPic call
     * throws in its equals check and that method's catch ends it silently.
     */
    private String mHasZan;
    /**
     * Overwritten from the detail response; sendGift refuses gifts that need mutual following
     * while this equals "false", ignoring case.
     */
    private String mBothGZ = "false";  //当前用户与图片主人没有相互关注

    //本地变量
    private LayoutInflater mInflater;
    /**
     * Default display used for the picture's maximum width and for choosing whether the popup
     * background points up or down.
     */
    private Display display;
    /**
     * Stays null until a detail response succeeds and createPopWindow runs, so until then the
     * "more" button does nothing.
     */
    private PopupWindow m_popupWindow;
    /**
     * Root view of the popup menu; btn_more looks up the background layout inside it each time the
     * popup is shown.
     */
    private View view_pop;
    //保存下载的大图到sd卡
    private String BigPicSDPath = Environment.getExternalStorageDirectory() + "/ChuanBa/";
    //收藏
    private TextView tv_popwindow_shoucang;
    /**
     * "1" or "0", written by setShouCangState; the favourite row reads it to choose between adding
     * and removing the favourite.
     */
    private String mHasFavorite;

    //激发用户行为
    private int mCurrentAction = ACTION_COMMENT;
    /**
     * Id of the top-level comment whose local reply list receives a successful reply, matched in
     * replyPicComment against CBPicComment.getId.
     */
    private int mCurrentActionRootId = 0;
    /**
     * Sent as commentid when replying; for a tap on a top-level row it equals the root id, and for
     * a tap on a reply line it is that reply's id.
     */
    private int mCurrentActionCommentId = 0;
    /**
     * Stored on the local reply as the person replied to, together with the nickname below.
     */
    private String mCurrentActionCommentUserId = "";
    private String mCurrentActionCommentUserNickname = "";

    //照片标签
    private List<CBTag> cbTagList = new ArrayList<CBTag>();

    //图片评论
    private int mLastId = 0;
    /**
     * Comment count taken from the first page's totalnum and raised by one for each locally
     * inserted comment; onScroll stops paging once the loaded rows reach it. mLastId above is the
     * paging cursor, with 0 meaning no page has been read yet.
     */
    private int mDataTotalNum = 0;
    private boolean isScrolling = false;  //根据滚动速度调整是否请求头像图片，以节省流量
    private boolean isLoading = false;  //防止多次刷新
    /**
     * The adapter reads this list directly, so every change must be followed by
     * notifyDataSetChanged or a new setAdapter call for the rows to update.
     */
    private List<CBPicComment> mPicCommentList = new ArrayList<CBPicComment>();
    /**
     * Created with the activity and set on the list both in onCreate and again when the first
     * comment page arrives.
     */
    private PicCommentListBaseAdapter adapter = new PicCommentListBaseAdapter();

    //当前照片用户行为
    private int mViewUserScore = 0;

    //处理双击喜欢事件
    private int count = 0;
    /**
     * count, firClick and secClick together detect a double tap on the big picture: the first tap
     * stores its time, the second is compared with it, and then all three are reset.
     */
    private long firClick = 0;
    private long secClick = 0;

    /**
     * Keeps the loaded big picture so onDestroy can recycle it.
     */
    private Bitmap bitMapBigPic = null;

    //防止短时间内重复发送评论
    private boolean isSending = false;

    /**
     * Reads the string picid and optional viewmodel extras, sets the layout, runs the base class's
     * onCreate, builds helpers and views, and attaches the adapter. setContentView runs before
     * super.onCreate, and mContext is only used after it; the catch treats a null mContext as the
     * sign that super.onCreate has not run yet.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean blnInitOk = true;
        try {
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            // A missing extras bundle or a non-numeric picid such as "12a" throws here, before the
            // layout is set, and control jumps to the outer catch.
            mPicId = Integer.parseInt(bundle.getString("picid"));  //传递参数为字符型picid，而这里作为int解析
            try {
                // A missing viewmodel becomes "" so later comparisons never meet null; the inner
                // catch keeps a failure here from ending the whole setup.
                mViewModel = bundle.getString("viewmodel") == null ? "" : bundle.getString("viewmodel");
            } catch (Exception e) {
                //这里不需要tip
            }
            // Clears the Bundle obtained from getExtras after both values have been read into
            // fields.
            bundle.clear();
            setContentView(R.layout.activity_pic_detail);

            super.onCreate(savedInstanceState);
            mInflater = LayoutInflater.from(mContext);
            commonUtils = new Common(mContext);
            userUtils = new Users(mContext);

            // The input box starts in plain comment mode; resumeDefaultAction restores this same
            // hint later, and input is limited to 100 characters.
            setEditTextHint("评论照片...");
            setEditTextMaxLength(100);

            //UI
            initControls();

            //adapter
            lv_listview.setAdapter(adapter);

        } catch (Exception e) {
            // A bad picid throws before the layout and the base class's onCreate; both are still
            // set up, so the error can be shown on an empty screen.
            if (mContext == null) {
                setContentView(R.layout.activity_pic_detail);
                super.onCreate(savedInstanceState);
            }
            Toast.makeText(mContext, "唉，初始化错误", Toast.LENGTH_SHORT).show();
            // A failed setup still reaches the view model check below, but _onCreate then skips
            // every network load.
            blnInitOk = false;
        }

        // In "multi" view model the loads are not started here and are left to a caller of the
        // public _onCreate.
        if(!mViewModel.equalsIgnoreCase("multi")) {
            _onCreate(blnInitOk);
        }
    }

    /**
     * Starts the detail, tag, like and first comment requests one after another; they finish
     * asynchronously in any order, and each handler writes only its own views. Does nothing when
     * blnInitOk is false.
     */
    public void _onCreate(boolean blnInitOk){
        if (blnInitOk) {
            try {
                //图片信息
                getPicDetailInfo();
                //图片标签
                getPicTagsData();
                //赞信息
                getPicZanInfo();

                //adapter,使headview先加载出来
                lv_listview.setAdapter(adapter);

                //评论
                getPicCommentData();
                // Attached after getPicCommentData has already set isLoading, so a scroll callback
                // fired while attaching cannot start a second copy of the first page request.
                setOnScrollListener();
            } catch (Exception e) {
                e.printStackTrace();
                // Only an exception thrown while starting the requests lands here; failures inside
                // the response handlers are reported by those handlers.
                Toast.makeText(mContext, "唉，加载数据错误", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Must run after setContentView and after mInflater is set. The back button, title, time and
     * owner icon come from the activity layout, while the picture, tags, counters and action
     * buttons are looked up inside the inflated header view.
     */
    private void initControls() {
        //获得屏幕分辨率
        display = getWindowManager().getDefaultDisplay();

        lv_listview = (ListView) findViewById(R.id.lv_listview);
        ll_loading = (LinearLayout) findViewById(R.id.ll_loading);

        headView = (LinearLayout) mInflater.inflate(R.layout.activity_pic_detail_head, null);
        // The header is added before any setAdapter call; older Android versions do not allow
        // adding a header after an adapter has been set.
        lv_listview.addHeaderView(headView);

        img_back = (ImageView) findViewById(R.id.img_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_picmktime = (TextView) findViewById(R.id.tv_picmktime);
        img_usericon = (UserIconImageView) findViewById(R.id.img_usericon);

        img_bigpic = (ImageView) headView.findViewById(R.id.img_bigpic);

        //主动设置最大宽度
        display.getWidth();
        // Caps the picture's width at the screen width in pixels.
        img_bigpic.setMaxWidth(display.getWidth());

        img_shipai = (ImageView) headView.findViewById(R.id.img_shipai);
        tv_address = (TextView) headView.findViewById(R.id.tv_address);
        layout_picdesc = (LinearLayout) headView.findViewById(R.id.layout_picdesc);
        tv_picdesc = (TextView) headView.findViewById(R.id.tv_picdesc);
        tv_pictags = (TextView) headView.findViewById(R.id.tv_pictags);
        img_addtag = (ImageView) headView.findViewById(R.id.img_addtag);

        tv_comentnum = (TextView) headView.findViewById(R.id.tv_comentnum);
        tv_zannum = (TextView) headView.findViewById(R.id.tv_zannum);

        btn_zan = (Button) headView.findViewById(R.id.btn_zan);
        btn_comment = (Button) headView.findViewById(R.id.btn_comment);
        btn_fenxiang = (Button) headView.findViewById(R.id.btn_fenxiang);
        btn_more = (Button) headView.findViewById(R.id.btn_more);

        layout_piczan = (LinearLayout) headView.findViewById(R.id.layout_piczan);

        img_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends this activity through Location, and in "multi" view model also finishes the
                // pager activity that hosts it.
                Location.getInstance().finishActivity((Activity) mContext);
                if(mViewModel.equalsIgnoreCase("multi")) {
                    mViewPager.finish();
                }
            }
        });

        img_addtag.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the tag picker; the chosen tags are saved by savePicTag.
                openAddPicTagDialog();
            }
        });

        btn_zan.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same like path as the double tap on the picture, including the check for an
                // existing like.
                zanPic();
            }
        });
        btn_comment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any pending reply target first, so this button always starts a plain
                // comment on the picture.
                resumeDefaultAction();
                showIMM();
            }
        });
        btn_fenxiang.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The owner shares the description as it stands, which may be empty. Any other
                // viewer shares a sentence naming the owner, with the description appended only
                // when it is not empty.
                String strShareContent = mPicDescription;
                if (!userId.equals(mPicUserId)) {
                    if (TextUtils.isEmpty(mPicDescription)) {
                        strShareContent = "分享" + mPicUserNickname + "在穿吧发表的一张照片";
                    } else {
                        strShareContent = "分享" + mPicUserNickname + "在穿吧发表的一张照片，TA说：" + mPicDescription;
                    }
                }
                // The share image is the big picture URL after Location.formatImgUrl.
                new Common(PicDetailActivity.this).goShare(strShareContent, Location.getInstance().formatImgUrl(mPicBigUrl));
            }
        });

        btn_more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // m_popupWindow is built only after the detail response, so taps before then are
                // ignored.
                if (m_popupWindow != null) {
                    LinearLayout layout_popwindow = (LinearLayout) view_pop.findViewById(R.id.layout_popwindow);
                    int[] xy = new int[2];
                    v.getLocationInWindow(xy);
                    // Compares the button's y position in the window with half the screen height.
                    // For example, on a 1280-pixel screen a button at y 500 is below 640 and gets
                    // the "down" background; at y 900 it gets the "up" one. The popup is shown as
                    // a drop-down in both cases.
                    if (xy[1] < display.getHeight() / 2) {
                        layout_popwindow.setBackgroundResource(R.drawable.picdetail_popwindow_bg_down);
                    } else {
                        layout_popwindow.setBackgroundResource(R.drawable.picdetail_popwindow_bg_up);
                    }
                    m_popupWindow.showAsDropDown(v, 0, 0);
                }
            }
        });
    }

    /**
     * 获取图片详情
     */
    private void getPicDetailInfo() {
        // Requests the picture, owner and viewer details. On a "0" code it fills the fields and
        // header views, starts the big picture load, builds the popup and fetches gifts. A
        // non-zero code or any missing JSON key sends a what 1 message with the reason, and
        // network failures are ignored.
        RequestParams params = new RequestParams();
        params.put("method", "chuanba_getimagedetail");
        params.put("v", "2.0");
        params.put("picid", String.valueOf(mPicId));
        params.put("userid", String.valueOf(userId));
        // imgviewmodel comes from Location.mMobileTypeImageViewModel and is sent with every
        // request on this screen that returns image URLs.
        params.put("imgviewmodel", Location.mMobileTypeImageViewModel);

        CBNet.post(params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    JSONObject jsonResponse = jsonObject.getJSONObject("response");
                    String code = jsonResponse.getString("code");
                    String strMsg = jsonResponse.getString("msg");
                    // Every getJSONObject, getString and getInt below throws JSONException when
                    // its key is absent, and the outer catch turns that into a "加载照片信息失败" message
                    // with the exception text.
                    if (code.equals("0")) {
                        //imageinfo
                        JSONObject jsonImageInfo = jsonResponse.getJSONObject("imageinfo");
                        //userinfo
                        JSONObject jsonUserInfo = jsonResponse.getJSONObject("userinfo");
                        //viewuserinfo
                        JSONObject jsonViewUserInfo = jsonResponse.getJSONObject("viewuserinfo");

                        // All picture fields are set before any view is touched, because the
                        // popup, share button, gift request and like logic all read them later.
                        mPicBigUrl = jsonImageInfo.getString("bigpic");
                        mPicDescription = jsonImageInfo.getString("description");
                        mPicViewNum = jsonImageInfo.getInt("viewnum");
                        mPicZanNum = jsonImageInfo.getInt("zannum");
                        mPicCommentNum = jsonImageInfo.getInt("commentnum");
                        mFavoriteNum = jsonImageInfo.getInt("favoritenum");
                        mPicType = jsonImageInfo.getString("pictype");
                        mPicShowLevel = jsonImageInfo.getInt("showlevel");
                        mPicMkTime = jsonImageInfo.getString("mktime");
                        mPicAddress = jsonImageInfo.getString("address");
                        mPicUserId = jsonUserInfo.getString("id");
                        mPicUserNickname = jsonUserInfo.getString("nickname");
                        mPicUserIcon = jsonUserInfo.getString("iconpic");
                        mPicUserSex = jsonUserInfo.getString("sex");

                        //保存查看用户的信息到版面
                        mViewUserScore = jsonViewUserInfo.getInt("score");
                        // The mutual-follow flag is stored as the server's string and compared
                        // later in sendGift with "false".
                        mBothGZ = jsonViewUserInfo.getString("bothguanzhu");
                        //查看用户对此图片的操作
                        mHasZan = jsonUserInfo.getString("haszan");
                        // Passed to setShouCangState in createPopWindow, where only "1" or "0"
                        // change the favourite row.
                        mHasFavorite = jsonUserInfo.getString("hasfavorite");

                        tv_title.setText(mPicUserNickname);
                        tv_picmktime.setText(mPicMkTime);

                        //设置用户头像并传递参数
                        img_usericon.setIconUserId(mPicUserId);
                        img_usericon.setVIewUserId(userId);
                        // The owner icon is loaded through the shared imageLoader with the
                        // user-icon display options.
                        imageLoader.displayImage(Location.getInstance().formatImgUrl(mPicUserIcon), img_usericon, CBUIL.optionsUserIcon, imageLoaderListener);

                        // The listener does its extra work only once the big picture has loaded:
                        // it shows the address and badge, writes the picture to external storage,
                        // and installs the double-tap listener. Until then, taps on the picture do
                        // nothing.
                        imageLoader.displayImage(Location.getInstance().formatImgUrl(mPicBigUrl), img_bigpic, CBUIL.optionsPicDetail, new CBImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // A null or recycled bitmap is reported with the same failure
                                // toast as a failed load.
                                if (loadedImage != null && !loadedImage.isRecycled()) {
                                    try {
                                        // Calls the parent listener's completion handling first,
                                        // then fills in the rest of the header.
                                        super.onLoadingComplete(imageUri, view, loadedImage);
                                        //然后再初始化其它信息
                                        if (!TextUtils.isEmpty(mPicAddress)) {
                                            // An empty or null address hides the row entirely
                                            // instead of leaving a blank line.
                                            tv_address.setText(mPicAddress);
                                            tv_address.setVisibility(View.VISIBLE);
                                        } else {
                                            tv_address.setVisibility(View.GONE);
                                        }
                                        // Only type "1" shows the badge; for other types the view
                                        // keeps whatever visibility the layout gives it.
                                        if (mPicType.equalsIgnoreCase("1")) {
                                            img_shipai.setVisibility(View.VISIBLE);
                                        }
                                        //保存大图到SD卡
                                        String fileName = BigPicSDPath + "temp.jpg";
                                        // Every picture is written to the same temp.jpg under
                                        // BigPicSDPath, overwriting the last one. If the folder
                                        // does not exist, opening the stream throws, the catch
                                        // below only prints the trace, and the click listener
                                        // further down is never set.
                                        FileOutputStream fileOutputStream = new FileOutputStream(fileName);
                                        // Keeps the loader's bitmap in a field so onDestroy can
                                        // recycle it, then compresses it as JPEG at quality 80.
                                        bitMapBigPic = loadedImage;
                                        bitMapBigPic.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                                        fileOutputStream.close();

                                        img_bigpic.setOnClickListener(new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Worked example: taps at 1000 ms and 1250 ms give a
                                                // gap of 250, which is under 300, so the like runs.
                                                // Taps at 1000 ms and 1400 ms give 400, so nothing
                                                // happens, but the counters are still reset, so the
                                                // third tap starts a new pair.
                                                count++;
                                                if (count == 1) {
                                                    firClick = System.currentTimeMillis();
                                                } else if (count == 2) {
                                                    try {
                                                        secClick = System.currentTimeMillis();
                                                        if (secClick - firClick < 300) {//双击事件
                                                            //zan
                                                            if (!mHasZan.equals("1")) {
                                                                //zan icon
                                                                final ImageView img_zanIcon = (ImageView) ((View) v.getParent()).findViewById(R.id.img_zanicon);
                                                                // The heart overlay lives next to the picture in the
                                                                // same parent view and is found there on each double
                                                                // tap.
                                                                img_zanIcon.setImageResource(R.drawable.icon_zan_dclick);
                                                                img_zanIcon.setVisibility(View.VISIBLE);

                                                                //缩放动画
                                                                Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.anim_zan);
                                                                // Starts the scale animation; the delayed task below
                                                                // hides the overlay and clears its image after 1000
                                                                // ms.
                                                                img_zanIcon.startAnimation(animation);

                                                                baseHandler.postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        try {
                                                                            img_zanIcon.setVisibility(View.GONE);
                                                                            img_zanIcon.setImageBitmap(null);
                                                                        } catch (Exception e) {
                                                                        }
                                                                    }
                                                                }, 1000);

                                                                // Runs only when mHasZan is not already "1"; zanPic
                                                                // then updates the avatars and counter and posts the
                                                                // like.
                                                                zanPic();
                                                            }
                                                        }
                                                        //并且还原点击次数，以保证下次双击事件
                                                        count = 0;
                                                        firClick = 0;
                                                        secClick = 0;
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            }
                                        });
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // Shown when the loader reports completion without a usable
                                    // bitmap; onLoadingFailed below shows the same text.
                                    Toast.makeText(mContext, mContext.getString(R.string.pic_bigpic_fail), Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                Toast.makeText(mContext, mContext.getString(R.string.pic_bigpic_fail), Toast.LENGTH_SHORT).show();
                            }
                        });

                        // The description row appears only for non-empty text and is passed
                        // through commonUtils.showContent for display.
                        if (!TextUtils.isEmpty(mPicDescription)) {
                            tv_picdesc.setText(commonUtils.showContent(mPicDescription));
                            layout_picdesc.setVisibility(View.VISIBLE);
                        }

                        // Both counters are printed from the detail response; zanPic later
                        // increments the like counter by parsing this text.
                        tv_comentnum.setText(String.valueOf(mPicCommentNum));
                        tv_zannum.setText(String.valueOf(mPicZanNum));

                        //创建popwindow
                        createPopWindow();

                        // Gift data needs mPicUserId and mPicUserSex, so it is requested only
                        // after they have been filled here.
                        getGiftData();
                    } else {
                        // Server-side failure with code other than "0": baseHandler receives what
                        // 1 with the server's msg appended.
                        Message msg = baseHandler.obtainMessage();
                        msg.what = 1;
                        msg.obj = "加载照片信息失败，" + strMsg;
                        baseHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    Message msg = baseHandler.obtainMessage();
                    msg.what = 1;
                    msg.obj = "加载照片信息失败，" + e.getMessage();
                    baseHandler.sendMessage(msg);
                }
            }

            // Network failures of the detail request are ignored, leaving the header empty and the
            // popup unbuilt.
            @Override
            public void onFailure(Throwable e, String response) {
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * 获取图片标签
     */
    private void getPicTagsData() {
        // Requests the picture's tags and appends each to cbTagList. A non-empty list becomes
        // clickable spans from PicTagUtil, and an empty one shows the placeholder string; a
        // non-"0" code or parse error sends a what 1 message.
        RequestParams params = new RequestParams();
        params.put("method", "chuanba_getpictags");
        params.put("v", "2.0");
        params.put("picid", String.valueOf(mPicId));

        CBNet.post(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    JSONObject jsonResponse = jsonObject.getJSONObject("response");
                    String code = jsonResponse.getString("code");
                    String strMsg = jsonResponse.getString("msg");
                    if (code.equals("0")) {
                        JSONObject jsonTagInfo = jsonResponse.getJSONObject("taginfo");
                        JSONArray tagList = jsonTagInfo.getJSONArray("taglist");

                        for (int i = 0; i < tagList.length(); i++) {
                            JSONObject jsonTag = (JSONObject) tagList.opt(i);
                            CBTag tag = new CBTag();
                            // tagid and tagcount arrive as strings and are parsed; a non-numeric
                            // value throws and is reported through the catch below.
                            tag.setTagId(Integer.parseInt(jsonTag.getString("tagid")));
                            tag.setTagName(jsonTag.getString("tagname"));
                            tag.setTagCount(Integer.parseInt(jsonTag.getString("tagcount")));
                            cbTagList.add(tag);
                        }

                        if (cbTagList.size() > 0) {
                            // LinkMovementMethod is needed for the clickable spans returned by
                            // formatPicTag to react to taps.
                            tv_pictags.setText(new PicTagUtil(mContext).formatPicTag(cbTagList));
                            //使超链接可以点击
                            tv_pictags.setMovementMethod(LinkMovementMethod.getInstance());
                        } else {
                            tv_pictags.setText(getString(R.string.pic_tag_text));
                        }
                    } else {
                        Message msg = baseHandler.obtainMessage();
                        msg.what = 1;
                        msg.obj = "加载标签信息失败，" + strMsg;
                        baseHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    Message msg = baseHandler.obtainMessage();
                    msg.what = 1;
                    msg.obj = "加载标签信息失败，" + e.getMessage();
                    baseHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * 获取图片赞列表
     */
    private void getPicZanInfo() {
        // Requests the top likers and adds one avatar view per returned user to layout_piczan.
        // When totalnum is over 6, a "more" icon is added at the end that opens the full liker
        // list; the row is shown only if at least one user came back.
        RequestParams params = new RequestParams();
        params.put("method", "chuanba_getimagetopzaninfo");
        params.put("v", "2.0");
        params.put("picid", String.valueOf(mPicId));
        params.put("imgviewmodel", Location.mMobileTypeImageViewModel);

        CBNet.post(params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    JSONObject jsonResponse = jsonObject.getJSONObject("response");
                    String code = jsonResponse.getString("code");
                    String strMsg = jsonResponse.getString("msg");
                    if (code.equals("0")) {
                        JSONObject jsonZaninfo = jsonResponse.getJSONObject("zaninfo");

                        JSONArray jsonUserList = jsonZaninfo.getJSONArray("userlist");
                        int intTotalNum = jsonZaninfo.getInt("totalnum");
                        if (jsonUserList.length() > 0) {
                            for (int i = 0; i < jsonUserList.length(); i++) {
                                JSONObject jsonUser = (JSONObject) jsonUserList.opt(i);
                                String _userId = jsonUser.getString("userid");
                                String _userIcon = jsonUser.getString("iconpic");

                                //动态添加用户头像
                                LinearLayout viewZanUserLayout = (LinearLayout) mInflater.inflate(R.layout.activity_pic_detail_zan_item, null);
                                UserIconImageView img_zanuser = (UserIconImageView) viewZanUserLayout.findViewById(R.id.img_zanuser);
                                img_zanuser.setIconUserId(_userId);
                                img_zanuser.setVIewUserId(userId);
                                // Each avatar knows both the liker's id and the viewer's id
                                // through the two setters before its image loads.
                                imageLoader.displayImage(Location.getInstance().formatImgUrl(_userIcon), img_zanuser, CBUIL.optionsUserIcon, imageLoaderListener);
                                layout_piczan.addView(viewZanUserLayout);
                            }

                            // Worked example: totalnum 9 with six users returned gives six avatars
                            // plus the more icon; totalnum 6 gives only the avatars.
                            if (intTotalNum > 6) {
                                //追加loadmore
                                ImageView imgview = new ImageView(mContext);
                                imgview.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                imgview.setBackgroundResource(R.drawable.pic_zan_more);
                                layout_piczan.addView(imgview);

                                //loadmore click
                                imgview.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Opens the full liker list for this picture starting from
                                        // 0.
                                        commonUtils.goPicZanUserList(mPicId, 0);
                                    }
                                });
                            }
                            layout_piczan.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Message msg = baseHandler.obtainMessage();
                        msg.what = 1;
                        msg.obj = "加载赞信息失败，" + strMsg;
                        baseHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    Message msg = baseHandler.obtainMessage();
                    msg.what = 1;
                    msg.obj = "加载赞信息失败，" + e.getMessage();
                    baseHandler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(Throwable e, String response) {
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * 获取图片评论
     */
    private void getPicCommentData() {
        // Loads one comment page after mLastId. isLoading is set before the post and cleared in
        // onFinish, so overlapping scroll callbacks start only one request. Each comment and its
        // replies are parsed into model objects and appended to mPicCommentList.
        if (!isLoading) {
            ll_loading.setVisibility(View.VISIBLE);
            isLoading = true;

            RequestParams params = new RequestParams();
            params.put("method", "chuanba_getimagecomment");
            params.put("v", "2.1");
            params.put("picid", String.valueOf(mPicId));
            // mLastId 0 asks for the first page; later calls pass the lastid returned by the
            // previous page.
            params.put("lastid", String.valueOf(mLastId));
            params.put("imgviewmodel", Location.mMobileTypeImageViewModel);

            CBNet.post(params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        JSONObject jsonResponse = jsonObject.getJSONObject("response");
                        String code = jsonResponse.getString("code");
                        String strMsg = jsonResponse.getString("msg");
                        if (code.equals("0")) {
                            JSONObject jsonCommentInfo = jsonResponse.getJSONObject("commentinfo");

                            JSONArray jsonArray = jsonCommentInfo.getJSONArray("commentlist");

                            List<CBPicComment> newlist = new ArrayList<CBPicComment>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonPicComment = (JSONObject) jsonArray.opt(i);
                                CBPicComment picComment = new CBPicComment();
                                picComment.setId(jsonPicComment.getInt("id"));
                                picComment.setCmtType(jsonPicComment.getInt("cmttype"));
                                picComment.setContent(jsonPicComment.getString("content"));
                                picComment.setMktime(jsonPicComment.getString("mktime"));
                                picComment.setUserId(jsonPicComment.getString("userid"));
                                picComment.setUserNickname(jsonPicComment.getString("nickname"));
                                picComment.setUserIcon(jsonPicComment.getString("iconpic"));

                                // replylist must be present on every comment, even as an empty
                                // array, or the whole page fails in the catch below.
                                JSONArray jsonReplyArray = jsonPicComment.getJSONArray("replylist");
                                List<CBPicCommentReply> _replyList = new ArrayList<CBPicCommentReply>();
                                if (jsonReplyArray.length() > 0) {
                                    for (int j = 0; j < jsonReplyArray.length(); j++) {
                                        JSONObject jsonReply = (JSONObject) jsonReplyArray.opt(j);
                                        CBPicCommentReply _reply = new CBPicCommentReply();
                                        _reply.setReplyId(jsonReply.getInt("replyid"));
                                        _reply.setContent(jsonReply.getString("content"));
                                        _reply.setMktime(jsonReply.getString("mktime"));
                                        _reply.setUserId(jsonReply.getString("userid"));
                                        _reply.setUserNickname(jsonReply.getString("nickname"));
                                        _reply.setReplyUserId(jsonReply.getString("replyuserid"));
                                        _reply.setReplyUserNickname(jsonReply.getString("replynickname"));
                                        _replyList.add(_reply);
                                    }
                                }
                                // Comments from the server always get a list, possibly empty;
                                // locally created comments set null instead, which getView and
                                // replyPicComment both handle.
                                picComment.setReplyList(_replyList);

                                newlist.add(picComment);
                            }

                            if (newlist.size() > 0) {
                                // New comments are appended after the existing ones; local inserts
                                // go to index 0 instead.
                                mPicCommentList.addAll(newlist);
                                // The first page resets the adapter on the list, while later pages
                                // only notify it, keeping the scroll position.
                                if (mLastId == 0) {
                                    //显示第一批评论
                                    lv_listview.setAdapter(adapter);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                if (mLastId == 0) {
                                    //显示第一批评论
                                    lv_listview.setAdapter(adapter);
                                } else {
                                    // An empty later page means nothing more is available, and the
                                    // user is told so.
                                    Toast.makeText(mContext, "已全部加载", Toast.LENGTH_SHORT).show();
                                }
                            }

                            if (mLastId == 0) {
                                // Only the first page's totalnum is taken; later pages never
                                // overwrite it, and local inserts raise it by one each.
                                mDataTotalNum = jsonCommentInfo.getInt("totalnum");
                            }

                            // A zero or negative lastid leaves the cursor where it is.
                            if (jsonCommentInfo.getInt("lastid") > 0) {
                                mLastId = jsonCommentInfo.getInt("lastid");
                            }
                        } else {
                            // A non-"0" code forwards the server's msg as is with what 1.
                            Message msg = baseHandler.obtainMessage();
                            msg.what = 1;
                            msg.obj = strMsg;
                            baseHandler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message msg = baseHandler.obtainMessage();
                        msg.what = 1;
                        msg.obj = "加载评论失败，" + e.getMessage();
                        baseHandler.sendMessage(msg);
                    }
                }

                @Override
                public void onFailure(Throwable e, String response) {
                    // Network failures send what 2 with no text.
                    Message msg = baseHandler.obtainMessage();
                    msg.what = 2;
                    baseHandler.sendMessage(msg);
                }

                @Override
                public void onFinish() {
                    // onFinish runs after success and after failure, so the spinner is hidden and
                    // the guard released either way.
                    ll_loading.setVisibility(View.GONE);
                    isLoading = false;
                }
            });
        }
    }

    /**
     * Combines on-demand paging with deferred avatar loading. While the list moves, isScrolling
     * makes getView show a placeholder icon; when scrolling stops, the visible rows' avatars are
     * loaded. Reaching the last row fetches the next page while fewer comments are loaded than
     * mDataTotalNum.
     */
    private void setOnScrollListener() {
        AbsListView.OnScrollListener customListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                        //手指离开并且滑行停止继续加载头像
                        try {
                            isScrolling = false;

                            // Maps visible children back to comments. List position 0 is the
                            // header, so when it is visible, child 0 is skipped. The comment index
                            // is startindex + i - 1: with startindex 0, child 1 is comment 0; with
                            // startindex 3, child 0 is comment 2.
                            int startindex = lv_listview.getFirstVisiblePosition();
                            int begin = 0;
                            if (startindex == 0) begin = 1;
                            int count = lv_listview.getChildCount();
                            for (int i = begin; i < count; i++) {
                                int currentpostion = startindex + i - 1;
                                // An index outside mPicCommentList throws, and the empty catch
                                // below ends this pass without loading the remaining avatars.
                                final CBPicComment comment = mPicCommentList.get(currentpostion);
                                UserIconImageView imgIcon = (UserIconImageView) lv_listview.getChildAt(i).findViewById(R.id.img_icon);
                                //设置查看用户id
                                imgIcon.setVIewUserId(userId);
                                imgIcon.setIconUserId(comment.getUserId());
                                // An empty icon URL shows the default face instead of calling the
                                // loader.
                                if (!TextUtils.isEmpty(comment.getUserIcon())) {
                                    imageLoader.displayImage(Location.getInstance().formatImgUrl(comment.getUserIcon()), imgIcon, CBUIL.optionsUserIcon, imageLoaderListener);
                                } else {
                                    imgIcon.setImageResource(R.drawable.sns_face_small);
                                }
                            }
                        } catch (Exception e) {
                        }
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        //手指滑动时
                        try {
                            // Touch scrolling and flinging both set the flag, so getView shows
                            // only the default face until the idle state.
                            isScrolling = true;
                        } catch (Exception e) {
                        }
                        break;
                    case SCROLL_STATE_FLING:
                        //手指快速滑动时
                        try {
                            isScrolling = true;
                        } catch (Exception e) {
                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //判断是否滚动到底部
                if (totalItemCount > 0 && totalItemCount - 1 < mDataTotalNum && (firstVisibleItem + visibleItemCount == totalItemCount)) {
                    // totalItemCount includes the header, so totalItemCount - 1 is the number of
                    // comments loaded. Example: mDataTotalNum 20 with 10 loaded gives
                    // totalItemCount 11; once firstVisibleItem 5 plus 6 visible reaches 11, the
                    // next page is requested.
                    if (!isLoading) {
                        getPicCommentData();
                    }
                }
            }
        };
        //共享imageloader对象(设置拖动ListView的时候暂停加载图片)
        PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, true, true, customListener);
        // The imageLoader pause listener stops loads during touch scrolling and flinging, then
        // passes every event on to customListener.
        lv_listview.setOnScrollListener(listener);
    }

    /**
     * Builds one reply line, "nickname 回复 parent：content  [time]", as a SpannableStringBuilder and
     * adds it as a new TextView to layout_replylist. getView calls it once per reply after
     * clearing that layout. Tapping the content starts a reply to this reply, and a long press
     * offers report or hide.
     */
    private void updateReplyUI(final int intCommendId, final int intReplyId, final String strReplyContent, final String strMkUserId, final String strMkUserNickName, final String strParentUserId, final String strParentNickName, final String strMkTime, LinearLayout layout_replylist) {
        try {
            SpannableStringBuilder spanable = new SpannableStringBuilder();

            //评论者
            if (!TextUtils.isEmpty(strMkUserNickName)) {
                // The nickname is always the first text, so its link span runs from 0 to the
                // nickname's length.
                spanable.append(strMkUserNickName);
                int intBegin = 0;
                int intEnd = intBegin + strMkUserNickName.length();
                spanable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        commonUtils.goUserIndex(strMkUserId);

                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        // Dark blue without underline is used for both name links in a reply line.
                        ds.setColor(mContext.getResources().getColor(R.color.darkblue));
                        ds.setUnderlineText(false);
                    }
                }, intBegin, intEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            //回复
            if (!TextUtils.isEmpty(strParentUserId)) {
                // The "回复" word and the second name appear only for replies that answer a person;
                // a reply with no parent user id shows just the author and the content.
                spanable.append("回复");

                if (!TextUtils.isEmpty(strParentNickName)) {
                    //被回复者
                    int intBegin = spanable.length();
                    // The begin index is taken before appending, so the span covers exactly the
                    // appended nickname.
                    int intEnd = intBegin + strParentNickName.length();
                    spanable.append(strParentNickName);
                    spanable.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            commonUtils.goUserIndex(strParentUserId);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setColor(mContext.getResources().getColor(R.color.darkblue));
                            ds.setUnderlineText(false);
                        }
                    }, intBegin, intEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            if (!TextUtils.isEmpty(strReplyContent)) {
                String str = "：" + strReplyContent + "  [" + strMkTime + "]";
                // showContent returns the formatted text, and the span range uses that result's
                // length rather than str's.
                SpannableString spanRiRuo = commonUtils.showContent(str);
                //回复者
                int intBegin = spanable.length();
                int intEnd = intBegin + spanRiRuo.length();
                spanable.append(spanRiRuo);
                spanable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // Tapping your own reply does nothing. Otherwise the reply target becomes
                        // this reply: the root stays the parent comment, so a successful answer is
                        // added to the same comment's reply list.
                        if (!userId.equalsIgnoreCase(strMkUserId)) {
                            mCurrentAction = ACTION_COMMENT_REPLY;
                            mCurrentActionRootId = intCommendId;
                            mCurrentActionCommentId = intReplyId;
                            mCurrentActionCommentUserId = strMkUserId;
                            mCurrentActionCommentUserNickname = strMkUserNickName;
                            setEditTextContent("");
                            String strHint = strReplyContent;
                            // Hints longer than 10 characters are cut to their first 10 followed
                            // by "...".
                            if (strHint.length() > 10) {
                                strHint = strHint.substring(0, 10) + "...";
                            }
                            setEditTextHint("回复：" + strHint);
                            showIMM();
                        }
                    }

                    // An empty updateDrawState without calling super keeps the content in the
                    // TextView's normal colour with no link styling.
                    @Override
                    public void updateDrawState(TextPaint ds) {
                    }
                }, intBegin, intEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            //动态添加回复
            final TextView tvReplyContent = new TextView(mContext);
            tvReplyContent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tvReplyContent.setPadding(0, 5, 0, 0);
            tvReplyContent.setTextSize(12);
            tvReplyContent.setTextColor(mContext.getResources().getColor(R.color.lightgray));
            tvReplyContent.setBackgroundResource(R.drawable.fensi_reply_item_bg);
            tvReplyContent.setText(spanable);
            tvReplyContent.setMovementMethod(LinkMovementMethod.getInstance());
            // Long press: the picture owner gets a report dialog that sends level "7". Users in
            // the comma-separated admin list get a hide dialog sending "6". Anyone else gets
            // nothing, and the press is still consumed.
            tvReplyContent.setOnLongClickListener(new OnLongClickListener() {
                // Listener fields keep the chosen cause between the choice callback and the
                // confirm button; each long press starts again from the first cause.
                String[] showLevelCause = getResources().getStringArray(R.array.comment_showlevel_cause);
                String selectCause = "";
                String showLevel = "";

                @Override
                public boolean onLongClick(View v) {
                    String strTitle = strReplyContent;
                    if (strTitle.length() > 10) {
                        strTitle = strTitle.substring(0, 10);
                    }
                    selectCause = showLevelCause[0];
                    String strAdminUserIds = userUtils.getCmsAdminUserId();

                    if (userId.equals(mPicUserId)) {
                        showLevel = "7";
                        strTitle = "举报“" + strTitle + "”为：";
                    } else {
                        // The list and id are both wrapped in commas so only whole ids match. With
                        // the list "3,15,27", user "15" finds ",15," in ",3,15,27,", while user
                        // "1" does not match inside "15".
                        if (("," + strAdminUserIds + ",").indexOf("," + userId + ",") < 0) {
                            return true;
                        } else {
                            showLevel = "6";
                            strTitle = "屏蔽“" + strTitle + "”为：";
                        }
                    }

                    new AlertDialog.Builder(mContext).setTitle(strTitle)
                            .setSingleChoiceItems(R.array.comment_showlevel_cause, 0,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            selectCause = showLevelCause[whichButton];
                                        }
                                    }
                            )
                            .setPositiveButton("确 定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Sends the reply's own id with the chosen level and cause; on
                                    // success this reply line's text is replaced.
                                    updateCommentShowLevel(intReplyId, showLevel, selectCause, userId, tvReplyContent);
                                }
                            })
                            .setNegativeButton("取 消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            })
                            .create().show();

                    return true;
                }
            });

            // Appended after any reply lines already in the layout, so replies keep their list
            // order.
            layout_replylist.addView(tvReplyContent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the base class when the send button is pressed. Empty input gets a prompt, and
     * text containing a filtered word gets a warning. Otherwise mCurrentAction decides between a
     * new comment and a reply; any exception is swallowed.
     */
    @Override
    protected void sendClick() {
        try {
            String strContent = getEditTextContent();
            if (!TextUtils.isEmpty(strContent)) {
                //过滤
                String strFilterWord = new WordFilterUtil(mContext).findWord(strContent);
                // A null result from findWord means no filtered word was found and the text may be
                // sent.
                if (strFilterWord == null) {
                    if (mCurrentAction == ACTION_COMMENT) {
                        createPicComment(strContent);
                    }
                    if (mCurrentAction == ACTION_COMMENT_REPLY) {
                        replyPicComment(strContent);
                    }
                } else {
                    Toast.makeText(mContext, getString(R.string.filterword_tip), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(mContext, "不打算写点什么？", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 发表图片评论
     */
    private void createPicComment(final String strMsgContent) {
        // Posts a new comment on the picture, guarded by isSending, which is set in onStart and
        // cleared in onFinish. On a "0" code a local comment is inserted at the top, the counters
        // grow and the list scrolls up. Other codes and network failures send a what 1 message
        // with the start of the text.
        if (!isSending) {
            RequestParams params = new RequestParams();
            params.put("method", "chuanba_savecomment");
            params.put("v", "2.0");
            params.put("picid", String.valueOf(mPicId));
            params.put("userid", userId);
            params.put("content", strMsgContent);
            params.put("sign", userSign);

            CBNet.post(params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    isSending = true;
                    showProgressDialog();
                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        JSONObject jsonResponse = jsonObject.getJSONObject("response");
                        String code = jsonResponse.getString("code");
                        if (code.equals("0")) {
                            //添加评论
                            CBPicComment picComment = new CBPicComment();
                            // The local copy has id 0 and the time "刚刚" because the response is
                            // not read for the new comment's real id or time.
                            picComment.setId(0);
                            picComment.setContent(strMsgContent);
                            picComment.setMktime("刚刚");
                            picComment.setUserId(userId);
                            picComment.setUserNickname(userUtils.getUserNickName());
                            picComment.setUserIcon(userUtils.getUserIconUrl());
                            picComment.setReplyList(null);
                            // Index 0 puts the new comment first, above all loaded pages.
                            mPicCommentList.add(0, picComment);
                            adapter.notifyDataSetChanged();
                            // Raising mDataTotalNum keeps the paging check in onScroll in step
                            // with the extra row.
                            mDataTotalNum += 1;

                            //评论数+1
                            mPicCommentNum += 1;
                            // The picture's comment counter is updated from the field rather than
                            // reparsed from the view.
                            tv_comentnum.setText(String.valueOf(mPicCommentNum));

                            //0.1秒后scroll往listview顶部
                            baseHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // After 100 ms the list has rebuilt, and position 1, the first
                                    // comment under the header, is placed 100 pixels from the top.
                                    lv_listview.setSelectionFromTop(1, 100);
                                }
                            }, 100);
                            //还原普通行为
                            resumeDefaultAction();
                        } else {
                            // Worked example: a 15-character comment is shown in the failure
                            // message as its first 10 characters followed by "...".
                            String str = strMsgContent;
                            if (strMsgContent.length() > 10) {
                                str = strMsgContent.substring(0, 10) + "...";
                            }
                            Message msg = baseHandler.obtainMessage();
                            msg.what = 1;
                            msg.obj = "评论照片失败：" + str;
                            baseHandler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onFailure(Throwable e, String response) {
                    String str = strMsgContent;
                    if (strMsgContent.length() > 10) {
                        str = strMsgContent.substring(0, 10) + "...";
                    }
                    Message msg = baseHandler.obtainMessage();
                    msg.what = 1;
                    msg.obj = "评论照片失败：" + str;
                    baseHandler.sendMessage(msg);
                }

                @Override
                public void onFinish() {
                    isSending = false;
                    dismissProgressDialog();
                }
            });
        }
    }

    private void replyPicComment(final String strMsgContent) {
        if(!isSending) {
            // The reply target is copied into finals before the post, so taps on other rows while
            // the request runs do not change where this reply is filed.
            final int intRootId = mCurrentActionRootId;
            final int intParentMsgId = mCurrentActionCommentId;
            final String strParentMsgUserId = mCurrentActionCommentUserId;
            final String strParentMsgUserNickname = mCurrentActionCommentUserNickname;

            RequestParams params = new RequestParams();
            params.put("method", "chuanba_addcommenreply");
            params.put("v", "2.0");
            // The server receives the id of the comment or reply being answered, not the root
            // comment id.
            params.put("commentid", String.valueOf(intParentMsgId));
            params.put("userid", userId);
            params.put("content", strMsgContent);
            params.put("sign", userSign);

            CBNet.post(params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        JSONObject jsonResponse = jsonObject.getJSONObject("response");
                        String code = jsonResponse.getString("code");
                        if (code.equals("0")) {
                            //评论数+1
                            mPicCommentNum += 1;
                            tv_comentnum.setText(String.valueOf(mPicCommentNum));

                            // Only the first comment whose id equals the saved root id receives
                            // the local reply; if none matches, the counter is still raised but no
                            // reply line appears.
                            for (int i = 0; i < mPicCommentList.size(); i++) {
                                CBPicComment _picComment = mPicCommentList.get(i);
                                if (_picComment.getId() != intRootId) {
                                    continue;
                                }
                                List<CBPicCommentReply> _replyList = _picComment.getReplyList();
                                // Comments created locally carry a null reply list, so one is
                                // created here before adding.
                                if (_replyList == null) {
                                    _replyList = new ArrayList<CBPicCommentReply>();
                                }
                                CBPicCommentReply _reply = new CBPicCommentReply();
                                _reply.setReplyId(0);
                                _reply.setContent(strMsgContent);
                                _reply.setMktime("刚刚");
                                _reply.setUserId(userId);
                                _reply.setUserNickname(userUtils.getUserNickName());
                                _reply.setReplyUserId(strParentMsgUserId);
                                _reply.setReplyUserNickname(strParentMsgUserNickname);
                                _replyList.add(_reply);
                                _picComment.setReplyList(_replyList);
                                adapter.notifyDataSetChanged();
                                break;
                            }

                            //还原普通行为
                            resumeDefaultAction();
                        } else {
                            String str = strMsgContent;
                            if (strMsgContent.length() > 10) {
                                str = strMsgContent.substring(0, 10) + "...";
                            }
                            // A non-"0" code here is shown directly as a toast, while network
                            // failures go through baseHandler.
                            Toast.makeText(mContext, "回复评论失败：" + str, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onFailure(Throwable e, String response) {
                    String str = strMsgContent;
                    if (strMsgContent.length() > 10) {
                        str = strMsgContent.substring(0, 10) + "...";
                    }
                    Message msg = baseHandler.obtainMessage();
                    msg.what = 1;
                    msg.obj = "回复评论失败：" + str;
                    baseHandler.sendMessage(msg);
                }

                @Override
                public void onStart(){
                    isSending = true;
                    showProgressDialog();
                }

                public void onFinish(){
                    isSending = false;
                    dismissProgressDialog();
                }
            });
        }
    }

    /**
     * Opens a dialog with a grid of selectable tags from GridViewTagsAdapter. Save builds the tag
     * string and a comment text from the selected tags, raises or adds local tag counts, redraws
     * the tag line and calls savePicTag; with nothing selected the dialog stays open.
     */
    private void openAddPicTagDialog() {
        try {
            final View viewAlert = LayoutInflater.from(mContext).inflate(R.layout.alert_dialog_addpictag, null);
            final AlertDialog alert = new AlertDialog.Builder(mContext).create();
            alert.setView(viewAlert, 0, 0, 0, 0);
            // The dialog is shown before its window attributes are changed, then widened to full
            // width and centred.
            alert.show();
            Window dialogWindow = alert.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();

            lp.width = WindowManager.LayoutParams.FILL_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

            dialogWindow.setAttributes(lp);
            dialogWindow.setGravity(Gravity.CENTER);

            GridView gridview_pictags = (GridView) viewAlert.findViewById(R.id.gridview_pictags);
            //设置GridView高度
            Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
            // The grid gets 60% of the screen height, for example 768 pixels on a 1280-pixel
            // screen.
            int h = (int) (display.getHeight() * 0.6);
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) gridview_pictags.getLayoutParams();
            linearParams.height = h; //指定具体高度
            gridview_pictags.setLayoutParams(linearParams);

            final GridViewTagsAdapter tagsAdapert = new GridViewTagsAdapter(mContext);
            gridview_pictags.setAdapter(tagsAdapert);

            Button btn_save = (Button) viewAlert.findViewById(R.id.alert_btn_save);
            Button btn_quxiao = (Button) viewAlert.findViewById(R.id.alert_btn_quxiao);

            btn_save.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    try {
                        String strCommentContent = "给你加了标签：";

                        String strSelTags = "";
                        // Reads the adapter's cbTagList field directly and keeps only the tags
                        // whose select state is true.
                        List<CBTag> tagList = tagsAdapert.cbTagList;
                        for (CBTag tag : tagList) {
                            if (tag.getSelectState()) {
                                if (TextUtils.isEmpty(strSelTags)) {
                                    // Format is "id$name", joined with "#". Tags 3 "A" and 8 "B"
                                    // give "3$A#8$B", and the comment text becomes the prefix
                                    // followed by "A，B".
                                    strSelTags = String.valueOf(tag.getTagId()) + "$" + tag.getTagName();

                                    //添加到评论
                                    strCommentContent += tag.getTagName();
                                } else {
                                    strSelTags += "#" + String.valueOf(tag.getTagId()) + "$" + tag.getTagName();

                                    //添加到评论
                                    strCommentContent += "，" + tag.getTagName();
                                }

                                //界面
                                boolean blnExists = false;
                                // A tag already on the picture has its local count raised by one;
                                // a new one is appended with a count of 1.
                                for (CBTag _tag : cbTagList) {
                                    if (_tag.getTagId() != tag.getTagId()) {
                                        continue;
                                    }
                                    int intTagNum = _tag.getTagCount();
                                    _tag.setTagCount(++intTagNum);
                                    blnExists = true;
                                    break;
                                }

                                if (!blnExists) {
                                    CBTag _tag = new CBTag();
                                    _tag.setTagId(tag.getTagId());
                                    _tag.setTagName(tag.getTagName());
                                    _tag.setTagCount(1);

                                    cbTagList.add(_tag);
                                }
                            }
                        }

                        if (!TextUtils.isEmpty(strSelTags)) {
                            //刷新下标签UI
                            if (cbTagList.size() > 0) {
                                // Redraws the tag line from cbTagList after the counts have
                                // changed.
                                tv_pictags.setText(new PicTagUtil(mContext).formatPicTag(cbTagList));
                                //处理标签可点击
                                tv_pictags.setMovementMethod(LinkMovementMethod.getInstance());
                            }
                            //保存标签
                            savePicTag(strSelTags, strCommentContent);
                            alert.dismiss();
                        } else {
                            Toast.makeText(mContext, "请选择标签！", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                    }
                }
            });


            btn_quxiao.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    alert.dismiss();
                }
            });
        } catch (Exception e) {
        }
    }

    /*
     * 保存照片标签
     */
    private void savePicTag(String picTags, String strCommentContent) {
        // Only when the network is available: inserts the tag comment at the top of the list as a
        // local comment, then posts the tags. The local comment and tag counts remain whatever the
        // server answers; offline use sends a what 2 message instead.
        try {
            CBNet cbNet = new CBNet(mContext);
            if (cbNet.networkIsAvailable()) {
                //添加评论
                CBPicComment picComment = new CBPicComment();
                // Built like the local comment in createPicComment, with id 0, "刚刚" and the
                // viewer's own name and icon.
                picComment.setId(0);
                picComment.setContent(strCommentContent);
                picComment.setMktime("刚刚");
                picComment.setUserId(userId);
                picComment.setUserNickname(userUtils.getUserNickName());
                picComment.setUserIcon(userUtils.getUserIconUrl());
                picComment.setReplyList(null);
                mPicCommentList.add(0, picComment);
                adapter.notifyDataSetChanged();
                mDataTotalNum += 1;

                RequestParams params = new RequestParams();
                params.put("method", "chuanba_createpictag");
                params.put("v", "2.0");
                params.put("picid", String.valueOf(mPicId));
                params.put("userid", userId);
                params.put("tags", picTags);

                CBNet.post(params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        try {
                            JSONObject jsonResponse = jsonObject.getJSONObject("response");
                            jsonResponse.getString("code").equals("0");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                    }

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onFinish() {
                    }
                });
            } else {
                Message msg = baseHandler.obtainMessage();
                msg.what = 2;
                baseHandler.sendMessage(msg);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Likes the picture once per screen. It checks the network, refuses if mHasZan is already "1",
     * then updates the UI first and posts the like. The request's result is not applied to the
     * screen, and a failure only prints its trace.
     */
    private void zanPic() {
        try {
            CBNet cbNet = new CBNet(mContext);
            if (cbNet.networkIsAvailable()) {
                if (mHasZan.equals("1")) {
                    Toast.makeText(mContext, "你已经赞过了", Toast.LENGTH_SHORT).show();
                } else {
                    //刷新赞UI
                    mHasZan = "1";

                    //动态添加喜欢的用户头像
                    LinearLayout viewZanUserLayout = (LinearLayout) mInflater.inflate(R.layout.activity_pic_detail_zan_item, null);
                    // The viewer's own avatar goes in front of the existing likers at index 0.
                    UserIconImageView img_zanuser = (UserIconImageView) viewZanUserLayout.findViewById(R.id.img_zanuser);
                    img_zanuser.setIconUserId(userId);
                    img_zanuser.setVIewUserId(userId);
                    imageLoader.displayImage(Location.getInstance().formatImgUrl(userUtils.getUserIconUrl()), img_zanuser, CBUIL.optionsUserIcon, imageLoaderListener);
                    layout_piczan.addView(viewZanUserLayout, 0);
                    // The current like count is read back from the counter text; a non-numeric
                    // text throws and the outer catch ends the method.
                    int intZanNum = Integer.parseInt(tv_zannum.getText().toString());

                    ++intZanNum;
                    // Keeps at most six avatars plus the more icon. At the 7th like the row has 6
                    // avatars plus the new one, so the last avatar is removed and the more icon is
                    // appended, leaving 6 avatars and the icon.
                    if (intZanNum == 7) {
                        //需要加更多图标
                        if (layout_piczan.getChildCount() >= 6) {
                            // Only avatars are in the row at this point, so removing the last
                            // child drops the oldest avatar shown.
                            layout_piczan.removeViewAt(layout_piczan.getChildCount() - 1);
                        }

                        //追加loadmore
                        ImageView imgview = new ImageView(mContext);
                        imgview.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        imgview.setBackgroundResource(R.drawable.pic_zan_more);
                        layout_piczan.addView(imgview);

                        //loadmore click
                        imgview.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                commonUtils.goPicZanUserList(mPicId, 0);
                            }
                        });
                    } else if (intZanNum > 7) {
                        // Past seven likes the more icon is already last, so the child just before
                        // it, the last avatar, is removed. Example: 8th like gives 8 children, and
                        // index 6 is removed.
                        if (layout_piczan.getChildCount() > 6) {
                            //移出更多图标前的最后一个用户头像
                            layout_piczan.removeViewAt(layout_piczan.getChildCount() - 2);
                        }
                    }
                    // Makes the row visible even when the picture had no likers before.
                    layout_piczan.setVisibility(View.VISIBLE);
                    tv_zannum.setText(String.valueOf(intZanNum));

                    RequestParams params = new RequestParams();
                    params.put("method", "chuanba_updatezannum");
                    params.put("v", "2.0");
                    params.put("picid", String.valueOf(mPicId));
                    params.put("userid", userId);

                    CBNet.post(params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            try {
                                JSONObject jsonResponse = jsonObject.getJSONObject("response");
                                jsonResponse.getString("code").equals("0");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Throwable e, String response) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onFinish() {
                        }
                    });
                }
            } else {
                Message msg = baseHandler.obtainMessage();
                msg.what = 2;
                baseHandler.sendMessage(msg);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Posts a new show level and cause for the comment or reply with the given id. The caller
     * passes the viewer's id as mkUserId, and it is sent as userid. On a "0" code baseHandler gets
     * what 0 with the success text and the TextView's text is replaced; other codes send what 1.
     */
    private void updateCommentShowLevel(int commentId, String showLevel, String cause, String mkUserId, final TextView tv_content) {
        RequestParams params = new RequestParams();
        params.put("method", "chuanba_updatecommentshowlevel");
        params.put("v", "2.0");
        params.put("commentid", String.valueOf(commentId));
        params.put("showlevel", showLevel);
        params.put("cause", cause);
        params.put("userid", mkUserId);
        params.put("sign", userSign);
        CBNet.post(params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    JSONObject jsonResponse = jsonObject.getJSONObject("response");
                    String code = jsonResponse.getString("code");
                    if (code.equals("0")) {
                        Message msg = baseHandler.obtainMessage();
                        msg.what = 0;
                        msg.obj = getString(R.string.update_comment_showlevel_ok);
                        baseHandler.sendMessage(msg);

                        //更新评论内容
                        tv_content.setText("已被举报/屏蔽");
                    } else {
                        Message msg = baseHandler.obtainMessage();
                        msg.what = 1;
                        msg.obj = getString(R.string.update_comment_showlevel_fail);
                        baseHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable e, String response) {
                Message msg = baseHandler.obtainMessage();
                msg.what = 2;
                baseHandler.sendMessage(msg);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Builds the "more" popup after the detail response. The favourite row is always counted, the
     * delete row appears for the owner, and the hide row follows the show level rules. i counts
     * the visible rows and picks a fixed pixel height; each row's click handler is attached here.
     */
    public void createPopWindow() {
        view_pop = mInflater.inflate(R.layout.activity_picdetail_popwindow, null);
        m_popupWindow = new PopupWindow(PicDetailActivity.this);
        m_popupWindow.setContentView(view_pop);
        m_popupWindow.setOutsideTouchable(true);
        m_popupWindow.setFocusable(true);
        m_popupWindow.setTouchable(true);
        m_popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_bg));
        // Dismisses on touches outside the popup and returns false so the event is still delivered
        // normally.
        m_popupWindow.setTouchInterceptor(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    m_popupWindow.dismiss();
                }
                return false;
            }
        });

        // i can only be 1, 2 or 3, since the delete row and the hide row each add at most one.
        int i = 1;  //include 收藏
        LinearLayout layout_hide = (LinearLayout) view_pop.findViewById(R.id.detail_layout_pop_hide);
        LinearLayout layout_delete = (LinearLayout) view_pop.findViewById(R.id.detail_layout_pop_delete);
        LinearLayout layout_shoucang = (LinearLayout) view_pop.findViewById(R.id.detail_layout_pop_shoucang);

        //收藏图标
        tv_popwindow_shoucang = (TextView) view_pop.findViewById(R.id.tv_popwindow_shoucang);
        // Must come after tv_popwindow_shoucang is found, because setShouCangState writes to that
        // view.
        setShouCangState(mHasFavorite);

        String strAdminUserIds = userUtils.getCmsAdminUserId();
        if (userId.equals(mPicUserId)) {
            //user本人可以删除
            layout_delete.setVisibility(View.VISIBLE);
            // Owner deletion counts toward the popup height.
            i++;
        }

        // At show level 4 the hide row depends only on a numeric user id of at most 15, and the
        // admin list is not checked. A non-numeric userId throws here, and the caller's catch
        // reports it as a failed detail load.
        if (mPicShowLevel == 4) {
            //仅支持用户ID不大于15的用户屏蔽
            if (Integer.parseInt(userId) <= 15) {
                layout_hide.setVisibility(View.VISIBLE);
                i++;
            }
        } else if (("," + strAdminUserIds + ",").indexOf("," + userId + ",") >= 0) {
            // The same comma-wrapped whole-id match as in the long-press handlers.
            layout_hide.setVisibility(View.VISIBLE);
            i++;
        }

        m_popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        m_popupWindow.setWidth(220);
        // Fixed heights in pixels: one row 120, two rows 175, three rows 255, all with width 220.
        if (i == 1) {
            m_popupWindow.setHeight(120);
        } else if (i == 2) {
            m_popupWindow.setHeight(175);
        } else if (i == 3) {
            m_popupWindow.setHeight(255);
        }

        layout_hide.setOnClickListener(new OnClickListener() {
            // The cause list is read once per popup, and selectCause is reset to its first entry
            // on each click.
            String[] showLevelCause = getResources().getStringArray(R.array.pic_showlevel_cause);
            String selectCause = "";
            @Override
            public void onClick(View v) {
                selectCause = showLevelCause[0];

                //隐藏
                new AlertDialog.Builder(mContext).setTitle("这张照片是：")
                        .setSingleChoiceItems(R.array.pic_showlevel_cause, 0,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        selectCause = showLevelCause[whichButton];
                                    }
                                }
                        )
                        .setPositiveButton("确 定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Hiding goes through moreOperation with the chosen cause; both
                                // dialog buttons also close the popup.
                                moreOperation(selectCause);
                                m_popupWindow.dismiss();
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("取 消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                m_popupWindow.dismiss();
                                dialog.cancel();
                            }
                        })
                        .create().show();
            }
        });

        layout_delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //删除
                Dialog dialog = new AlertDialog.Builder(mContext)
                        .setMessage("\n请确定是否删除？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // "用户删除" is the cause moreOperation compares against to pick the
                                // delete success text.
                                moreOperation("用户删除");
                                m_popupWindow.dismiss();
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                m_popupWindow.dismiss();
                                dialog.cancel();
                            }
                        }).create();
                dialog.show();
            }
        });

        layout_shoucang.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    //收藏
                    if (mHasFavorite.equalsIgnoreCase("1")) {
                        // mHasFavorite "1" means the picture is already a favourite, so the row
                        // removes it; any other value adds it.
                        shouCangPicCancel();
                    } else {
                        shouCangPic();
                    }
                    m_popupWindow.dismiss();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Adds the picture to the viewer's favourites when the network is available; offline it does
     * nothing and sends no message. A "0" code sends a what 1 message and switches the row to its
     * cancel state; other codes and failures send the failure text.
     */
    private void shouCangPic() {
        CBNet cbNet = new CBNet(mContext);
        if (cbNet.networkIsAvailable()) {
            RequestParams params = new RequestParams();
            params.put("method", "chuanba_addfavorite");
            params.put("v", "2.0");
            params.put("picid", String.valueOf(mPicId));
            params.put("userid", userId);
            params.put("sign", userSign);

            CBNet.post(params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        JSONObject jsonResponse = jsonObject.getJSONObject("response");
                        String code = jsonResponse.getString("code");
                        if (code.equals("0")) {
                            Message msg = baseHandler.obtainMessage();
                            msg.what = 1;
                            msg.obj = "收藏成功";
                            baseHandler.sendMessage(msg);

                            //UI
                            setShouCangState("1");
                        } else {
                            Message msg = baseHandler.obtainMessage();
                            msg.what = 1;
                            msg.obj = getString(R.string.pic_soucang_fail);
                            baseHandler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable e, String response) {
                    Message msg = baseHandler.obtainMessage();
                    msg.what = 1;
                    msg.obj = getString(R.string.pic_soucang_fail);
                    baseHandler.sendMessage(msg);
                }
            });
        }
    }

    /**
     * Counterpart of shouCangPic: removes the favourite and on a "0" code switches the row back to
     * its add state, with the same message and offline behaviour.
     */
    private void shouCangPicCancel() {
        CBNet cbNet = new CBNet(mContext);
        if (cbNet.networkIsAvailable()) {
            RequestParams params = new RequestParams();
            params.put("method", "chuanba_deletefavorite");
            params.put("v", "2.0");
            params.put("picid", String.valueOf(mPicId));
            params.put("userid", userId);
            params.put("sign", userSign);

            CBNet.post(params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        JSONObject jsonResponse = jsonObject.getJSONObject("response");
                        String code = jsonResponse.getString("code");
                        if (code.equals("0")) {
                            Message msg = baseHandler.obtainMessage();
                            msg.what = 1;
                            msg.obj = "好了，取消收藏啦";
                            baseHandler.sendMessage(msg);

                            //UI
                            setShouCangState("0");
                        } else {
                            Message msg = baseHandler.obtainMessage();
                            msg.what = 1;
                            msg.obj = getString(R.string.pic_cancel_soucang_fail);
                            baseHandler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable e, String response) {
                    Message msg = baseHandler.obtainMessage();
                    msg.what = 1;
                    msg.obj = getString(R.string.pic_cancel_soucang_fail);
                    baseHandler.sendMessage(msg);
                }
            });
        }
    }

    /**
     * Only "1" and "0" change the row and mHasFavorite. Any other value, including a missing
     * detail field, leaves both untouched, and a null argument throws.
     */
    private void setShouCangState(String strHasFavorite) {
        if (strHasFavorite.equalsIgnoreCase("1")) {
            mHasFavorite = "1";
            tv_popwindow_shoucang.setText("取消收藏");
            Drawable icon_shoucang_cancel = getResources().getDrawable(R.drawable.icon_shoucang_cancel);
            // setCompoundDrawables draws nothing without bounds, so the bounds are set to the
            // drawable's minimum size first.
            icon_shoucang_cancel.setBounds(0, 0, icon_shoucang_cancel.getMinimumWidth(), icon_shoucang_cancel.getMinimumHeight());
            tv_popwindow_shoucang.setCompoundDrawables(icon_shoucang_cancel, null, null, null);  //设置左图标
        } else if (strHasFavorite.equalsIgnoreCase("0")) {
            mHasFavorite = "0";
            tv_popwindow_shoucang.setText("收藏");
            Drawable icon_shoucang = getResources().getDrawable(R.drawable.icon_shoucang);
            icon_shoucang.setBounds(0, 0, icon_shoucang.getMinimumWidth(), icon_shoucang.getMinimumHeight());
            tv_popwindow_shoucang.setCompoundDrawables(icon_shoucang, null, null, null);  //设置左图标
        }
    }

    /**
     * 图片更多操作
     */
    private void moreOperation(String cause) {
        // Posts a picture show-level change with the given cause and the viewer's id for both
        // hiding and deleting. On a "0" code the success text depends on whether the cause is the
        // delete string; other codes send what 1 with no text, and network failures or offline use
        // send what 2.
        CBNet cbNet = new CBNet(mContext);
        if (cbNet.networkIsAvailable()) {
            try {
                RequestParams params = new RequestParams();
                params.put("method", "chuanba_updatepicshowlevel");
                params.put("v", "2.0");
                params.put("picid", String.valueOf(mPicId));
                params.put("userid", userId);
                params.put("cause", cause);
                params.put("sign", userSign);

                CBNet.post(params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        try {
                            JSONObject jsonResponse = jsonObject.getJSONObject("response");
                            String code = jsonResponse.getString("code");
                            if (code.equals("0")) {
                                Message msg = baseHandler.obtainMessage();
                                msg.what = 1;
                                // Only this exact string picks the delete message; every hide
                                // cause gets the hide message.
                                if (cause.equals("用户删除")) {
                                    msg.obj = getString(R.string.pic_pop_delete_ok);
                                } else {
                                    msg.obj = getString(R.string.pic_pop_hide_ok);
                                }
                                baseHandler.sendMessage(msg);
                            } else {
                                Message msg = baseHandler.obtainMessage();
                                msg.what = 1;
                                baseHandler.sendMessage(msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                        Message msg = baseHandler.obtainMessage();
                        msg.what = 2;
                        baseHandler.sendMessage(msg);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Message msg = baseHandler.obtainMessage();
            msg.what = 2;
            baseHandler.sendMessage(msg);
        }
    }

    private void resumeDefaultAction() {
        // Returns the input to plain comment mode. The mCurrentActionRootId and related fields are
        // left as they are, since the next reply tap overwrites them.
        mCurrentAction = ACTION_COMMENT;
        setEditTextContent("");
        setEditTextHint("评论照片...");
        hideSoftInput();
    }

    /**
     * The base class's scroll-to-bottom hook is left empty on this screen.
     */
    @Override
    protected void scrollViewBottom() {
    }

    /**
     * Base class hook run when the soft keyboard appears; here it may show the one-time civility
     * reminder.
     */
    @Override
    protected void softInputShowDo() {
        //显示文明用语提醒
        wenMingCommentAlert();
    }

    /**
     * Shows the civility reminder once per user, while the saved flag for userId is false.
     * Pressing OK saves the flag, closes the dialog and reopens the keyboard after 200 ms; outside
     * touches do not close it.
     */
    private void wenMingCommentAlert() {
        //首次评论显示提醒
        if (!userUtils.getKnowWenMingYongYu(userId)) {
            // The shared send-message dialog layout is reused, with both follow buttons hidden and
            // only OK shown.
            final View viewAlert = LayoutInflater.from(mContext).inflate(R.layout.alert_dialog_sendmsg, null);
            final Dialog alert = new Dialog(mContext, R.style.alertDialog);
            alert.setContentView(viewAlert);
            alert.setCanceledOnTouchOutside(false);
            alert.show();
            Window dialogWindow = alert.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();

            lp.width = WindowManager.LayoutParams.FILL_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

            dialogWindow.setAttributes(lp);
            dialogWindow.setGravity(Gravity.CENTER);

            TextView tv_title = (TextView) viewAlert.findViewById(R.id.sendmsg_tv_title);
            TextView tv_conten = (TextView) viewAlert.findViewById(R.id.sendmsg_tv_content);
            Button btn_follow = (Button) viewAlert.findViewById(R.id.sendmsg_btn_follow);
            Button btn_unfollow = (Button) viewAlert.findViewById(R.id.sendmsg_btn_unfollow);
            Button btn_ok = (Button) viewAlert.findViewById(R.id.sendmsg_btn_ok);

            String strTitle = "温馨提示";
            String strContent = "请注意文明用语，不文明用语将被屏蔽、封号！";

            btn_follow.setVisibility(View.GONE);
            btn_unfollow.setVisibility(View.GONE);

            btn_ok.setVisibility(View.VISIBLE);

            tv_title.setText(strTitle);
            tv_conten.setText(strContent);

            btn_ok.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Stored per user id, so a different account on the same device sees the
                    // reminder again.
                    userUtils.saveKnowWenMingYongYu(userId, true);
                    alert.dismiss();

                    //弹出输入框
                    baseHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The delay lets the dialog close before the keyboard is requested.
                            showIMM();
                        }
                    }, 200);
                }
            });
        }
    }

    /**
     * Sends the gift at position in mGiftArray after the score and mutual-follow checks and a
     * confirmation. On success a gift comment is added at the top of the list.
     */
    @Override
    protected void sendGift(int position) {
        try {
            // mGiftArray comes from getGiftData; a missing entry or key throws and the outer catch
            // ends the method with no message.
            JSONObject jsonObject = (JSONObject) mGiftArray.opt(position);
            final String strGiftId = jsonObject.getString("id");
            final String strGiftImgUrl = jsonObject.getString("icon");
            final String strGiftName = jsonObject.getString("name");
            final String strCost = jsonObject.getString("price");
            final String strUnit = jsonObject.getString("unit");
            final String strNeedBothGZ = jsonObject.getString("needbothguanzhu");

            // Price is a string compared as an integer with the viewer's score. For example, price
            // "50" with score 30 shows the "not enough points" toast; a non-numeric price throws
            // and is swallowed.
            if (Integer.valueOf(strCost) > mViewUserScore) {
                Toast.makeText(mContext, "积分不够了～", Toast.LENGTH_SHORT).show();
            } else {
                // A gift marked "true" for mutual following is refused only while mBothGZ is
                // "false"; both checks ignore case.
                if (strNeedBothGZ.equalsIgnoreCase("true") && mBothGZ.equalsIgnoreCase("false")) {
                    Toast.makeText(mContext, strGiftName + "是亲密礼物，只有相互关注的好友才能赠送哦～", Toast.LENGTH_SHORT).show();
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                    // The confirmation text names the unit, gift and point cost before anything is
                    // sent.
                    alert.setMessage("确定送出一" + strUnit + strGiftName + "？（将扣减" + strCost + "积分，你的等级将重新计算）")
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();

                                            RequestParams params = new RequestParams();
                                            params.put("method", "chuanba_sendscoregift");
                                            params.put("v", "2.0");
                                            params.put("userid", userId);
                                            params.put("picid", String.valueOf(mPicId));
                                            params.put("giftid", strGiftId);
                                            params.put("giftqty", "1");
                                            // This request signs with Users.getEcryptSign on a new
                                            // Users instance instead of the userSign field used
                                            // elsewhere.
                                            params.put("sign", new Users(mContext).getEcryptSign());

                                            CBNet.post(params, new JsonHttpResponseHandler() {
                                                @Override
                                                public void onSuccess(JSONObject jsonObject) {
                                                    try {
                                                        JSONObject jsonResponse = jsonObject.getJSONObject("response");
                                                        String code = jsonResponse.getString("code");
                                                        String strMsg = jsonResponse.getString("msg");
                                                        if (code.equals("0")) {
                                                            //添加评论
                                                            CBPicComment picComment = new CBPicComment();
                                                            picComment.setId(0);
                                                            // Gift comments store "text]][[iconURL". getView
                                                            // splits at the four-character marker, showing the
                                                            // text and loading the icon after it.
                                                            String strContent = "给你送了礼物：1" + strUnit + strGiftName + "]][[" + strGiftImgUrl;
                                                            picComment.setContent(strContent);
                                                            // Type 255 is what getView checks to use the yellow
                                                            // text and the icon loading path.
                                                            picComment.setCmtType(255);
                                                            picComment.setMktime("刚刚");
                                                            picComment.setUserId(userId);
                                                            picComment.setUserNickname(userUtils.getUserNickName());
                                                            picComment.setUserIcon(userUtils.getUserIconUrl());
                                                            picComment.setReplyList(null);
                                                            // Like other local inserts, the gift comment goes to
                                                            // the top and mDataTotalNum grows by one.
                                                            mPicCommentList.add(0, picComment);
                                                            adapter.notifyDataSetChanged();
                                                            mDataTotalNum += 1;

                                                            //0.1秒后scroll往listview顶部
                                                            baseHandler.postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    lv_listview.setSelectionFromTop(1, 100);
                                                                }
                                                            }, 100);
                                                        } else {
                                                            Message msg = baseHandler.obtainMessage();
                                                            msg.what = 1;
                                                            msg.obj = strMsg;
                                                            baseHandler.sendMessage(msg);
                                                        }
                                                    } catch (Exception e) {
                                                        // A malformed success response is reported as what
                                                        // 2, the same as a network failure.
                                                        Message msg = baseHandler.obtainMessage();
                                                        msg.what = 2;
                                                        baseHandler.sendMessage(msg);
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Throwable e, String response) {
                                                    Message msg = baseHandler.obtainMessage();
                                                    msg.what = 2;
                                                    baseHandler.sendMessage(msg);
                                                }
                                            });
                                        }
                                    })
                            .setNegativeButton("返回",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            dialog.dismiss();
                                        }
                                    });
                    alert.create().show();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 获取礼物
     */
    protected void getGiftData() {
        // Fetches the gift list for this viewer, owner and owner's sex; it runs only from the
        // detail success path, where those values have been set. Network failures are ignored and
        // leave the gift grid unbuilt.
        RequestParams params = new RequestParams();
        params.put("method", "chuanba_getscoregiftlist");
        params.put("v", "2.0");
        params.put("viewuserid", userId);
        params.put("picuserid", mPicUserId);
        params.put("picusersex", mPicUserSex);

        CBNet.post(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    JSONObject jsonResponse = jsonObject.getJSONObject("response");
                    String code = jsonResponse.getString("code");
                    jsonResponse.getString("msg");

                    JSONObject giftinfo = jsonResponse.getJSONObject("giftinfo");
                    // mGiftArray is replaced before the code is checked, but the grid is built only
                    // for code "0" with at least one gift.
                    mGiftArray = giftinfo.getJSONArray("giftlist");
                    // initGridViewGift is called only for code "0" with at least one gift.
                    if (code.equals("0") && mGiftArray.length() > 0) {
                        initGridViewGift(mGiftArray);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(Throwable e, String response) {
            }
        });
    }

    /**
     * Holds a row's child views so a recycled row skips the findViewById calls; stored on the row
     * under the tag_viewholder key.
     */
    private class ViewHolder {
        public UserIconImageView img_icon;
        public TextView tv_nickname;
        public TextView tv_mktime;
        public TextView tv_content;
        public LinearLayout layout_replylist;
    }

    /**
     * Serves mPicCommentList to the list; the ListView adds the header itself, so adapter position
     * i is comment i.
     */
    private class PicCommentListBaseAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPicCommentList.size();
        }

        @Override
        public Object getItem(int position) {
            return mPicCommentList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; it is not the comment's server id.
            return position;
        }

        /**
         * Binds one comment row: name, time, content (gift rows in yellow with their icon loaded
         * as an image span), the reply lines, the avatar unless scrolling, a tap handler for
         * replying and a long-press handler for report or hide. Any exception returns the row as
         * far as it got, or null if nothing was inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            try {
                ViewHolder viewHolder;
                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    view = View.inflate(mContext, R.layout.activity_pic_detail_comment_item, null);
                    viewHolder.img_icon = (UserIconImageView) view.findViewById(R.id.img_icon);
                    viewHolder.tv_nickname = (TextView) view.findViewById(R.id.tv_nickname);
                    viewHolder.tv_mktime = (TextView) view.findViewById(R.id.tv_mktime);
                    viewHolder.tv_content = (TextView) view.findViewById(R.id.tv_content);
                    viewHolder.layout_replylist = (LinearLayout) view.findViewById(R.id.layout_replylist);
                    // Stored under a key so the plain tag stays free; tv_content uses its plain
                    // tag for the row identity check.
                    view.setTag(R.id.tag_viewholder, viewHolder);
                } else {
                    view = convertView;
                    viewHolder = (ViewHolder) view.getTag(R.id.tag_viewholder);
                }

                final CBPicComment picComment = mPicCommentList.get(position);

                viewHolder.tv_nickname.setText(picComment.getUserNickname());
                viewHolder.tv_mktime.setText(picComment.getMktime());
                String strCommentContent = picComment.getContent();
                if (picComment.getCmtType() == 255) {
                    // Only text before the marker is shown at first. A marker at index 0 does not
                    // match the > 0 test, so the content is left whole.
                    if (strCommentContent.indexOf("]][[") > 0) {
                        strCommentContent = strCommentContent.substring(0, strCommentContent.indexOf("]][["));
                    }

                    //设置文字颜色
                    viewHolder.tv_content.setTextColor(mContext.getResources().getColor(R.color.yellow));
                } else {
                    // Recycled rows must reset the colour, or a gift row's yellow would carry over
                    // to ordinary comments.
                    viewHolder.tv_content.setTextColor(mContext.getResources().getColor(R.color.grayblack));
                }
                viewHolder.tv_content.setText(commonUtils.showContent(strCommentContent));

                // Tagging the TextView with this row's comment lets a late icon load check that
                // the row still shows the same comment.
                final TextView _tvContent = viewHolder.tv_content;
                // The row's comment, so a gift icon that arrives after the row is reused is dropped.
                _tvContent.setTag(picComment);
                if (picComment.getCmtType() == 255) {
                    //loadimage
                    String strGiftIconUrl = "";
                    if (picComment.getContent().indexOf("]][[") > 0) {
                        // The URL starts 4 characters past the marker, since "]][[" has four
                        // characters.
                        strGiftIconUrl = picComment.getContent().substring(picComment.getContent().indexOf("]][[") + 4);
                    }

                    if (!TextUtils.isEmpty(strGiftIconUrl)) {
                        imageLoader.loadImage(Location.getInstance().formatImgUrl(strGiftIconUrl), new CBImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // Compares by identity. If the row has been reused for another
                                // comment since the load started, the icon is dropped.
                                if (loadedImage != null && _tvContent.getTag() == picComment) {
                                    SpannableStringBuilder _spanable = new SpannableStringBuilder();

                                    //处理图文展示
                                    int intBegin = picComment.getContent().indexOf("]][[");
                                    // The span runs from the marker to the end of the text,
                                    // replacing "]][[URL" with the icon. For content "gift
                                    // text]][[a.png" it covers indexes 9 to 18.
                                    int intEnd = picComment.getContent().length();
                                    // This rebuild appends the raw content, not the showContent
                                    // form used for the first display.
                                    _spanable.append(picComment.getContent());

                                    BitmapDrawable drawable = new BitmapDrawable(loadedImage);
                                    // The gift icon is drawn at 48 by 48 pixels whatever the
                                    // bitmap's size.
                                    drawable.setBounds(0, 0, 48, 48);
                                    ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
                                    _spanable.setSpan(span, intBegin, intEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                                    _tvContent.setText(_spanable);
                                }
                            }
                        });
                    }
                }

                //先清空replylayout
                viewHolder.layout_replylist.removeAllViews();

                //update reply
                List<CBPicCommentReply> replyList = picComment.getReplyList();
                // The reply layout was emptied just above, so a recycled row does not keep the
                // previous comment's reply lines; a null list, as on locally created comments,
                // shows none.
                if (replyList != null) {
                    for (int i = 0; i < replyList.size(); i++) {
                        CBPicCommentReply _reply = replyList.get(i);
                        // Each reply line gets the comment's id as its root, so a reply to a reply
                        // still lands in this comment's list.
                        updateReplyUI(picComment.getId(), _reply.getReplyId(), _reply.getContent(), _reply.getUserId(), _reply.getUserNickname(), _reply.getReplyUserId(), _reply.getReplyUserNickname(), _reply.getMktime(), viewHolder.layout_replylist);
                    }
                }

                //设置查看用户id
                viewHolder.img_icon.setVIewUserId(userId);
                // Both ids are set on every bind, because a recycled avatar would otherwise keep
                // the previous row's user.
                viewHolder.img_icon.setIconUserId(picComment.getUserId());
                // While scrolling, only the default face is shown; the idle handler in
                // setOnScrollListener loads the real avatars.
                if (isScrolling) {
                    viewHolder.img_icon.setImageResource(R.drawable.sns_face_small);
                } else {
                    if (!TextUtils.isEmpty(picComment.getUserIcon())) {
                        imageLoader.displayImage(Location.getInstance().formatImgUrl(picComment.getUserIcon()), viewHolder.img_icon, CBUIL.optionsUserIcon, imageLoaderListener);
                    } else {
                        viewHolder.img_icon.setImageResource(R.drawable.sns_face_small);
                    }
                }

                // Tapping someone else's comment sets both the root id and the target id to this
                // comment's id, so the reply is posted against it and filed under it. Tapping your
                // own comment does nothing.
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!userId.equalsIgnoreCase(picComment.getUserId())) {
                            mCurrentAction = ACTION_COMMENT_REPLY;
                            mCurrentActionRootId = picComment.getId();
                            mCurrentActionCommentId = picComment.getId();
                            mCurrentActionCommentUserId = picComment.getUserId();
                            mCurrentActionCommentUserNickname = picComment.getUserNickname();
                            setEditTextContent("");
                            String strHint = picComment.getContent();
                            if (strHint.length() > 10) {
                                strHint = strHint.substring(0, 10) + "...";
                            }
                            setEditTextHint("回复：" + strHint);
                            showIMM();
                        }
                    }
                });
                // Same rules as the reply line's long press: the owner reports with level "7",
                // listed admins hide with "6", and others get no dialog.
                view.setOnLongClickListener(new OnLongClickListener() {
                    String[] showLevelCause = getResources().getStringArray(R.array.comment_showlevel_cause);
                    String selectCause = "";
                    String showLevel = "";

                    @Override
                    public boolean onLongClick(View v) {
                        String strTitle = picComment.getContent();
                        if (strTitle.length() > 10) {
                            strTitle = strTitle.substring(0, 10);
                        }
                        selectCause = showLevelCause[0];
                        String strAdminUserIds = userUtils.getCmsAdminUserId();

                        if (userId.equals(mPicUserId)) {
                            showLevel = "7";
                            strTitle = "举报“" + strTitle + "”为：";
                        } else {
                            if (("," + strAdminUserIds + ",").indexOf("," + userId + ",") < 0) {
                                return true;
                            } else {
                                showLevel = "6";
                                strTitle = "屏蔽“" + strTitle + "”为：";
                            }
                        }

                        new AlertDialog.Builder(mContext).setTitle(strTitle)
                                .setSingleChoiceItems(R.array.comment_showlevel_cause, 0,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                selectCause = showLevelCause[whichButton];
                                            }
                                        }
                                )
                                .setPositiveButton("确 定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // On success the comment row's content text is replaced
                                        // through _tvContent.
                                        updateCommentShowLevel(picComment.getId(), showLevel, selectCause, userId, _tvContent);
                                    }
                                })
                                .setNegativeButton("取 消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                })
                                .create().show();

                        return true;
                    }
                });
            } catch (Exception e) {
            }
            return view;
        }
    }

    /**
     * Exposes the view model read from the intent, "" when none was passed.
     */
    public String getViewModel() {
        return mViewModel;
    }

    /**
     * The argument is cast to PicDetailViewPagerActivity, so any other Context type throws
     * ClassCastException here.
     */
    public void setPicDetailViewPagerActivity(Context viewPager) {
        mViewPager = (PicDetailViewPagerActivity) viewPager;
    }

    /**
     * Runs the base class's teardown first, then recycles the big picture bitmap if it is still
     * alive and drops the references this class holds.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (bitMapBigPic != null && !bitMapBigPic.isRecycled()) {
            bitMapBigPic.recycle();
            bitMapBigPic = null;
        }

        //destory
        mInflater = null;
        commonUtils = null;
        userUtils = null;
        adapter = null;
        mContext = null;
        mViewPager = null;
    }
}
