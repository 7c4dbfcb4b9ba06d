/*
 * Shows the signed-in user's followed users from the local DB_MyFollowers table in two paged
 * lists: the full list and a nickname search. Each row carries a horizontal strip of that user's
 * newest pictures, fetched from the server. Loading starts by launching the follow and contact
 * syncs and polling until the follow sync thread ends; then the first local page is read, and
 * later pages are read as either list scrolls to its end. Picture strips are fetched lazily as
 * rows are bound and cached in picMap. The largest picid seen is saved on pause, so the next visit
 * counts only newer pictures as new.
 */
package com.tallanex.chuanba;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.tallanex.chuanba.UIL.CBUIL;
import com.tallanex.chuanba.app.BaseActivity;
import com.tallanex.chuanba.app.NotificationTotalCountTask;
import com.tallanex.chuanba.custom.UserIconImageView;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.model.DB_MyFollowers;
import com.tallanex.chuanba.util.CBNet;
import com.tallanex.chuanba.util.Common;
import com.tallanex.chuanba.util.SyncContactInfo;
import com.tallanex.chuanba.util.SyncFollowInfo;
import com.tallanex.chuanba.util.Users;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页: the users the user follows (the local list SyncFollowInfo keeps), each with a strip of
 * their newest pictures and how many of them are newer than the last picture seen here. The
 * search box filters the list by nickname.
 */
public class PicIndexActivity extends BaseActivity {

	private ListView picListView;
	private ListView searchListView;
	/**
	 * Backs the main adapter. It only grows by appended pages and is never cleared here.
	 */
	private List<DB_MyFollowers> followList = new ArrayList<DB_MyFollowers>();
	/**
	 * Backs the search adapter. showSearch clears it on every keyword change before reading the
	 * first page of matches.
	 */
	private List<DB_MyFollowers> searchFollowList = new ArrayList<DB_MyFollowers>();
	/**
	 * Each adapter holds a reference to one of the lists above, so changing that list and calling
	 * notifyDataSetChanged is all a refresh needs.
	 */
	private PicIndexAdapter adapter = new PicIndexAdapter(followList, R.id.tag_viewholder_picindex);
	private PicIndexAdapter searchAdapter = new PicIndexAdapter(searchFollowList, R.id.tag_viewholder_picindex_search);

	/**
	 * Newest pictures of each followed user, by user id. A null value means the request is still
	 * running.
	 */
	private HashMap<String, JSONArray> picMap = new HashMap<String, JSONArray>();

	/** Zero-based local page of 20 rows. */
	private int pageIndex = 0;
	/**
	 * The search page index, reset to 0 whenever the keyword changes.
	 */
	private int pageIndex_search = 0;
	/**
	 * Cleared when a page comes back with fewer than 20 rows. After that, the scroll listener
	 * stops asking for more.
	 */
	private boolean hasMore = true;
	private boolean hasMoreSearch = true;
	/**
	 * Shared by both lists: while either list is loading a page, neither starts another.
	 */
	private boolean isLoading = false;
	/**
	 * Counts how many times waitFollowSync found the sync still running. It is never reset, since
	 * the wait runs only once per activity.
	 */
	private int waitCount = 0;
	private Thread followSync;

	/** Pictures with a larger picid than this count as new. */
	private int lastPicId = 0;
	/**
	 * The largest picid met in any strip fetched during this visit. It starts at lastPicId, so
	 * onPause saves only when something newer was seen.
	 */
	private int maxPicId = 0;

