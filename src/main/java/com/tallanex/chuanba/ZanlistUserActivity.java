/*
 * Shows the users who liked one picture in a ListView, fetched from the server by the picture id.
 * onCreate reads "picid" and "topsize" from the intent extras. A positive topsize makes one
 * request for the newest likers, with no paging. Otherwise a scroll listener is installed and
 * pages are requested with mLastId as the cursor, each page appended to mZanUserList. Both request
 * paths share the isLoading flag and the loading bar, and the adapter reads mZanUserList and
 * isScrolling to choose between a real avatar and a placeholder.
 */
package com.tallanex.chuanba;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.tallanex.chuanba.UIL.CBUIL;
import com.tallanex.chuanba.app.BaseActivity;
import com.tallanex.chuanba.custom.UserIconImageView;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.util.CBNet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 赞列表（用户）
 * 
 */
public class ZanlistUserActivity extends BaseActivity {

	private List<CBZanUser> mZanUserList = new ArrayList<CBZanUser>();
	private UserListBaseAdapter adapter = new UserListBaseAdapter();
	private int mPicId;
	private int mTopSize;
	/**
	 * Set by the scroll listener. While true, getView shows only the placeholder icon, and the
	 * idle handler loads the real avatars once scrolling stops.
	 */
	private boolean isScrolling = false;
	/**
	 * Guards against overlapping requests. onScroll can fire many times at the list end, and only
	 * the first call may start a page request until onFinish clears the flag.
	 */
	private boolean isLoading = false;
	/**
	 * Paging cursor: 0 means the first page. It is replaced only when the server returns a
	 * positive lastid, so a response with lastid 0 leaves the old cursor in place.
	 */
	private int mLastId = 0;
	/**
	 * Total number of likers, taken from the first page only. onScroll stops asking for pages once
	 * the list holds this many rows. It stays 0 in topsize mode, where no scroll listener exists.
	 */
	private int mDataTotalNum = 0;

	private LayoutInflater mInflater;

	private ImageView img_topleft;
	private TextView tv_title;
	private ListView lv_listview;
	private LinearLayout ll_loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any exception here is swallowed. For example, an intent with no extras makes getExtras
		// return null, the getInt call throws, and the screen stays without data.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_zanlist_user);

			mInflater = LayoutInflater.from(mContext);

			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			// Bundle.getInt returns 0 for a missing key, so an absent topsize selects the paged
			// mode.
			mPicId = bundle.getInt("picid");
			mTopSize = bundle.getInt("topsize");

			initControls();

