/*
 * Builds the signed-in user's own profile screen: a list header with profile details and counters,
 * a list of days each holding a grid of that day's pictures, and top and bottom navigation bars.
 * onCreate runs initControls to find views and build the header, then initEvents to wire clicks,
 * queue the profile and first picture requests, and attach the scroll listener that pages further
 * pictures. getPicData appends days to myPicLists, which MyPicListBaseAdapter reads directly,
 * using strLastId as the paging cursor and isLoading so only one request runs at a time. Each day
 * row gets its own GridViewAdapter over that day's JSON picture array, and onResume refreshes the
 * notification counters.
 */
package com.tallanex.chuanba;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tallanex.chuanba.UIL.CBUIL;
import com.tallanex.chuanba.app.BaseActivity;
import com.tallanex.chuanba.app.NotificationTotalCountTask;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.model.CBMyPicList;
import com.tallanex.chuanba.util.CBNet;
import com.tallanex.chuanba.util.Common;
import com.tallanex.chuanba.util.Users;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyActivity extends BaseActivity {
	/**
	 * Holds the "userinfo" object from the last successful profile response; it stays null until
	 * one arrives.
	 */
	private JSONObject jsonUserInfo = null;
	private TextView tv_title;
	private ImageView iv_return;
	private ImageView iv_fensiquan;
	private ListView lv_my;
	private LinearLayout ll_loading;
	private View headView;
	private ImageView iv_bg;
	private ImageView iv_usericon;
	private ImageView iv_usersex;
	private ImageView iv_userlevel;
	private ImageView iv_userlevelname;
	private TextView tv_userheight;
	private ImageView iv_line1;
	private TextView tv_usersign;

	private TextView tv_numbers1;
	private TextView tv_numbers2;
	private TextView tv_numbers3;

	private TextView tv_fxcount;
	private TextView tv_gzcount;
	private TextView tv_sccount;

	private TextView tv_bottom_picIndex;
	private TextView tv_bottom_msg;

	private TextView tv_bottom_camera;
	private TextView tv_bottom_faxian;
	private TextView tv_bottom_my;

	/**
	 * The adapter reads myPicLists directly, so every change to the list must be followed by
	 * setAdapter or notifyDataSetChanged before the ListView sees it.
	 */
	private MyPicListBaseAdapter adapter = new MyPicListBaseAdapter();
	private List<CBMyPicList> myPicLists = new ArrayList<CBMyPicList>();
	/**
	 * Paging cursor sent as lastmkdate. Empty means no page has loaded yet, which getPicData uses
	 * to read totalcount and to attach the adapter; after each non-empty page it holds the
	 * server's lastmkdate.
	 */
	private String strLastId = "";
	/**
	 * Server total read from the first page only. It stays 0 until then, so onScroll cannot start
	 * a fetch before the first page arrives.
	 */
	private int datacTotalNum = 0;
	private boolean isScrolling = false;

	/**
	 * Set by getPicData before a request and cleared in onFinish, so a second page request cannot
	 * start while one is in flight.
	 */
	private boolean isLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my);
		// An exception thrown while finding views or wiring events stops setup at that step and is
		// not rethrown.
		try {
			initControls();
			initEvents();
		} catch (Exception ex) {

		}
	}

	private void initControls() {
		// Title and signature come from Users, not from the network response, so they are filled
		// in as soon as the screen is built.
		Users users = new Users(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(users.getUserNickName());
		iv_return = (ImageView) findViewById(R.id.img_topleft);
		iv_return.setImageResource(R.drawable.setting_icon);
		iv_return.setOnClickListener(clickSetting());

		iv_fensiquan = (ImageView) findViewById(R.id.img_topright);
		iv_fensiquan.setImageResource(R.drawable.icon_fensiquan);
		iv_fensiquan.setOnClickListener(clickGoFenSi());

		lv_my = (ListView) findViewById(R.id.my_listview);

		// The header is added while the list has no adapter; the adapter is attached only when the
		// first picture page returns.
		headView = (RelativeLayout) LayoutInflater.from(MyActivity.this)
				.inflate(R.layout.my_listview_head, null);
		lv_my.addHeaderView(headView);
		ll_loading = (LinearLayout) findViewById(R.id.my_linearlayout_progress);

		// swallow clicks on the header
		headView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		iv_bg = (ImageView) headView.findViewById(R.id.my_iv_bg);
		iv_usericon = (ImageView) headView.findViewById(R.id.my_iv_usericon);
		iv_usersex = (ImageView) headView.findViewById(R.id.my_iv_usesex);
		iv_userlevel = (ImageView) headView.findViewById(R.id.my_iv_userlevel);
		iv_userlevelname = (ImageView) headView
				.findViewById(R.id.my_iv_userlevel_name);
		tv_userheight = (TextView) headView.findViewById(R.id.my_tv_userheight);
		iv_line1 = (ImageView) headView.findViewById(R.id.my_iv_line1);

		tv_usersign = (TextView) headView.findViewById(R.id.my_tv_usersign);
		tv_usersign.setOnClickListener(clickGoUserInfo());

		// An empty signature gets a prompt; the signature view opens the user info screen either
		// way.
		if (!TextUtils.isEmpty(users.getUserSignature())) {
			tv_usersign.setText(users.getUserSignature());
		} else {
			tv_usersign.setText("还没有签名，去设置吧>>");
		}

		tv_numbers1 = (TextView) headView.findViewById(R.id.my_tv_numbers1);
		tv_numbers2 = (TextView) headView.findViewById(R.id.my_tv_numbers2);
		tv_numbers3 = (TextView) headView.findViewById(R.id.my_tv_numbers3);

		tv_fxcount = (TextView) headView.findViewById(R.id.my_tv_fx_count);
		tv_gzcount = (TextView) headView.findViewById(R.id.my_tv_gz_count);
		tv_sccount = (TextView) headView.findViewById(R.id.my_tv_sc_count);

		tv_bottom_picIndex = (TextView) findViewById(R.id.bottom_tv_pic);
		tv_bottom_msg = (TextView) findViewById(R.id.bottom_tv_msg);
		tv_bottom_camera = (TextView) findViewById(R.id.bottom_tv_camera);
		tv_bottom_faxian = (TextView) findViewById(R.id.bottom_tv_faxian);
		tv_bottom_my = (TextView) findViewById(R.id.bottom_tv_my);

		// Marks the "my" tab as current by giving it its highlighted bottom drawable.
		tv_bottom_my.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
				R.drawable.bottom_my_on);

	}

	private void initEvents() {
		tv_fxcount.setOnClickListener(clickGoMyFenSi());
		tv_gzcount.setOnClickListener(clickGoGuanZhu());
		tv_sccount.setOnClickListener(clickGoShouCang());
		tv_bottom_picIndex.setOnClickListener(clickGoPicIndex());
		tv_bottom_msg.setOnClickListener(clickGoMsg());
		tv_bottom_camera.setOnClickListener(clickGoPublish());
		tv_bottom_faxian.setOnClickListener(clickGoFaXian());
		iv_userlevel.setOnClickListener(clickGoMyPoint());
		iv_userlevelname.setOnClickListener(clickGoMyPoint());

		// Both requests are queued on baseHandler instead of running here, so they start after
		// setup returns and after the scroll listener below is attached.
		baseHandler.post(new Runnable() {

			@Override
			public void run() {
				getUserInfo();
				getPicData();
			}
		});

		getPicDataPage();

	}

	/**
	 * Fetches the profile summary and fills the header: level and sex icons, fan/follow/favourite
	 * counters, height and weight, picture and like counts, and background and icon images. The
	 * handler's callbacks touch views directly.
	 */
	private void getUserInfo() {
		RequestParams param = new RequestParams();
		param.put("method", "chuanba_getuserinfo_wode");
		param.put("v", "2.0");
		param.put("userid", userId);
		param.put("imgviewmodel", Location.mMobileTypeImageViewModel);
		CBNet.post(param, new JsonHttpResponseHandler() {
			// 当成功获取数据后 首先要读取状态码和相关信息 代码如下
			@Override
			public void onSuccess(JSONObject jsonObject) {

				try {
					JSONObject jsonResponse = jsonObject
							.getJSONObject("response");
					String code = jsonResponse.getString("code");
					String strMsg = jsonResponse.getString("msg");
					// Only code "0" is success; any other code is passed to baseHandler with the
					// server's message.
					if (code.equals("0")) {
						jsonUserInfo = jsonResponse.getJSONObject("userinfo");
						// ===================get user level=======================

						Common common = new Common();
						// userlevel arrives as a string; a non-numeric value makes Integer.valueOf
						// throw, which lands in the catch below and sends what=2.
						iv_userlevel
								.setImageResource(common
										.getUserLevelDrawableId(Integer
												.valueOf(jsonUserInfo
														.getString("userlevel"))));
						String strSex = jsonUserInfo.getString("sex");
						if (!TextUtils.isEmpty(strSex)) {

							// -1 means Common gives no level-name image for this level and sex, so
							// the image is hidden, not left showing an earlier one.
							int intDrawableId = common
									.getUserLevelNameDrawableId(
											Integer.valueOf(jsonUserInfo
													.getString("userlevel")),
											strSex);
							if (intDrawableId != -1) {
								iv_userlevelname.setImageResource(intDrawableId);
								iv_userlevelname.setVisibility(View.VISIBLE);
							} else {
								iv_userlevelname.setVisibility(View.INVISIBLE);
							}
							// Any non-empty sex other than 男 gets the female icon.
							if (strSex.equalsIgnoreCase("男")) {
								iv_usersex.setImageResource(R.drawable.sex_man);
							} else {
								iv_usersex
										.setImageResource(R.drawable.sex_female);
							}
						} else {
							iv_userlevelname.setVisibility(View.INVISIBLE);
						}
						// ==================get user counts, height && weight==============
						tv_fxcount.setText(jsonUserInfo.getString("fensinum")
								+ "\n粉丝");
						tv_gzcount.setText(jsonUserInfo.getString("guanzhunum")
								+ "\n关注");
						tv_sccount.setText(jsonUserInfo
								.getString("favoritenum") + "\n收藏");

						// Only positive values are shown, with "/" only when both are: height 175
						// and weight 60 give "175cm/60kg", 175 and 0 give "175cm", and both 0
						// leave the label empty.
						String strHeightWeightInfo = "";

						if (Integer.valueOf(jsonUserInfo.getString("height")) > 0) {
							strHeightWeightInfo += jsonUserInfo
									.getString("height") + "cm";
						}

						if (Integer.valueOf(jsonUserInfo.getString("weight")) > 0) {
							if (!TextUtils.isEmpty(strHeightWeightInfo)) {
								strHeightWeightInfo += "/";
							}
							strHeightWeightInfo += jsonUserInfo
									.getString("weight") + "kg";
						}

						tv_userheight.setText(strHeightWeightInfo);
						tv_numbers1
								.setText(jsonUserInfo.getString("totalpicnum")
										+ "照片 "
										+ jsonUserInfo
												.getString("publicpicnum")
										+ "公开");
						tv_numbers2.setText(jsonUserInfo.getString("zannum"));
						tv_numbers3.setText(jsonUserInfo
								.getString("commentnum"));

						// ===================user center bg pic
						// icon=======================
						String strBgUrl = jsonUserInfo.getString("userhomebg");
						// With no background URL the bundled default background is shown instead.
						if (!TextUtils.isEmpty(strBgUrl)) {
							imageLoader
									.displayImage(Location.getInstance()
											.formatImgUrl(strBgUrl), iv_bg,
											CBUIL.optionsUesrCenterBg,
											imageLoaderListener);
						} else {
							iv_bg.setImageResource(R.drawable.userhome_bg);
						}

						String strIconUrl = jsonUserInfo.getString("iconpic");
						// An empty iconpic leaves the icon view as the layout set it.
						if (!TextUtils.isEmpty(strIconUrl)) {
							imageLoader.displayImage(Location.getInstance()
									.formatImgUrl(strIconUrl), iv_usericon,
									CBUIL.optionsUserIcon, imageLoaderListener);
						}

					} else {
						// Server refusal: what=1 carries the server's msg text to baseHandler.
						Message msg = baseHandler.obtainMessage();
						msg.what = 1;
						msg.obj = strMsg;
						baseHandler.sendMessage(msg);
					}
				} catch (Exception ex) {
					// A missing field or unparseable number takes the same what=2 path as a
					// network failure.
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

	/**
	 * Requests the page of days after strLastId and appends it to myPicLists. Calls made while
	 * isLoading is true do nothing, and the loading bar shows until onFinish.
	 */
	private void getPicData() {
		if (!isLoading) {
			ll_loading.setVisibility(View.VISIBLE);
			isLoading = true;
			RequestParams rqp = new RequestParams();
			rqp.put("method", "chuanba_getwopublishpicinfo");
			rqp.put("v", "2.0");
			rqp.put("userid", userId);
			rqp.put("lastmkdate", strLastId);
			rqp.put("imgviewmodel", Location.mMobileTypeImageViewModel);
			CBNet.post(rqp, new JsonHttpResponseHandler() {

				@Override
				public void onStart() {

				}

				// 当成功获取数据后 首先要读取状态码和相关信息 代码如下
				@Override
				public void onSuccess(JSONObject jsonObject) {

					try {
						JSONObject jsonResponse = jsonObject
								.getJSONObject("response");
						String code = jsonResponse.getString("code");
						jsonResponse.getString("msg");
						JSONArray myPicListArray = jsonResponse.getJSONObject(
								"dateinfo").getJSONArray("datelist");

						// totalcount is read only on the first page, while the cursor is still
						// empty; later pages leave datacTotalNum as it is.
						if (strLastId.equals("")) {
							datacTotalNum = Integer.parseInt(jsonResponse
									.getJSONObject("dateinfo").getString(
											"totalcount"));
						}

						// A non-zero code leaves the list and cursor unchanged; onFinish still
						// releases the guard.
						if (code.equals("0")) {

							if (myPicListArray.length() > 0) {
								CBMyPicList myPicList;
								List<CBMyPicList> newlist = new ArrayList<CBMyPicList>();
								for (int i = 0; i < myPicListArray.length(); i++) {
									JSONObject jsonPic = (JSONObject) myPicListArray
											.opt(i);
									myPicList = new CBMyPicList();
									myPicList
											.setDay(jsonPic.getString("day"));
									myPicList.setMonth(jsonPic
											.getString("month"));
									myPicList.setWeak(jsonPic
											.getString("dayofweek"));
									myPicList
											.setYear(jsonPic.getString("year"));
									myPicList.setPicListArray(jsonPic
											.getJSONArray("piclist"));
									newlist.add(myPicList);
								}
								if (newlist.size() > 0) {
									myPicLists.addAll(newlist);
									// The first non-empty page attaches the adapter; later pages
									// only notify it of the appended days.
									if (strLastId.equals("")) {
										lv_my.setAdapter(adapter);
									} else {
										adapter.notifyDataSetChanged();
									}
									// The cursor advances only after a non-empty page, so the next
									// scroll asks for the days after the last one loaded.
									strLastId = jsonResponse.getJSONObject(
											"dateinfo").getString("lastmkdate");
								}

							} else {
								// An empty first page still attaches the adapter, leaving the list
								// with only its header.
								if (strLastId.equals("")) {
									lv_my.setAdapter(adapter);
								} else {
									adapter.notifyDataSetChanged();
								}
							}
						}
					} catch (Exception ex) {

					}

				}

				@Override
				public void onFailure(Throwable e, String response) {
					// Only transport failures reach here; parse errors in onSuccess are caught
					// there without a message.
					Message msg = baseHandler.obtainMessage();
					msg.what = 2;
					baseHandler.sendMessage(msg);
				}

				// onFinish follows both success and failure, so the loading bar is hidden and
				// isLoading cleared either way.
				@Override
				public void onFinish() {
					ll_loading.setVisibility(View.GONE);
					isLoading = false;
				}
			});
		}
	}

	/**
	 * Installs the scroll listener that tracks scroll state and requests the next page when the
	 * last row comes into view.
	 */
	private void getPicDataPage() {
		lv_my.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				try {
					switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING: // 开始滚动
						isScrolling = true;
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: // 停止滚动
						isScrolling = false;
						int startindex = lv_my.getFirstVisiblePosition();// 移动屏幕的第一个条目
						int count = lv_my.getChildCount();
						for (int n = 0; n < count; n++) {
							int currentpostion = startindex + n;
							CBMyPicList list = myPicLists
									.get(currentpostion);
							lv_my.getChildAt(n);
						}
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: // 开始触摸滚动
						isScrolling = true;
						break;
					}
				} catch (Exception ex) {

				}
			}

			@Override
			public void onScroll(AbsListView lw, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// load the next page once the last row becomes visible
				if (totalItemCount > 0 && (totalItemCount - 1) < datacTotalNum) {
					// totalItemCount counts the header, so totalItemCount - 1 is the number of
					// loaded days; with a header and 10 days (11) and totalcount 25, a fetch
					// starts when first visible 7 plus 4 visible reaches 11.
					if (firstVisibleItem + visibleItemCount == totalItemCount) {
						Log.i("my onScroll", String.valueOf(isLoading));
						if (!isLoading) {
							getPicData();
						}
					}
				}
			}
		});

	}

	/**
	 * Binds one row per loaded day. ListView wraps this adapter to add the header, so positions
	 * here index myPicLists from 0 and exclude the header.
	 */
	private class MyPicListBaseAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return myPicLists.size();
		}

		@Override
		public Object getItem(int position) {
			return myPicLists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			try {
				ViewHolder viewHolder = null;
				// A new row is inflated and its holder stored under tag_viewholder_my; a recycled
				// row gets its holder back from the same tag.
				if (convertView == null) {
					viewHolder = new ViewHolder();
					try {
						view = View.inflate(MyActivity.this,
								R.layout.my_listview_list, null);
						viewHolder.tv_month = (TextView) view
								.findViewById(R.id.my_list_tv_month);
						viewHolder.tv_weak = (TextView) view
								.findViewById(R.id.my_list_tv_weak);
						viewHolder.tv_day = (TextView) view
								.findViewById(R.id.my_list_tv_day);
						viewHolder.tv_year = (TextView) view
								.findViewById(R.id.my_list_tv_year);
						viewHolder.ll_piclistLayout = (GridView) view
								.findViewById(R.id.my_list_llayout_piclist);
						view.setTag(R.id.tag_viewholder_my, viewHolder);
					} catch (Exception ex) {
						// If inflation or lookup throws, the row returns whatever view was made by
						// then, which is null if inflate itself failed.
						return view;
					}
				} else {
					view = convertView;
					viewHolder = (ViewHolder) view
							.getTag(R.id.tag_viewholder_my);
				}
				CBMyPicList picList = myPicLists.get(position);
				viewHolder.tv_day.setText(picList.getDay());
				viewHolder.tv_weak.setText(picList.getWeak());
				viewHolder.tv_month.setText(picList.getMonth());
				// The year label shows only for days outside the current calendar year.
				if (!picList.getYear().equals(
						String.valueOf(Calendar.getInstance().get(Calendar.YEAR)))) {
					viewHolder.tv_year.setText(picList.getYear());
				} else {
					viewHolder.tv_year.setText("");
				}
				JSONArray picArray = picList.getPicListArray();
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, 0, 10, 0);

				// A fresh grid adapter is built on every bind, so a recycled row always shows the
				// current day's pictures.
				GridViewAdapter ga = new GridViewAdapter(
						MyActivity.this.mContext, picArray);
				// A list row leaves the grid no height limit, so it is given the height of all its rows
				// (3 columns of 80dp cells, 4dp apart, as in my_listview_list).
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						(picArray.length() + 2) / 3 * (int) (84 * getResources().getDisplayMetrics().density));
				// (n + 2) / 3 rounds the picture count up to whole rows: 4 pictures give 2 rows,
				// and at density 2.0 each row is 168 px, so the grid is 336 px tall; 0 pictures
				// give height 0.
				viewHolder.ll_piclistLayout.setLayoutParams(params);
				viewHolder.ll_piclistLayout.setAdapter(ga);
			} catch (Exception ex) {

			}
			return view;
		}

	}

	/**
	 * Caches a day row's views so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		public GridView ll_piclistLayout;
		public TextView tv_day;
		public TextView tv_month;
		public TextView tv_year;
		public TextView tv_weak;
	}

	private View.OnClickListener clickSetting() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Common common = new Common(MyActivity.this);
				common.goSetting();

			}
		};
	}

	private View.OnClickListener clickGoFenSi() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Common common = new Common(MyActivity.this);
				common.goFenSiQuan(userId);
			}
		};
	}

	private View.OnClickListener clickGoFaXian() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Common common = new Common(MyActivity.this);
				common.goFaXian();
			}
		};
	}

	private View.OnClickListener clickGoPicIndex() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Common common = new Common(MyActivity.this);
				common.goPicIndex();
			}
		};
	}

	private View.OnClickListener clickGoPublish() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Common common = new Common(MyActivity.this);
				common.goCamera();
			}
		};
	}

	private View.OnClickListener clickGoMsg() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Common common = new Common(MyActivity.this);
				common.goMsg();

			}
		};
	}

	private View.OnClickListener clickGoMyFenSi() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Common common = new Common(MyActivity.this);
				common.goMyFenSi();
			}
		};
	}

	private View.OnClickListener clickGoGuanZhu() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Common common = new Common(MyActivity.this);
				common.goMyGuanZhu();

			}
		};
	}

	private View.OnClickListener clickGoShouCang() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Common common = new Common(MyActivity.this);
				common.goMyShouCangPic();
			}
		};
	}

	private View.OnClickListener clickGoUserInfo() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common common = new Common(MyActivity.this);
				common.goUserInfo();
			}
		};
	}

	private View.OnClickListener clickGoMyPoint() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common common = new Common(MyActivity.this);
				common.goMyPoint();
			}
		};
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the message and picture tip counts are refreshed each time the
		// screen returns to the front.
		TextView tv_msgTip = (TextView) findViewById(R.id.tv_msg_tip);
		TextView tv_picTip = (TextView) findViewById(R.id.tv_pic_msg_tip);
		Users users = new Users(mContext);
		NotificationTotalCountTask nt = new NotificationTotalCountTask(
				mContext, users.getUserId(), tv_msgTip, tv_picTip);
		nt.execute(new Void[0]);
	}

	// ga adapter
	private class GridViewAdapter extends BaseAdapter {
		/**
		 * Context used to inflate each picture cell.
		 */
		private Context gContext;
		/**
		 * One day's piclist array, replaced by the constructor argument; each element is an object
		 * with smallpic, picid, zannum and commentnum.
		 */
		JSONArray mGist = new JSONArray();

		public GridViewAdapter(Context context, JSONArray gist) {
			this.gContext = context;
			this.mGist = gist;
		}

		@Override
		public int getCount() {
			return mGist.length();
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {
			return mGist.length();
		}

		@Override
		public View getView(int positon, View convertView, ViewGroup parent) {
			try {
				final GViewHolder holder;

				if (convertView == null) {
					holder = new GViewHolder();
					convertView = LayoutInflater.from(gContext).inflate(
							R.layout.my_listview_piclist, null, false);
					holder.giv = (ImageView) convertView
							.findViewById(R.id.my_piclist_iv_pic);
					holder.tv_zan = (TextView) convertView
							.findViewById(R.id.my_piclist_tv_zan);
					holder.tv_comment = (TextView) convertView
							.findViewById(R.id.my_piclist_tv_comment);

					// The holder is stored under tag_viewholder, a different key from the day
					// rows' tag.
					convertView.setTag(R.id.tag_viewholder, holder);
				} else {
					holder = (GViewHolder) convertView
							.getTag(R.id.tag_viewholder);
				}

				JSONObject jsonPic = (JSONObject) mGist.opt(positon);
				String strPicUrl = jsonPic.getString("smallpic");
				// Declared final so the click listener below opens the detail for this cell's own
				// picture id.
				final String strPicId = jsonPic.getString("picid");

				imageLoader.displayImage(
						Location.getInstance().formatImgUrl(strPicUrl),
						holder.giv, CBUIL.optionsPic, imageLoaderListener);
				holder.giv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Common common = new Common(MyActivity.this);
						common.goPicDetail(strPicId);
					}

				});

				int pic_zan_num = jsonPic.getInt("zannum");
				int pic_comment_num = jsonPic.getInt("commentnum");

				// Both labels show when either count is positive, each capped at "99": 150 likes
				// and 0 comments show "99" and "0". When both are 0, both labels turn INVISIBLE,
				// which keeps their space in the layout.
				if (pic_zan_num > 0 || pic_comment_num > 0) {
					if (pic_zan_num > 99) {
						holder.tv_zan.setText("99");
					} else {
						holder.tv_zan.setText(String.valueOf(pic_zan_num));
					}
					holder.tv_zan.setVisibility(View.VISIBLE);

					if (pic_comment_num > 99) {
						holder.tv_comment.setText("99");
					} else {
						holder.tv_comment
								.setText(String.valueOf(pic_comment_num));
					}
					holder.tv_comment
							.setVisibility(android.view.View.VISIBLE);
				} else {
					holder.tv_zan
							.setVisibility(android.view.View.INVISIBLE);
					holder.tv_comment.setVisibility(View.INVISIBLE);
				}

			} catch (Exception ex) {

			}
			return convertView;
		}

		/**
		 * Caches a cell's image and count views for reuse.
		 */
		public class GViewHolder {
			ImageView giv;
			TextView tv_zan;
			TextView tv_comment;

		}
	}
}
