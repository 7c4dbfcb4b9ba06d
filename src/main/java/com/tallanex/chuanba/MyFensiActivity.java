/*
 * Shows the users returned by chuanba_getmyfensilist in a paged ListView and lets the user remove
 * a listed user or follow one back. onCreate finds the views, requests the first page and installs
 * the scroll listener; reaching the bottom while fewer rows than the total are loaded requests the
 * next page, with mLastId as the cursor. isLoading allows only one page request at a time, and
 * isSending allows only one remove or follow request at a time. Avatars are loaded only while the
 * list is idle: during scrolling, rows get a placeholder, and the idle handler fills in the
 * visible rows. Each response object wraps its code, message and data under "response".
 */
package com.tallanex.chuanba;

import android.app.Activity;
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

import com.activeandroid.query.Update;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.tallanex.chuanba.UIL.CBUIL;
import com.tallanex.chuanba.app.BaseActivity;
import com.tallanex.chuanba.custom.UserIconImageView;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.model.DB_MyContacts;
import com.tallanex.chuanba.util.CBNet;
import com.tallanex.chuanba.util.Common;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFensiActivity extends BaseActivity {

	private ListView lv_listview;
	private LinearLayout ll_loading;
	private ImageView img_topleft;
	private ImageView img_topright;
	private TextView tv_title;

	/**
	 * Read by getView to choose between the placeholder icon and a real avatar load.
	 */
	private boolean isScrolling = false;
	private boolean isLoading = false;
	/**
	 * A value of 0 means no page has been loaded yet: it requests the first page and makes the
	 * response attach the adapter and set the title count.
	 */
	private int mLastId = 0;// 列表最后一页id,加载分页用
	/**
	 * Set only from the first page's totalcount; it stays 0 until then, and onScroll requests no
	 * more pages while it is 0.
	 */
	private int mDataTotalNum = 0;
	private List<CBGuanZhu> mGuanZhuList = new ArrayList<CBGuanZhu>();
	private DataAdapter adapter = new DataAdapter();
	private LayoutInflater mInflater;
	private boolean isSending = false;
	private Common commonUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {

			setContentView(R.layout.activity_my_guanzhu);

			super.onCreate(savedInstanceState);

			mInflater = LayoutInflater.from(mContext);
			commonUtils = new Common(mContext);

			// 初始化UI
			initControls();
			// 获取列表数据
			getGuanZhuUserList();
			// 设置滚动监听
			setOnScrollListener();
		} catch (Exception e) {

		}
	}

	private void initControls() {

		lv_listview = (ListView) findViewById(R.id.lv_listview);
		ll_loading = (LinearLayout) findViewById(R.id.ll_loading);

		img_topleft = (ImageView) findViewById(R.id.img_topleft);
		tv_title = (TextView) findViewById(R.id.tv_title);
		img_topright = (ImageView) findViewById(R.id.img_topright);

		img_topleft.setImageResource(R.drawable.icon_back);
		img_topleft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Location.getInstance()
						.finishActivity((Activity) mContext);
			}
		});

		img_topright.setImageResource(R.drawable.icon_fensiquan);
		img_topright.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				commonUtils.goFenSiQuan(userId);
			}
		});
	}

	/*
	 * 设置滚动时间监听，处理数据
	 */
	private void setOnScrollListener() {

		AbsListView.OnScrollListener customListener = new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				try {

					// On idle, real avatars are loaded for the rows on screen. Child i maps to
					// list position first visible plus i, e.g. first visible 10 with 6 children
					// covers positions 10 to 15.
					switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: // 空闲状态
						isScrolling = false;
						// 异步加载图片
						int startindex = lv_listview
								.getFirstVisiblePosition();
						int count = lv_listview.getChildCount();

						for (int i = 0; i < count; i++) {

							int currentpostion = startindex + i;
							final CBGuanZhu guanzhu = mGuanZhuList
									.get(currentpostion);

							View view_item = lv_listview.getChildAt(i);
							UserIconImageView imgIcon = (UserIconImageView) view_item
									.findViewById(R.id.img_icon);

							imgIcon.setVIewUserId(userId);
							imgIcon.setIconUserId(guanzhu.userid);
							imageLoader.displayImage(
									Location.getInstance().formatImgUrl(
											guanzhu.iconpic), imgIcon,
									CBUIL.optionsUserIcon, imageLoaderListener);
						}
						break;

					case AbsListView.OnScrollListener.SCROLL_STATE_FLING: // 滚动状态
						isScrolling = true;
						break;

					case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: // 触摸后滚动
						isScrolling = true;
						break;
					}
				} catch (Exception e) {

				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Example: with a total of 45 and 30 rows loaded, first visible 22 plus 8 visible
				// equals 30, so the next page is requested; once the rows reach 45, paging stops.
				if (totalItemCount > 0 && totalItemCount < mDataTotalNum) {

					// 判断是否滚动到底部
					if (firstVisibleItem + visibleItemCount == totalItemCount) {

						if (!isLoading) {

							// 获取列表数据
							getGuanZhuUserList();
						}
					}
				}
			}
		};

		// The wrapper pauses the image loader during both touch scrolling and flinging (the two
		// true flags) and forwards every scroll event to customListener.
		PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader,
				true, true, customListener);
		lv_listview.setOnScrollListener(listener);
	}

	/*
	 * 获取列表数据
	 */
	private void getGuanZhuUserList() {

		// Called from both onCreate and onScroll; isLoading is cleared only in onFinish, so a
		// request in flight blocks new ones.
		if (!isLoading) {

			// 开始加载数据
			ll_loading.setVisibility(View.VISIBLE);
			isLoading = true;

			// 加载网络数据
			RequestParams params = new RequestParams();
			params.put("method", "chuanba_getmyfensilist");
			params.put("v", "2.0");
			params.put("userid", userId);
			// Sending lastid 0 asks for the first page; later calls send the cursor from the
			// previous response.
			params.put("lastid", String.valueOf(mLastId));
			params.put("imgviewmodel", Location.mMobileTypeImageViewModel);
			CBNet.post(params, new JsonHttpResponseHandler() {

				public void onStart() {
				}

				public void onSuccess(JSONObject jsonObject) {

					JSONObject jsonResponse;
					try {
						// A missing key anywhere below throws into the catch, which leaves the
						// list unchanged; onFinish still runs.
						jsonResponse = jsonObject.getJSONObject("response");

						String code = jsonResponse.getString("code");
						String strMsg = jsonResponse.getString("msg");

						if (code.equals("0")) {

							JSONObject jsonUserInfo = jsonResponse
									.getJSONObject("userinfo");
							JSONArray jsonUserList = jsonUserInfo
									.getJSONArray("userlist");

							// 加载列表
							List<CBGuanZhu> newList = new ArrayList<CBGuanZhu>();
							for (int i = 0; i < jsonUserList.length(); i++) {

								JSONObject jsonGuanZhu = (JSONObject) jsonUserList
										.opt(i);
								CBGuanZhu guanzhu = new CBGuanZhu();
								guanzhu.id = jsonGuanZhu.getInt("id");
								guanzhu.userid = jsonGuanZhu
										.getString("userid");
								guanzhu.nickname = jsonGuanZhu
										.getString("nickname");
								guanzhu.sex = jsonGuanZhu.getString("sex");
								guanzhu.signature = jsonGuanZhu
										.getString("signature");
								guanzhu.iconpic = jsonGuanZhu
										.getString("iconpic");
								guanzhu.bothguanzhu = jsonGuanZhu
										.getString("bothguanzhu");
								newList.add(guanzhu);
							}

							if (newList.size() > 0) {

								mGuanZhuList.addAll(newList);

								// The first page attaches the adapter, and later pages only notify
								// it of the appended rows.
								if (mLastId == 0) {

									lv_listview.setAdapter(adapter);
								} else {

									adapter.notifyDataSetChanged();
								}
							}

							// The total and the title are taken from the first response only;
							// after that, only a successful remove changes them.
							if (mLastId == 0) {
								// 加载头部数据
								mDataTotalNum = jsonUserInfo
										.getInt("totalcount");
								tv_title.setText("我的粉丝("
										+ String.valueOf(mDataTotalNum) + ")");
							}

							// The cursor advances only on a positive lastid, so a reply with 0
							// leaves the previous cursor in place.
							if (jsonUserInfo.getInt("lastid") > 0) {

								mLastId = jsonUserInfo.getInt("lastid");
							}
						} else {

							// The server's msg text goes to baseHandler as what 1; network failure
							// in onFailure sends what 2 instead.
							Message msg = baseHandler.obtainMessage();
							msg.what = 1;
							msg.obj = strMsg;
							baseHandler.sendMessage(msg);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				public void onFailure(Throwable e, String response) {

					Message msg = baseHandler.obtainMessage();
					msg.what = 2;
					baseHandler.sendMessage(msg);
				}

				@Override
				public void onFinish() {
					// 关闭加载动画
					ll_loading.setVisibility(View.GONE);
					// onFinish runs after success or failure, so a failed page request does not
					// block later paging.
					isLoading = false;
					
					try {
						// 更新消息状态
						new Update(DB_MyContacts.class).set("NewMsgCount = 0,IsRead = 0 ")
								.where("MuserId=? and MsgType='4' ", userId)
								.execute();
					} catch (Exception e) {
					}
				}
			});

		}
	}

	/*
	 * 删除粉丝
	 */
	private void deleteFenSi(final CBGuanZhu guanzhu) {

		// guanzhu is the row object captured when the row was bound in getView.
		if (!isSending) {

			isSending = true;
			// 加载网络数据
			RequestParams params = new RequestParams();
			params.put("method", "chuanba_fensidelete");
			params.put("v", "2.0");
			params.put("muserid", userId);
			params.put("suserid", guanzhu.userid);
			params.put("sign", userSign);
			CBNet.post(params, new JsonHttpResponseHandler() {

				public void onStart() {

					// Also set before the post, so a second tap before the request starts is
					// blocked. Remove and follow-back share this flag.
					isSending = true;
					// 打开加载窗口
					showProgressDialog();
				}

				public void onSuccess(JSONObject jsonObject) {

					JSONObject jsonResponse;
					try {
						jsonResponse = jsonObject.getJSONObject("response");
						String code = jsonResponse.getString("code");

						if (code.equals("0")) {

							// 移除粉丝成功
							Toast.makeText(mContext, "移除粉丝成功",
									Toast.LENGTH_SHORT).show();
							// CBGuanZhu does not override equals, so this removes that exact
							// object from the list.
							mGuanZhuList.remove(guanzhu);
							// The count never drops below 0.
							if (mDataTotalNum > 0) {

								mDataTotalNum -= 1;
							}
							tv_title.setText("我的粉丝("
									+ String.valueOf(mDataTotalNum) + ")");
							adapter.notifyDataSetChanged();
						} else {

							// 移除粉丝失败
							Toast.makeText(mContext, "移除粉丝失败",
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
					}
				}

				public void onFailure(Throwable e, String response) {

					// 移除粉丝失败
					Toast.makeText(mContext, "移除粉丝失败", Toast.LENGTH_SHORT)
							.show();
				}

				@Override
				public void onFinish() {

					// Runs whatever the outcome, clearing the guard and closing the dialog opened
					// in onStart.
					isSending = false;
					dismissProgressDialog();
				}
			});
		}
	}

	/*
	 * 添加为关注
	 */
	private void addGuanZhuDo(final CBGuanZhu guanzhu,
			final ImageView _guanzhu_add, final ImageView _guanzhu_both) {

		if (!isSending) {

			isSending = true;
			// 加载网络数据
			RequestParams params = new RequestParams();
			params.put("method", "chuanba_guanzhuadd");
			params.put("v", "2.0");
			params.put("muserid", userId);
			params.put("suserid", guanzhu.userid);
			params.put("sign", userSign);
			CBNet.post(params, new JsonHttpResponseHandler() {

				public void onStart() {

					isSending = true;
					// 打开加载窗口
					showProgressDialog();
				}

				public void onSuccess(JSONObject jsonObject) {

					JSONObject jsonResponse;
					try {
						jsonResponse = jsonObject.getJSONObject("response");
						String code = jsonResponse.getString("code");

						if (code.equals("0")) {

							Toast.makeText(mContext, "添加关注成功",
									Toast.LENGTH_SHORT).show();

							// The model is updated as well as the two views, because getView
							// recomputes both icons from bothguanzhu whenever the row is rebound.
							guanzhu.bothguanzhu = "true";
							_guanzhu_add.setVisibility(View.GONE);
							_guanzhu_both.setVisibility(View.VISIBLE);
						} else {

							Toast.makeText(mContext, "添加关注失败",
									Toast.LENGTH_SHORT).show();
						}

					} catch (Exception e) {
					}
				}

				public void onFailure(Throwable e, String response) {

					Toast.makeText(mContext, "添加关注失败", Toast.LENGTH_SHORT)
							.show();
				}

				@Override
				public void onFinish() {

					isSending = false;
					dismissProgressDialog();
				}
			});
		}
	}

	// 列表list
	private class CBGuanZhu {

		public int id;
		public String userid;
		public String nickname;
		public String sex;
		public String signature;
		public String iconpic;
		public String bothguanzhu;
	}

	// adapter
	private class DataAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return mGuanZhuList.size();
		}

		@Override
		public Object getItem(int position) {

			return mGuanZhuList.get(position);
		}

		@Override
		public long getItemId(int position) {

			// The row position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = null;

			try {

				ViewHolder viewHolder = null;

				if (convertView == null) {

					viewHolder = new ViewHolder();
					view = mInflater.inflate(
							R.layout.activity_my_guanzhu_item, null);

					viewHolder.img_icon = (UserIconImageView) view
							.findViewById(R.id.img_icon);
					viewHolder.tv_nickname = (TextView) view
							.findViewById(R.id.tv_nickname);
					viewHolder.img_sex = (ImageView) view
							.findViewById(R.id.img_sex);
					viewHolder.tv_signature = (TextView) view
							.findViewById(R.id.tv_signature);
					viewHolder.img_bothguanzhu = (ImageView) view
							.findViewById(R.id.img_bothguanzhu);
					viewHolder.img_guanzhu_add = (ImageView) view
							.findViewById(R.id.img_guanzhu_add);
					viewHolder.img_fensi_delete = (ImageView) view
							.findViewById(R.id.img_fensi_delete);
					// The holder is stored under the R.id.tag_viewholder key, and the recycled
					// branch reads it back with the same key.
					view.setTag(R.id.tag_viewholder, viewHolder);
				} else {

					view = convertView;
					viewHolder = (ViewHolder) view
							.getTag(R.id.tag_viewholder);
				}

				// 获取数据
				final CBGuanZhu guanzhu = mGuanZhuList.get(position);

				viewHolder.tv_nickname.setText(guanzhu.nickname);

				if (!TextUtils.isEmpty(guanzhu.sex)) {

					// "男" selects the man icon, any other non-empty value selects the female icon,
					// and an empty sex hides the icon.
					if (guanzhu.sex.equals("男")) {

						viewHolder.img_sex.setImageResource(R.drawable.sex_man);
					} else {

						viewHolder.img_sex.setImageResource(R.drawable.sex_female);
					}

					viewHolder.img_sex.setVisibility(View.VISIBLE);
				} else {

					viewHolder.img_sex.setVisibility(View.GONE);
				}

				viewHolder.tv_signature.setText(guanzhu.signature);
				// All three icons are reset first because a recycled view can carry the visibility
				// of another row; afterwards delete is always shown, plus exactly one of the both
				// or add icons.
				viewHolder.img_bothguanzhu.setVisibility(View.GONE);
				viewHolder.img_guanzhu_add.setVisibility(View.GONE);
				viewHolder.img_fensi_delete.setVisibility(View.VISIBLE);
				if (guanzhu.bothguanzhu.equals("true")) {

					viewHolder.img_bothguanzhu.setVisibility(View.VISIBLE);
				} else {

					viewHolder.img_guanzhu_add.setVisibility(View.VISIBLE);
				}

				// 头像处理
				viewHolder.img_icon.setVIewUserId(userId);
				viewHolder.img_icon.setIconUserId(guanzhu.userid);
				// While scrolling, only the placeholder is set; the idle branch of the scroll
				// listener later loads the real avatar for visible rows.
				if (isScrolling) {

					viewHolder.img_icon
							.setImageResource(R.drawable.sns_face_small);
				} else {
					imageLoader.displayImage(Location.getInstance()
							.formatImgUrl(guanzhu.iconpic),
							viewHolder.img_icon, CBUIL.optionsUserIcon,
							imageLoaderListener);
				}

				// 点击删除粉丝
				viewHolder.img_fensi_delete
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								deleteFenSi(guanzhu);
							}
						});

				// 点击添加为关注
				final ImageView _img_guanzhu_add = viewHolder.img_guanzhu_add;
				final ImageView _img_bothguanzhu = viewHolder.img_bothguanzhu;
				viewHolder.img_guanzhu_add
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								addGuanZhuDo(guanzhu, _img_guanzhu_add,
										_img_bothguanzhu);
							}
						});
			} catch (Exception e) {

			}

			return view;
		}
	}

	private class ViewHolder {

		public UserIconImageView img_icon;
		public TextView tv_nickname;
		public ImageView img_sex;
		public TextView tv_signature;
		public ImageView img_bothguanzhu;
		public ImageView img_guanzhu_add;
		public ImageView img_fensi_delete;
	}

}