			// Only the paged mode gets the scroll listener, so the newest-likers list never loads
			// further pages.
			if (mTopSize > 0) {
				getZanUserListNewst();
			} else {
				setOnScrollListener();
				getZanUserList();
			}
		} catch (Exception e) {
		}
	}

	private void initControls() {
		img_topleft = (ImageView) findViewById(R.id.img_topleft);
		tv_title = (TextView) findViewById(R.id.tv_title);
		lv_listview = (ListView) findViewById(R.id.lv_listview);
		ll_loading = (LinearLayout) findViewById(R.id.ll_loading);

		if (mTopSize > 0) {
			tv_title.setText("赞过的衣友（新）");
		} else {
			tv_title.setText("赞过的衣友");
		}
		img_topleft.setImageResource(R.drawable.icon_back);

		img_topleft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back icon closes the activity through Location rather than calling finish
				// directly.
				Location.getInstance().finishActivity(
						(Activity) ZanlistUserActivity.this.mContext);
			}
		});
	}

	private void getZanUserListNewst() {
		RequestParams params = new RequestParams();
		params.put("method", "chuanba_getimagezanuserlistfornewst");
		params.put("v", "2.0");
		params.put("picid", String.valueOf(mPicId));
		params.put("topsize", String.valueOf(mTopSize));
		params.put("imgviewmodel", Location.mMobileTypeImageViewModel);

		CBNet.post(params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				// Here the flag is set in onStart, whereas getZanUserList sets it before posting.
				ll_loading.setVisibility(View.VISIBLE);
				isLoading = true;
			}

			@Override
			public void onSuccess(JSONObject jsonObject) {
				try {
					JSONObject jsonResponse = jsonObject
							.getJSONObject("response");
					String code = jsonResponse.getString("code");
					String strMsg = jsonResponse.getString("msg");

					if (code.equals("0")) {
						JSONObject jsonZanInfo = jsonResponse
								.getJSONObject("zaninfo");
						JSONArray jsonArray = jsonZanInfo
								.getJSONArray("userlist");

						List<CBZanUser> newlist = new ArrayList<CBZanUser>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonZanUser = (JSONObject) jsonArray
									.opt(i);
							CBZanUser zanUser = new CBZanUser();
							zanUser.UserId = jsonZanUser.getString("userid");
							zanUser.Sex = jsonZanUser.getString("sex");
							zanUser.NickName = jsonZanUser
									.getString("nickname");
							zanUser.Signature = jsonZanUser
									.getString("signature");
							zanUser.IconPic = jsonZanUser.getString("iconpic");
							zanUser.MkTime = jsonZanUser.getString("mktime");

							newlist.add(zanUser);
						}

						// The adapter is attached only when users came back, so an empty result
						// leaves the list with no adapter at all.
						if (newlist.size() > 0) {
							mZanUserList.addAll(newlist);
							lv_listview.setAdapter(adapter);
						}
					} else {
						// what 1 carries a message text built from the server's msg, while the
						// network-failure message below (what 2) carries no text.
						Message msg = baseHandler.obtainMessage();
						msg.what = 1;
						msg.obj = "获取赞列表失败，" + strMsg;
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
				ll_loading.setVisibility(View.GONE);
				isLoading = false;
			}
		});
	}

	private void getZanUserList() {
		// Skips the call entirely while a request is in flight, so repeated scroll events cannot
		// fire duplicate pages.
		if (!isLoading) {
			ll_loading.setVisibility(View.VISIBLE);
			isLoading = true;

			RequestParams params = new RequestParams();
			params.put("method", "chuanba_getimagezanuserlist");
			params.put("v", "2.0");
			params.put("picid", String.valueOf(mPicId));
			// The first call sends lastid 0. Later calls send the cursor returned by the previous
			// page.
			params.put("lastid", String.valueOf(mLastId));
			params.put("imgviewmodel", Location.mMobileTypeImageViewModel);

			CBNet.post(params, new JsonHttpResponseHandler() {
				@Override
				public void onStart() {
				}

				@Override
				public void onSuccess(JSONObject jsonObject) {
					try {
						JSONObject jsonResponse = jsonObject
								.getJSONObject("response");
						String code = jsonResponse.getString("code");
						String strMsg = jsonResponse.getString("msg");

						if (code.equals("0")) {
							JSONObject jsonZanInfo = jsonResponse
									.getJSONObject("zaninfo");
							JSONArray jsonArray = jsonZanInfo
									.getJSONArray("userlist");

							List<CBZanUser> newlist = new ArrayList<CBZanUser>();
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonZanUser = (JSONObject) jsonArray
										.opt(i);
								CBZanUser zanUser = new CBZanUser();
								zanUser.UserId = jsonZanUser
										.getString("userid");
								zanUser.Sex = jsonZanUser.getString("sex");
								zanUser.NickName = jsonZanUser
										.getString("nickname");
								zanUser.Signature = jsonZanUser
										.getString("signature");
								zanUser.IconPic = jsonZanUser
										.getString("iconpic");
								zanUser.MkTime = jsonZanUser.getString("mktime");

								newlist.add(zanUser);
							}

							if (newlist.size() > 0) {
								mZanUserList.addAll(newlist);

								// The first page attaches the adapter. Later pages only notify it,
								// which keeps the scroll position instead of resetting the list.
								if (mLastId == 0) {
									lv_listview.setAdapter(adapter);
								} else {
									adapter.notifyDataSetChanged();
								}
							} else {
								// An empty first page still attaches the adapter, giving an empty
								// list. An empty later page means nothing is left, so the user
								// sees a toast saying everything is loaded.
								if (mLastId == 0) {
									lv_listview.setAdapter(adapter);
								} else {
									Toast.makeText(mContext, "已全部加载",
											Toast.LENGTH_SHORT).show();
								}
							}

							// The total is read only while mLastId is still 0, that is, while this
							// response is the first page.
							if (mLastId == 0) {
								mDataTotalNum = jsonZanInfo.getInt("totalcount");
							}
							// Example: after a page returns lastid 20, the next request sends
							// lastid=20. If that response returns lastid 0, the cursor stays at
							// 20.
							if (jsonZanInfo.getInt("lastid") > 0) {
								mLastId = jsonZanInfo.getInt("lastid");
							}
						} else {
							Message msg = baseHandler.obtainMessage();
							msg.what = 1;
							msg.obj = "获取赞列表失败，" + strMsg;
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
					// onFinish runs after both success and failure, so the flag and the loading
					// bar are always reset.
					ll_loading.setVisibility(View.GONE);
					isLoading = false;
				}
			});
		}
	}

	/**
	 * 设置滚动事件
	 */
	private void setOnScrollListener() {
		AbsListView.OnScrollListener customListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				try {
					switch (scrollState) {
					// 当不滚动时
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						// When scrolling stops, avatars are loaded for the rows on screen. Child i
						// maps to list item firstVisible + i; for example, with the first visible
						// item at 5 and 3 children, items 5, 6 and 7 are loaded.
						isScrolling = false;
						int startindex = lv_listview
								.getFirstVisiblePosition();
						int count = lv_listview.getChildCount();
						for (int i = 0; i < count; i++) {
							int currentpostion = startindex + i;

							CBZanUser zanUser = mZanUserList
									.get(currentpostion);

							UserIconImageView imgIcon = (UserIconImageView) lv_listview
									.getChildAt(i).findViewById(R.id.img_icon);
							imgIcon.setVIewUserId(userId);
							imgIcon.setIconUserId(zanUser.UserId);
							if (!TextUtils.isEmpty(zanUser.IconPic)) {
								imageLoader.displayImage(Location.getInstance()
										.formatImgUrl(zanUser.IconPic),
										imgIcon, CBUIL.optionsUserIcon,
										imageLoaderListener);
							} else {
								imgIcon.setImageResource(R.drawable.sns_face_small);
							}
						}
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						isScrolling = true;
						break;
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						isScrolling = true;
						break;
					default:
						break;
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: with mDataTotalNum 50 and 20 rows loaded, seeing rows 15 to 19 gives
				// 15+5 == 20, which triggers the next page. Once 50 rows are loaded, no more
				// requests are made. Before the first page arrives the total is 0, so nothing
				// triggers.
				if (totalItemCount > 0 && totalItemCount < mDataTotalNum) {
					if (firstVisibleItem + visibleItemCount == totalItemCount) {
						if (!isLoading) {
							getZanUserList();
						}
					}
				}
			}
		};

		// The image loader is paused during both touch scrolling and flinging, and every scroll
		// event is still forwarded to customListener.
		PauseOnScrollListener listener = new PauseOnScrollListener(
				imageLoader, true, true, customListener);
		lv_listview.setOnScrollListener(listener);
	}

	/**
	 * Holds one liker's fields exactly as strings from the JSON userlist entry.
	 */
	private class CBZanUser {
		public String UserId;
		public String Sex;
		public String NickName;
		public String Signature;
		public String IconPic;
		public String MkTime;
	}

	private class UserListBaseAdapter extends BaseAdapter {
		public UserListBaseAdapter() {
			super();
		}

		@Override
		public int getCount() {
			return mZanUserList.size();
		}

		@Override
		public Object getItem(int position) {
			return mZanUserList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, since the users carry no numeric key here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			View view = null;
			try {
				// Rows are recycled. A new view gets its ViewHolder stored under the
				// tag_viewholder key, and a recycled one reads it back instead of calling
				// findViewById again.
				if (convertView == null) {
					viewHolder = new ViewHolder();
					view = mInflater.inflate(
							R.layout.activity_zanlist_user_item, null);
					viewHolder.img_icon = (UserIconImageView) view
							.findViewById(R.id.img_icon);
					viewHolder.tv_nickname = (TextView) view
							.findViewById(R.id.tv_nickname);
					viewHolder.img_sex = (ImageView) view
							.findViewById(R.id.img_sex);
					viewHolder.tv_sign = (TextView) view
							.findViewById(R.id.tv_sign);
					viewHolder.tv_mktime = (TextView) view
							.findViewById(R.id.tv_mktime);

					view.setTag(R.id.tag_viewholder, viewHolder);
				} else {
					view = convertView;
					viewHolder = (ViewHolder) view
							.getTag(R.id.tag_viewholder);
				}

				CBZanUser zanUser = mZanUserList.get(position);

				viewHolder.img_icon.setVIewUserId(userId);
				viewHolder.img_icon.setIconUserId(zanUser.UserId);
				// During a scroll the placeholder is shown to avoid loading images for rows flying
				// past. The idle branch of the scroll listener then fills in the real avatars.
				if (isScrolling) {
					viewHolder.img_icon
							.setImageResource(R.drawable.sns_face_small);
				} else {
					if (!TextUtils.isEmpty(zanUser.IconPic)) {
						imageLoader.displayImage(Location.getInstance()
								.formatImgUrl(zanUser.IconPic),
								viewHolder.img_icon, CBUIL.optionsUserIcon,
								imageLoaderListener);
					} else {
						viewHolder.img_icon
								.setImageResource(R.drawable.sns_face_small);
					}
				}

				viewHolder.tv_nickname.setText(zanUser.NickName);
				viewHolder.tv_sign.setText(zanUser.Signature);
				viewHolder.tv_mktime.setText(zanUser.MkTime);

				// Sex must match one of two literal values to show an icon. Any other value hides
				// the icon, so a recycled row never keeps a stale one.
				if (zanUser.Sex.equals("男")) {
					viewHolder.img_sex.setImageResource(R.drawable.sex_man);
					viewHolder.img_sex.setVisibility(View.VISIBLE);
				} else if (zanUser.Sex.equals("女")) {
					viewHolder.img_sex.setImageResource(R.drawable.sex_female);
					viewHolder.img_sex.setVisibility(View.VISIBLE);
				} else {
					viewHolder.img_sex.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return view;
		}
	}

	/**
	 * Caches the views of one row layout so getView can bind data without looking them up again.
	 */
	private class ViewHolder {
		public UserIconImageView img_icon;
		public TextView tv_nickname;
		public ImageView img_sex;
		public TextView tv_sign;
		public TextView tv_mktime;
	}
}