	private LinearLayout ll_loading;
	private EditText et_search_keywords;
	private ImageButton ib_search_cancle;
	private TextView tv_nosearchTextView;
	private TextView tv_noDataTextView;
	private TextView tv_title;
	private TextView tv_bottom_picIndex;
	private TextView tv_bottom_msg;
	private TextView tv_bottom_camera;
	private TextView tv_bottom_faxian;
	private TextView tv_bottom_my;
	private Users users;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pic_index);
		try {
			users = new Users(mContext);
			// lastPicId is loaded before any row is bound, because every row's new count is
			// compared against it.
			lastPicId = users.getGuanZhuUserLastPicId();
			maxPicId = lastPicId;
			initControls();
			initEvents();
		} catch (Exception ex) {
		}
	}

	private void initControls() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("首页");

		ib_search_cancle = (ImageButton) findViewById(R.id.picindex_ib_search_cancle);
		et_search_keywords = (EditText) findViewById(R.id.picindex_et_search_keywords);
		picListView = (ListView) findViewById(R.id.picindex_pic_listview);
		searchListView = (ListView) findViewById(R.id.picindex_search_pic_listview);
		tv_nosearchTextView = (TextView) findViewById(R.id.picindex_tv_nosearch);
		tv_noDataTextView = (TextView) findViewById(R.id.picindex_tv_nodata);
		ll_loading = (LinearLayout) findViewById(R.id.picindex_linearlayout_progress);
		picListView.setAdapter(adapter);
		searchListView.setAdapter(searchAdapter);

		tv_bottom_picIndex = (TextView) findViewById(R.id.bottom_tv_pic);
		tv_bottom_picIndex.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.bottom_pic_on);
		tv_bottom_msg = (TextView) findViewById(R.id.bottom_tv_msg);
		tv_bottom_camera = (TextView) findViewById(R.id.bottom_tv_camera);
		tv_bottom_faxian = (TextView) findViewById(R.id.bottom_tv_faxian);
		tv_bottom_my = (TextView) findViewById(R.id.bottom_tv_my);
	}

	private void initEvents() {
		tv_bottom_msg.setOnClickListener(clickGoMsg());
		tv_bottom_camera.setOnClickListener(clickGoPublish());
		tv_bottom_faxian.setOnClickListener(clickGoFaXian());
		tv_bottom_my.setOnClickListener(clickGoMy());

		ib_search_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				et_search_keywords.setText("");
			}
		});
		et_search_keywords.addTextChangedListener(tw);

		// UIL's PauseOnScrollListener pauses image loading during scroll and fling and forwards
		// scroll events to the paging listener it wraps.
		picListView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true, pageListener(false)));
		searchListView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true, pageListener(true)));

		// The followed users come down into the local table and the conversations into contacts.
		followSync = new SyncFollowInfo(mContext, baseHandler).DoSync();
		// Only the follow sync thread is kept and waited for. The contact sync runs on its own,
		// and nothing on this screen waits for it.
		new SyncContactInfo(mContext, baseHandler).DoSync();

		// isLoading is set before the wait starts, so neither the scroll listener nor showSearch's
		// no-data text acts before the first page is read.
		isLoading = true;
		ll_loading.setVisibility(View.VISIBLE);
		baseHandler.post(waitFollowSync);
	}

	/**
	 * Until this visit's follow sync has ended the local list may be stale, so the first page
	 * waits for it, at most 20 checks half a second apart.
	 */
	private Runnable waitFollowSync = new Runnable() {
		@Override
		public void run() {
			// The first check runs at once, from the post above. With 20 checks 500 ms apart, the
			// first page is read after about 10 seconds at most, even if the sync is still
			// running.
			if (!followSync.isAlive() || ++waitCount >= 20) {
				getFollowData(false);
			} else {
				baseHandler.postDelayed(this, 500);
			}
		}
	};

	/**
	 * Reads the next local page of 20 followed users, newest follow first, into the main or the
	 * search list. A page shorter than 20 is the last one.
	 */
	private void getFollowData(boolean isSearch) {
		// The page index becomes an SQL offset. For example, page 2 gives " Id desc limit 40,20",
		// which is rows 41 to 60 in newest-first order.
		String strOrderBy = " Id desc limit " + ((isSearch ? pageIndex_search : pageIndex) * 20) + ",20";
		if (isSearch) {
			// The trimmed keyword is wrapped in % on both sides, so "an" matches any nickname that
			// contains "an".
			String strSearchNickName = et_search_keywords.getText().toString().trim();
			List<DB_MyFollowers> result = new Select().from(DB_MyFollowers.class)
					.where(" MUserId = ? and NickName like ? ", userId, "%" + strSearchNickName + "%")
					.orderBy(strOrderBy).execute();
			// Matches are appended to what earlier pages already put in the search list.
			searchFollowList.addAll(result);
			// A full last page of exactly 20 leaves the flag true. The next read then returns no
			// rows and clears it.
			hasMoreSearch = result.size() >= 20;
			searchAdapter.notifyDataSetChanged();
			if (searchFollowList.size() <= 0) {
				searchListView.setVisibility(View.GONE);
				tv_nosearchTextView.setVisibility(View.VISIBLE);
			} else {
				tv_nosearchTextView.setVisibility(View.GONE);
				searchListView.setVisibility(View.VISIBLE);
			}
		} else {
			List<DB_MyFollowers> result = new Select().from(DB_MyFollowers.class)
					.where(" MUserId = ? ", userId).orderBy(strOrderBy).execute();
			followList.addAll(result);
			hasMore = result.size() >= 20;
			adapter.notifyDataSetChanged();
			// The main list's no-data text is only changed while no keyword is typed, so it does
			// not appear over the search results.
			if (TextUtils.isEmpty(et_search_keywords.getText().toString().trim())) {
				tv_noDataTextView.setVisibility(followList.size() <= 0 ? View.VISIBLE : View.GONE);
			}
		}
		// Both the first read and every later page end here, which frees the loading flag for the
		// scroll listener.
		ll_loading.setVisibility(View.GONE);
		isLoading = false;
	}

	/**
	 * Builds the paging listener for one list. isSearch decides which page index and which
	 * has-more flag it reads and advances.
	 */
	private AbsListView.OnScrollListener pageListener(final boolean isSearch) {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The next page is read once the last row shows, while more rows exist and no load
				// is pending.
				if ((totalItemCount > 0) && (isSearch ? hasMoreSearch : hasMore)
						&& (firstVisibleItem + visibleItemCount == totalItemCount) && (!isLoading)) {
					// The flag is set before posting because onScroll fires many times while the
					// last row stays in view. Without it, the page index would rise on every one
					// of those calls.
					isLoading = true;
					ll_loading.setVisibility(View.VISIBLE);
					if (isSearch)
						pageIndex_search++;
					else
						pageIndex++;
					// The read runs on a later turn of the main looper, after this scroll callback
					// has returned.
					baseHandler.post(new Runnable() {
						public void run() {
							getFollowData(isSearch);
						}
					});
				}
			}
		};
	}

	/**
	 * Fetches the first page of a followed user's pictures, once per user, and rebinds the rows.
	 * A failed request leaves that user's strip empty.
	 */
	private void getUserPic(final String strPicUserId) {
		// The null entry goes in first so that getView, which calls this only for users absent
		// from picMap, does not start a second request while this one runs.
		picMap.put(strPicUserId, null);
		RequestParams params = new RequestParams();
		params.put("method", "chuanba_getimagelistforuser");
		params.put("v", "2.0");
		params.put("picuserid", strPicUserId);
		params.put("userid", userId);
		params.put("lastid", "0");
		params.put("imgviewmodel", Location.mMobileTypeImageViewModel);
		CBNet.post(params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				JSONArray picArray = new JSONArray();
				try {
					JSONObject jsonResponse = jsonObject.getJSONObject("response");
					// Any code other than "0" leaves picArray empty, so the strip shows nothing
					// and no picid counts toward maxPicId.
					if (jsonResponse.getString("code").equals("0")) {
						picArray = jsonResponse.getJSONObject("imageinfo").getJSONArray("imagelist");
						for (int i = 0; i < picArray.length(); i++) {
							int picId = picArray.getJSONObject(i).getInt("picid");
							// For example, with a saved lastPicId of 100, strips holding picids
							// 120 and 135 raise maxPicId to 135, which onPause then stores.
							if (picId > maxPicId) {
								maxPicId = picId;
							}
						}
					}
				} catch (Exception e) {
					// A malformed response is treated like an empty strip. The entry stops being
					// null, so the request is not repeated.
					picArray = new JSONArray();
				}
				showUserPic(strPicUserId, picArray);
			}

			@Override
			public void onFailure(Throwable e, String response) {
				showUserPic(strPicUserId, new JSONArray());
			}
		});
	}

	private void showUserPic(String strPicUserId, JSONArray picArray) {
		// Both adapters are refreshed because the same user can appear in the main list and in the
		// search results.
		picMap.put(strPicUserId, picArray);
		adapter.notifyDataSetChanged();
		searchAdapter.notifyDataSetChanged();
	}

	/**
	 * Binds followed users from one list. The main and the search list each keep their holders
	 * under their own tag.
	 */
	private class PicIndexAdapter extends BaseAdapter {
		private List<DB_MyFollowers> mList;
		private int mTagKey;

		public PicIndexAdapter(List<DB_MyFollowers> list, int tagKey) {
			mList = list;
			mTagKey = tagKey;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder viewHolder = null;
				if (convertView == null) {
					viewHolder = new ViewHolder();
					convertView = View.inflate(PicIndexActivity.this, R.layout.pic_index_listview, null);
					viewHolder.layout_user = (LinearLayout) convertView.findViewById(R.id.picindex_layout_user);
					viewHolder.iv_icon = (UserIconImageView) convertView.findViewById(R.id.picindex_iv_icon);
					viewHolder.tv_newcount = (TextView) convertView.findViewById(R.id.picindex_tv_newcount);
					viewHolder.tv_nickname = (TextView) convertView.findViewById(R.id.picindex_tv_nickname);
					viewHolder.ll_pic = (LinearLayout) convertView.findViewById(R.id.picindex_linelayout_pic);
					// The holder is stored under this adapter's tag key and read back below with
					// the same key.
					convertView.setTag(mTagKey, viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag(mTagKey);
				}

				final DB_MyFollowers follower = mList.get(position);
				viewHolder.tv_nickname.setText(follower.nickname);
				// sex is compared with the literal strings 女 and 男. Any other value, null
				// included, shows no icon.
				if ("女".equals(follower.sex)) {
					viewHolder.tv_nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sex_female, 0);
				} else if ("男".equals(follower.sex)) {
					viewHolder.tv_nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sex_man, 0);
				} else {
					viewHolder.tv_nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
				viewHolder.tv_nickname.setCompoundDrawablePadding(10);

				// The default face is set first so that a recycled row does not show the previous
				// user's icon while the new one loads.
				viewHolder.iv_icon.setImageResource(R.drawable.sns_face_small);
				imageLoader.displayImage(Location.getInstance().formatImgUrl(follower.icon), viewHolder.iv_icon, CBUIL.optionsUserIcon, imageLoaderListener);
				viewHolder.iv_icon.setIconUserId(follower.userid);
				viewHolder.layout_user.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new Common(PicIndexActivity.this).goUserIndex(follower.userid);
					}
				});

				// The first bind of a user starts the picture request. Later binds, including
				// those made while the request runs, only read picMap.
				if (!picMap.containsKey(follower.userid)) {
					getUserPic(follower.userid);
				}
				// A null entry means the request is still running, so the strip is drawn empty
				// until showUserPic rebinds the rows.
				JSONArray picArray = picMap.get(follower.userid);
				if (picArray == null) {
					picArray = new JSONArray();
				}

				// A new count above 99 shows as "99", and none hides the badge.
				int newcount = 0;
				// The strip is rebuilt from scratch on every bind, because a recycled row still
				// holds the previous user's pictures.
				viewHolder.ll_pic.removeAllViews();
				// Thumbnails are 80 dp square. On a screen with density 2.0, size is 160 pixels.
				int size = (int) (80 * getResources().getDisplayMetrics().density);
				for (int i = 0; i < picArray.length(); i++) {
					JSONObject jsonPic = picArray.getJSONObject(i);
					final String strPicId = jsonPic.getString("picid");
					// For example, with lastPicId 100, pictures 98, 101 and 105 give a new count
					// of 2.
					if (jsonPic.getInt("picid") > lastPicId) {
						newcount++;
					}
					ImageView iv_pic = new ImageView(mContext);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
					lp.setMargins(0, 0, 5, 0);
					iv_pic.setLayoutParams(lp);
					iv_pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
					viewHolder.ll_pic.addView(iv_pic);
					imageLoader.displayImage(Location.getInstance().formatImgUrl(jsonPic.getString("smallpic")), iv_pic, CBUIL.optionsPic, imageLoaderListener);
					iv_pic.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// strPicId is the picid read as a string, captured per picture so that
							// each thumbnail opens its own detail.
							new Common(PicIndexActivity.this).goPicDetail(strPicId);
						}
					});
				}
				if (newcount > 0) {
					viewHolder.tv_newcount.setText(newcount > 99 ? "99" : String.valueOf(newcount));
					viewHolder.tv_newcount.setVisibility(View.VISIBLE);
				} else {
					viewHolder.tv_newcount.setVisibility(View.GONE);
				}
			} catch (Exception e) {
			}
			// If binding throws, the row stays as far as it got, and the view is still returned to
			// the list.
			return convertView;
		}
	}

	/**
	 * Views of one row, found once when the row is inflated and reused when the row is recycled.
	 */
	private class ViewHolder {
		public LinearLayout layout_user;
		public UserIconImageView iv_icon;
		public TextView tv_newcount;
		public TextView tv_nickname;
		public LinearLayout ll_pic;
	}

	/**
	 * An empty keyword returns to the main list; any other text reads the first page of matches.
	 */
	private void showSearch() {
		String strSearchNickName = et_search_keywords.getText().toString().trim();
		// Every keyword change empties the search list and resets its page, so each keyword starts
		// from its first page.
		searchFollowList.clear();
		pageIndex_search = 0;
		searchAdapter.notifyDataSetChanged();
		if (TextUtils.isEmpty(strSearchNickName)) {
			searchListView.setVisibility(View.GONE);
			tv_nosearchTextView.setVisibility(View.GONE);
			picListView.setVisibility(View.VISIBLE);
			// While the first page is still loading, the no-data text stays hidden; getFollowData
			// decides it once the read ends.
			if (followList.size() <= 0 && !isLoading) {
				tv_noDataTextView.setVisibility(View.VISIBLE);
			}
		} else {
			picListView.setVisibility(View.GONE);
			tv_noDataTextView.setVisibility(View.GONE);
			// The main list is hidden while a keyword is typed, but it keeps its rows and page, so
			// clearing the keyword shows it unchanged.
			getFollowData(true);
		}
	}

	/**
	 * The clear button shows only while there is text, and every change reruns the search.
	 */
	TextWatcher tw = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			ib_search_cancle.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
			showSearch();
		}
	};

	private View.OnClickListener clickGoMsg() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Common(PicIndexActivity.this).goMsg();
			}
		};
	}

	private View.OnClickListener clickGoPublish() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Common(PicIndexActivity.this).goCamera();
			}
		};
	}

	private View.OnClickListener clickGoFaXian() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Common(PicIndexActivity.this).goFaXian();
			}
		};
	}

	private View.OnClickListener clickGoMy() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Common(PicIndexActivity.this).goMy();
			}
		};
	}

	@Override
	public void onResume() {
		super.onResume();
		TextView tv_msgTip = (TextView) findViewById(R.id.tv_msg_tip);
		TextView tv_picTip = (TextView) findViewById(R.id.tv_pic_msg_tip);
		// The badge counts are fetched again on every resume, so they follow changes made on other
		// screens.
		new NotificationTotalCountTask(mContext, new Users(mContext).getUserId(), tv_msgTip, tv_picTip).execute();
	}

	/**
	 * The newest picture shown so far becomes the mark for the next visit.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// users is null if onCreate failed before creating it. The saved mark only ever moves
		// forward.
		if (users != null && maxPicId > lastPicId) {
			users.saveGuanZhuUserLastPicId(maxPicId);
		}
	}
}
