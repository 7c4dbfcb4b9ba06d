/*
 * Shows a paged image feed in a waterfall of column_count vertical columns, putting each new image
 * in whichever column is currently shortest. A subclass fetches each page off the main thread in
 * getWaterfallImageList and leaves it in jsonArray; InitWaterFall then runs on the main thread,
 * adds the page to the columns and clears jsonArray and isLoading. Scroll callbacks ask for the
 * next page at the bottom, and load or recycle bitmaps in a band around the viewport using
 * per-column cumulative heights in pin_mark with topIndex and bottomIndex. An optional
 * pull-to-refresh header follows touch moves by changing its top margin, and RefreshTask resets
 * all layout state before reloading.
 */
package com.tallanex.chuanba.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallanex.chuanba.R;
import com.tallanex.chuanba.util.Users;
import com.tallanex.chuanba.waterfall.BitmapCache;
import com.tallanex.chuanba.waterfall.FlowTag;
import com.tallanex.chuanba.waterfall.FlowView;
import com.tallanex.chuanba.waterfall.LazyScrollView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WaterfallBaseActivity extends BaseActivity {
	private LinearLayout waterfall_container;
	private ArrayList<LinearLayout> waterfall_items;
	private Display display;
	private int item_width;
	/**
	 * Three columns share the screen width equally, so a 1080 px display gives item_width 360.
	 */
	private int column_count = 3;// 显示列数
	/**
	 * Running pixel height of each column; AddImage adds to it and reads it to find the shortest
	 * column.
	 */
	private int[] column_height;// 每列的高度进行累加
	/**
	 * Per column, maps a child index to the cumulative bottom y of that child, e.g. heights 540
	 * then 300 give 0→540 and 1→840.
	 */
	private HashMap<Integer, Integer>[] pin_mark = null;
	/**
	 * Placeholder shown before an image loads and put back when a bitmap is recycled.
	 */
	private Bitmap btimapDefault;
	private LazyScrollView waterfall_scroll;
	protected LinearLayout linrear_progress;
	/**
	 * Guards against overlapping loads; it is set before a fetch starts and cleared at the end of
	 * InitWaterFall.
	 */
	protected boolean isLoading = false;
	protected boolean isFirstLoad = true;
	protected int loaded_count = 0;
	protected int lastId = 0;
	protected int totalCount = 0;

	/**
	 * Page of image records from the subclass; InitWaterFall consumes it and sets it back to null.
	 */
	protected JSONArray jsonArray;

	/**
	 * Built in a field initializer without a Looper, so it is bound to the thread that creates the
	 * activity; messages sent to it show msg.obj as a long toast.
	 */
	protected Handler handlerUi = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Toast toast = Toast.makeText(mContext.getApplicationContext(),
					msg.obj.toString(), Toast.LENGTH_LONG);
			toast.show();
		}
	};
	/**
	 * Posted to handlerUi after a background fetch, so InitWaterFall touches views on the main
	 * thread.
	 */
	protected Runnable runnableUi = new Runnable() {
		@Override
		public void run() {
			InitWaterFall();
		}
	};

	/**
	 * Index of the last child in each column, or -1 while the column is empty.
	 */
	private int[] lineIndex;
	/**
	 * Lowest child per column whose image is currently loaded; onAutoScroll moves it as the window
	 * shifts.
	 */
	private int[] bottomIndex;
	/**
	 * Highest child per column that is still loaded; children above it have been recycled.
	 */
	private int[] topIndex;
	private int scroll_height;

	protected abstract int getWaterfallScrollViewId();

	protected abstract int getWaterfallContainerId();

	protected abstract int getWaterfallLoadMoreProgressId();

	/**
	 * Zero means no prompt view exists, so InitWaterFall falls back to a toast.
	 */
	protected int getPromptTextViewId() {
		return 0;
	}

	/**
	 * Runs off the main thread, from the thread in showImageList or from RefreshTask; its result
	 * reaches the layout only through jsonArray.
	 */
	protected abstract void getWaterfallImageList();

	protected String getNoPicMsg() {
		return getString(R.string.relationme_nodata_text);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		btimapDefault = BitmapFactory.decodeResource(getResources(),
				R.drawable.wf_bg);
		linrear_progress = (LinearLayout) this
				.findViewById(getWaterfallLoadMoreProgressId());
		// 初始化
		display = this.getWindowManager().getDefaultDisplay();
		// Integer division, so any remainder of the screen width stays unused.
		item_width = display.getWidth() / column_count;// 每列的宽度
		column_height = new int[column_count]; // 每列的高度进行累加
		pin_mark = new HashMap[column_count];
		lineIndex = new int[column_count];
		bottomIndex = new int[column_count];
		topIndex = new int[column_count];
		// topIndex keeps Java's default of 0; the other trackers start at -1 to mean no child yet.
		for (int i = 0; i < column_count; i++) {
			lineIndex[i] = -1;
			bottomIndex[i] = -1;
			pin_mark[i] = new HashMap<Integer, Integer>();
		}
		try {
			// Must run before showImageList, since it creates the column layouts and scroll
			// listener that loaded items need.
			InitLayout();
			showImageList();
		} catch (Exception e) {
			e.printStackTrace();
			// Any setup failure is passed to baseHandler with what = 1 and the exception message.
			Message msg = baseHandler.obtainMessage();
			msg.what = 1;
			msg.obj = e.getMessage();
			baseHandler.sendMessage(msg);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Empties the shared bitmap cache when the activity goes away.
		BitmapCache.getInstance().clearCache();
	}

	protected void showImageList() {
		if (isLoading) {
			return;
		}
		// After the first page, loads continue only while loaded_count differs from totalCount;
		// with totalCount 40 and 40 loaded, bottom scrolls stop fetching.
		if (!(isFirstLoad || loaded_count != totalCount)) {
			return;
		}
		linrear_progress.setVisibility(View.VISIBLE);
		// Set before the worker starts, so a second scroll to the bottom meanwhile returns above.
		isLoading = true;
		// The fetch runs on a plain thread; posting runnableUi hands the result back to the main
		// thread.
		new Thread() {
			@Override
			public void run() {
				getWaterfallImageList();
				handlerUi.post(runnableUi);
			}
		}.start();
	}

	protected void InitWaterFall() {
		try {
			linrear_progress.setVisibility(View.GONE);
			// Only an empty first page shows the no-content prompt; empty later pages add nothing
			// silently.
			if (isFirstLoad && jsonArray != null && jsonArray.length() == 0) {
				if (getPromptTextViewId() > 0) {
					TextView tv_prompt = (TextView) this
							.findViewById(getPromptTextViewId());
					tv_prompt.setText(getString(R.string.guanzhu_no_content_text));
					tv_prompt.setVisibility(View.VISIBLE);
				} else {
					Toast.makeText(mContext, getNoPicMsg(), Toast.LENGTH_SHORT)
							.show();
				}
			}
			isFirstLoad = false;
			if (jsonArray != null) {
				AddItemToContainer();
				// Cleared so a later InitWaterFall call cannot add the same page twice.
				jsonArray = null;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached after either catch as well, so a failed page still lets the next scroll trigger
		// a load.
		isLoading = false;
	}

	private void InitLayout() {
		waterfall_scroll = (LazyScrollView) this
				.findViewById(getWaterfallScrollViewId());
		// Needs waterfall_scroll already assigned, because it installs the touch listener on it.
		initRefresh();
		waterfall_scroll.getView();
		waterfall_scroll
				.setOnScrollListener(new LazyScrollView.OnScrollListener() {

					@Override
					public void onTop() {
						Log.d("LazyScroll", "Scroll to top");
					}

					@Override
					public void onScroll() {

					}

					@Override
					public void onBottom() {
						Log.d("LazyScroll", "Scroll to bottom");
						try {
							showImageList();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Loads images entering the visible buffer and recycles those leaving it
					@Override
					public void onAutoScroll(int l, final int t, int oldl,
							int oldt) {
						// With scroll_height h, images are kept loaded from 2h above the top of
						// the view to 3h below it.
						scroll_height = waterfall_scroll.getMeasuredHeight();
						Log.i("MainActivity", "scroll_height:" + scroll_height);
						try {
							// Moving down: once t passes 2h, each column may load one more item
							// below and recycle one above per callback. With h = 800 and t = 2000,
							// an item loads if its bottom is at most 4400, and the top item is
							// recycled if its bottom is above 400.
							if (t > oldt) {
								Log.i("scroll up = ", "向下滚动");
								if (t > scroll_height * 2) {
									for (int k = 0; k < column_count; k++) {
										LinearLayout columnLayout = waterfall_items
												.get(k);
										// Math.min stops bottomIndex at the last existing child of
										// the column.
										if (pin_mark[k].get(Math.min(
												bottomIndex[k] + 1,
												lineIndex[k])) <= scroll_height
												* 3 + t) {
											((FlowView) ((RelativeLayout) columnLayout
													.getChildAt(Math.min(
															bottomIndex[k] + 1,
															lineIndex[k])))
													.getChildAt(0)).LoadImage();
											bottomIndex[k] = Math.min(
													bottomIndex[k] + 1,
													lineIndex[k]);
										}

										Log.d("MainActivity", "headIndex:"
												+ topIndex[k] + "  footIndex:"
												+ bottomIndex[k]
												+ "  headHeight:"
												+ pin_mark[k].get(topIndex[k])
												+ "  footHeight:"
												+ pin_mark[k]
														.get(bottomIndex[k]));
										if (pin_mark[k].get(topIndex[k]) < t
												- scroll_height * 2) {
											((FlowView) ((RelativeLayout) columnLayout
													.getChildAt(topIndex[k]++))
													.getChildAt(0))
													.recycle(btimapDefault);
											Log.d("MainActivity",
													"recycle,k:" + k
															+ " headindex:"
															+ topIndex[k]);
										}
									}
								}
							} else if (t < oldt) {
								Log.i("scroll down = ", "向上滚动");
								// Moving up: the bottom item is recycled if it ends more than 3h
								// below t, and the item above topIndex is reloaded if its bottom
								// lies within 2h above t.
								for (int k = 0; k < column_count; k++) {
									LinearLayout columnLayout = waterfall_items
											.get(k);
									if (pin_mark[k].get(bottomIndex[k]) > scroll_height
											* 3 + t) {
										((FlowView) ((RelativeLayout) columnLayout
												.getChildAt(bottomIndex[k]))
												.getChildAt(0))
												.recycle(btimapDefault);
										bottomIndex[k]--;
									}
									// Math.max keeps the index at 0 when the top child is already
									// loaded.
									if (pin_mark[k].get(Math.max(
											topIndex[k] - 1, 0)) >= t
											- scroll_height * 2) {
										((FlowView) ((RelativeLayout) columnLayout
												.getChildAt(Math.max(
														topIndex[k] - 1, 0)))
												.getChildAt(0)).LoadImage();
										topIndex[k] = Math.max(
												topIndex[k] - 1, 0);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		waterfall_container = (LinearLayout) this
				.findViewById(getWaterfallContainerId());

		waterfall_items = new ArrayList<LinearLayout>();
		// Each column is a fixed-width vertical LinearLayout with 2 px padding, added to the
		// container in column order.
		for (int i = 0; i < column_count; i++) {
			// 生成分列的LinearLayout
			LinearLayout itemLayout = new LinearLayout(this);
			LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(
					item_width, LinearLayout.LayoutParams.WRAP_CONTENT);
			itemLayout.setPadding(2, 2, 2, 2);
			itemLayout.setOrientation(LinearLayout.VERTICAL);
			itemLayout.setLayoutParams(itemParam);
			waterfall_items.add(itemLayout);
			waterfall_container.addView(itemLayout);
		}
	}

	protected void AddItemToContainer() throws JSONException {
		// The activity's local class name keys the stored list of shown picture ids, so each
		// subclass keeps its own list.
		String strActivityName = this.getLocalClassName();
		Users user = new Users(this);
		String strWaterfallPicId = "";
		try {
			// The stored ids are read only after earlier items exist, so the first page replaces
			// the saved list instead of appending to it.
			if (loaded_count > 0) {
				strWaterfallPicId = user.getWaterfallPicId(strActivityName);
			}
		} catch (Exception e) {
		}
		String strPicId = "";
		int imagecount = jsonArray.length();
		for (int i = 0; i < imagecount; i++) {
			// Counting before the row computation makes rows 1-based: items 1-3 get row 1 and item
			// 4 gets row 2, by arrival order rather than actual column.
			loaded_count++;
			JSONObject jsonPic = (JSONObject) jsonArray.opt(i);
			// A missing key throws JSONException out to InitWaterFall, after earlier items of the
			// page have already been added.
			int id = jsonPic.getInt("picid");
			String filename = jsonPic.getString("smallpic");
			double pic_width = jsonPic.getDouble("picwidth");
			double pic_height = jsonPic.getDouble("picheight");
			String strPicType = jsonPic.getString("pictype");

			AddImage(filename,
					(int) Math.ceil((double) loaded_count / column_count), id,
					pic_width, pic_height, strPicType);
			// Builds a comma-joined id list for this page, e.g. "12,15,20".
			try {
				if (TextUtils.isEmpty(strPicId)) {
					strPicId = String.valueOf(id);
				} else {
					strPicId += "," + String.valueOf(id);
				}
			} catch (Exception e) {
			}

		}
		try {
			if (!TextUtils.isEmpty(strPicId)) {
				if (TextUtils.isEmpty(strWaterfallPicId)) {
					strWaterfallPicId = strPicId;
				} else {
					strWaterfallPicId += "," + strPicId;
				}
			}
			// Saves the earlier ids followed by this page's ids.
			user.saveWaterfallPicId(strActivityName, strWaterfallPicId);
		} catch (Exception e) {
		}

	}

	private void AddImage(final String filename, int rowIndex, int id,
			double pic_width, double pic_height, String strPicType) {

		FlowView item = new FlowView(mContext);
		item.setRowIndex(rowIndex);
		item.setId(id);
		item.setViewHandler(baseHandler);
		item.setViewUserId(userId);
		// Scales the picture to the column width while keeping its aspect ratio: width 360 and a
		// 720×1080 picture give 0.5 × 1080 = 540.
		int item_height = (int) Math.ceil((item_width / pic_width)
				* pic_height);
		FlowTag param = new FlowTag();
		param.setFlowId(id);
		param.setFileName(filename);
		param.setItemWidth(item_width);
		param.setItemHeight(item_height);
		item.setFlowTag(param);
		// Ties go to the lowest column index, so the first three items fill columns 0, 1 and 2.
		int columnIndex = GetMinValue(column_height);
		column_height[columnIndex] += item_height;
		lineIndex[columnIndex]++;
		pin_mark[columnIndex].put(lineIndex[columnIndex],
				column_height[columnIndex]);
		bottomIndex[columnIndex] = lineIndex[columnIndex];
		item.setScaleType(ImageView.ScaleType.CENTER_CROP);
		item.setLayoutParams(new ViewGroup.LayoutParams(item_width, item_height));
		item.setImageBitmap(btimapDefault);
		LayoutInflater inflater = LayoutInflater.from(this);
		RelativeLayout layout = (RelativeLayout) inflater.inflate(
				R.layout.waterfallitem_layout, null);
		// The FlowView must stay child 0 of its wrapper, because onAutoScroll reaches it with
		// getChildAt(0).
		layout.addView(item, 0);
		// Type "1" gets a badge icon.
		if (strPicType.equals("1")) {
			RelativeLayout layout_pictype = (RelativeLayout) inflater.inflate(
					R.layout.watherfallitem_layout_pictype, null);
			ImageView iv_pic_type = (ImageView) layout_pictype
					.findViewById(R.id.pic_type);
			// The badge is detached from its inflated parent first, since a view that still has a
			// parent cannot be added to another one.
			layout_pictype.removeView(iv_pic_type);
			layout.addView(iv_pic_type, 1);
		}
		waterfall_items.get(columnIndex).addView(layout);

		item.LoadImage();
	}

	/**
	 * Returns the index of the smallest value; the strict comparison keeps the earliest index on
	 * ties, and an empty array gives 0.
	 */
	private int GetMinValue(int[] array) {
		int m = 0;
		int length = array.length;
		for (int i = 0; i < length; i++) {
			if (array[i] < array[m]) {
				m = i;
			}
		}
		return m;
	}

	RelativeLayout mRefreshView;
	private TextView mRefreshViewText;
	private ImageView mRefreshViewImage;
	private ProgressBar mRefreshViewProgress;

	/**
	 * Either PULL_TO_REFRESH or RELEASE_TO_REFRESH; it decides on finger up whether RefreshTask
	 * starts.
	 */
	private int mRefreshState;
	private RotateAnimation mFlipAnimation;
	private RotateAnimation mReverseFlipAnimation;

	LinearLayout layout;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int PULL_TO_REFRESH = 1;

	/**
	 * Subclasses return true to enable the header; while false, the header views stay null and
	 * touches only call sendHandler.
	 */
	protected boolean getPullRefreshEnableState() {
		return false;
	}

	private void initRefresh() {
		if (getPullRefreshEnableState()) {
			mRefreshView = (RelativeLayout) LayoutInflater.from(this).inflate(
					R.layout.pull_to_refresh_header, null);
			mRefreshViewText = (TextView) mRefreshView
					.findViewById(R.id.pull_to_refresh_text);
			mRefreshViewImage = (ImageView) mRefreshView
					.findViewById(R.id.pull_to_refresh_image);
			mRefreshViewProgress = (ProgressBar) mRefreshView
					.findViewById(R.id.pull_to_refresh_progress);
			mRefreshViewProgress.setVisibility(View.GONE);
			mRefreshViewImage.setMinimumHeight(45);
			mRefreshState = PULL_TO_REFRESH;
			// The header goes into a container with a fixed id that the subclass layout has to
			// provide.
			layout = (LinearLayout) findViewById(R.id.pull_to_refresh_header_layout);
			layout.addView(mRefreshView);

			// Turns the arrow half a turn about its center over 250 ms; fillAfter keeps it at the
			// end angle.
			mFlipAnimation = new RotateAnimation(0, -180,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			mFlipAnimation.setInterpolator(new LinearInterpolator());
			mFlipAnimation.setDuration(250);
			mFlipAnimation.setFillAfter(true);
			mReverseFlipAnimation = new RotateAnimation(-180, 0,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
			mReverseFlipAnimation.setDuration(250);
			mReverseFlipAnimation.setFillAfter(true);
		}

		onTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.i(TAG, "inside ontouch event.getAction()==" + event.getAction()
						+ " v.getScrollY()==" + v.getScrollY());
				int y = (int) event.getY();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.i(TAG, "DOWN event");
					Log.i(TAG, " event.getY==" + event.getY());
					Log.i(TAG, " mLastMotionY==" + mLastMotionY);
					// Records where the drag starts; MOVE measures the header offset from here.
					mLastMotionY = y;
					break;
				case MotionEvent.ACTION_UP:
					Log.i(TAG, "Up event");
					waterfall_scroll.sendHandler();
					if (getPullRefreshEnableState()) {
						mLastMotionY = 0;
						mScrollMarginTop = mRefreshMarginTopDefault;
						// Releasing past the threshold starts a reload, and mLastScrollY = -1 lets
						// the next drag count as starting at the top.
						if (mRefreshState == RELEASE_TO_REFRESH) {
							new RefreshTask().execute(); // 异步执行刷新
							mLastScrollY = -1;
						} else {
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout
									.getLayoutParams();
							// An unfinished pull snaps the header back to the hidden default
							// margin.
							params.setMargins(0, mRefreshMarginTopDefault, 0, 0);
							layout.setLayoutParams(params);
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					Log.i(TAG, "MOVE event");
					Log.i(TAG, " v.getScrollY==" + v.getScrollY());
					Log.i(TAG, " mLastScrollY==" + mLastScrollY);
					int intY = (int) event.getY();
					int intAbsY = Math.abs(intY - mLastMotionY);
					Log.i(TAG, "intY=" + intY);
					Log.i(TAG, "mLastMotionY=" + mLastMotionY);
					Log.i(TAG, "intAbsY=" + intAbsY);
					Log.i("refreshdbg", " v.getScrollY==" + v.getScrollY());
					Log.i("refreshdbg", " mLastScrollY==" + mLastScrollY);
					if (getPullRefreshEnableState()) {
						// Moves under 2 px are ignored, and the reference point is not updated for
						// them.
						if (intAbsY >= 2) {
							// The header follows the finger only while the content is at its top
							// and a down position was recorded.
							if (v.getScrollY() <= 0 && mLastScrollY <= 0
									&& mLastMotionY != 0) {
								// The drag is damped by 1.7: from the default -100, a 204 px pull
								// gives 120 - 100 = 20, which is above 10 and so switches to
								// release.
								int topPadding = (int) ((event.getY() - mLastMotionY) / 1.7);
								topPadding = topPadding + mScrollMarginTop;
								Log.i("refreshdbg", " mScrollMarginTop==" + mScrollMarginTop);
								Log.i("refreshdbg", " topPadding==" + topPadding);
								Log.i("refreshdbg", " event.getY==" + event.getY());
								Log.i("refreshdbg", " mLastMotionY==" + mLastMotionY);
								Log.i(TAG, " mRefreshState==" + mRefreshState);
								if (topPadding >= mRefreshMarginTopDefault) {
									// A margin of 10 px or less means pull state and above 10
									// means release; each animation plays only when the state
									// actually changes.
									if (topPadding <= 10) {
										// Change arrow back to pull
										if (mRefreshState == RELEASE_TO_REFRESH) {
											mRefreshState = PULL_TO_REFRESH;
											mRefreshViewImage.clearAnimation();
											mRefreshViewText
													.setText(getString(R.string.pull_to_refresh_pull_label));
											mRefreshViewImage
													.startAnimation(mReverseFlipAnimation);
										}
									} else {
										// change arrow to release
										if (mRefreshState == PULL_TO_REFRESH) {
											mRefreshState = RELEASE_TO_REFRESH;
											mRefreshViewImage.clearAnimation();
											mRefreshViewText
													.setText(getString(R.string.pull_to_refresh_release_label));
											mRefreshViewImage
													.startAnimation(mFlipAnimation);
										}
									}
									// The margin is capped at 100 px however far the finger goes.
									if (topPadding > 100) {
										topPadding = 100;
									}
									Log.i("topmargin if", String.valueOf(topPadding));
									RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout
											.getLayoutParams();
									params.setMargins(0, topPadding, 0, 0);
									layout.setLayoutParams(params);
									mScrollMarginTop = topPadding;
								}

							} else {
								Log.i(TAG, "mScrollMarginTop else =" + mScrollMarginTop);
								// When the content has scrolled while the header is partly shown,
								// the margin follows the finger minus the scroll offset, clamped
								// to between -100 and 100.
								if (mScrollMarginTop > mRefreshMarginTopDefault
										&& mLastMotionY != 0) {
									Log.i("refreshdbg else", "event.getY() else =" + event.getY());
									Log.i("refreshdbg else", "mLastMotionY else =" + mLastMotionY);
									Log.i("refreshdbg else", "mScrollMarginTop else ="
											+ mScrollMarginTop);
									int topPadding = (int) (event.getY() - mLastMotionY);
									topPadding = mScrollMarginTop + topPadding - v
											.getScrollY();
									Log.i("refreshdbg else", "topPadding else =" + topPadding);
									if (topPadding < mRefreshMarginTopDefault) {
										topPadding = mRefreshMarginTopDefault;
									}
									if (topPadding > 100) {
										topPadding = 100;
									}
									Log.i("refreshdbg else", "topPadding else =" + topPadding);
									Log.i("topmargin else", String.valueOf(topPadding));
									RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout
											.getLayoutParams();
									params.setMargins(0, topPadding, 0, 0);
									layout.setLayoutParams(params);
									mScrollMarginTop = topPadding;
								}
							}
							// Both references are updated after every accepted move, so each step
							// is measured from the previous one.
							mLastScrollY = v.getScrollY();
							mLastMotionY = (int) event.getY();
						}
					}
					break;
				}
				// Returning false lets the scroll view still handle every event itself.
				return false;
			}
		};

		waterfall_scroll.setTouchListener(onTouchListener);
	}

	/**
	 * Current header margin; -100 is the resting value it returns to after a pull or a refresh.
	 */
	private int mScrollMarginTop = -100;
	private int mRefreshMarginTopDefault = -100;
	View.OnTouchListener onTouchListener;
	private int mLastMotionY = 0;
	private int mLastScrollY = -1;
	private boolean blsIsInitMarginTop = false;

	/**
	 * Reloads the feed from scratch; it is only started from the enabled pull branch, where the
	 * header views exist.
	 */
	public class RefreshTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// isLoading blocks bottom-scroll loads meanwhile, and the reset counters make the
			// coming page count as a first load.
			isLoading = true;
			isFirstLoad = true;
			loaded_count = 0;
			lastId = 0;
			totalCount = 0;
			jsonArray = null;
			for (int i = 0; i < column_count; i++) {
				topIndex[i] = 0;
				column_height[i] = 0;
				lineIndex[i] = -1;
				bottomIndex[i] = -1;
				pin_mark[i].clear();
				// Each column gets a fresh map, so old cumulative heights cannot mix with the new
				// page.
				pin_mark[i] = new HashMap<Integer, Integer>();
			}
			mRefreshViewImage.clearAnimation();
			mRefreshViewText.setText(R.string.pull_to_refresh_refreshing_label);
			mRefreshViewImage.setVisibility(View.GONE);
			mRefreshViewProgress.setVisibility(View.VISIBLE);
			waterfall_scroll.setEnabled(false);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Failures are only printed, so onPostExecute still runs and clears isLoading
				// through InitWaterFall.
				getWaterfallImageList();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Only the column children are removed; the column layouts stay, because AddImage adds
			// into them by index.
			for (int i = 0; i < waterfall_container.getChildCount(); i++) {
				LinearLayout llItem = (LinearLayout) waterfall_container
						.getChildAt(i);
				llItem.removeAllViews();
			}
			mRefreshViewProgress.setVisibility(View.GONE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout
					.getLayoutParams();
			params.setMargins(0, mRefreshMarginTopDefault, 0, 0);
			layout.setLayoutParams(params);

			mRefreshViewText.setText(R.string.pull_to_refresh_pull_label);
			mRefreshViewImage.setVisibility(View.VISIBLE);

			waterfall_scroll.setEnabled(true);
			mRefreshState = PULL_TO_REFRESH;

			// Adds the new first page and resets isLoading, which lets bottom scrolls fetch again.
			InitWaterFall();
			super.onPostExecute(result);
		}
	}
}
