/*
 * Shows one waterfall image tile, loading its bitmap off the UI thread through BitmapCache and
 * telling single taps from double taps. A lone tap opens PicDetailViewPagerActivity after 300 ms;
 * a second tap within 300 ms plays a like animation and posts a like to the server instead. The
 * context must be an Activity, and without a flow tag or handler a tap is swallowed by the catch
 * blocks.
 */
package com.tallanex.chuanba.waterfall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tallanex.chuanba.PicDetailViewPagerActivity;
import com.tallanex.chuanba.R;
import com.tallanex.chuanba.util.CBNet;
import com.tallanex.chuanba.util.Users;

import org.json.JSONObject;

public class FlowView extends ImageView implements View.OnClickListener,
		View.OnLongClickListener {
	private FlowTag flowTag;
	/**
	 * Taps seen since the last reset; 1 means a single tap is pending, 2 means the pending tap
	 * became a double tap.
	 */
	private int count = 0;

	private long firClick = 0;
	private long secClick = 0;

	private Context context;

	private Handler viewHandler;

	private String viewUserId;

	public FlowView(Context context) {
		super(context);
		this.context = context;
		Init();
	}

	public FlowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		Init();
	}

	public FlowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		Init();
	}

	private void Init() {
		this.setOnClickListener(this);
		this.setOnLongClickListener(this);
		setAdjustViewBounds(true);
	}

	/**
	 * Returning true consumes long presses so they do not also fire onClick.
	 */
	public boolean onLongClick(View arg0) {
		return true;
	}

	public void onClick(View arg0) {
		try {
			final int picId = flowTag.getFlowId();

			Log.i("picid = ", String.valueOf(picId));
			count++;
			if (count == 1) {
				firClick = System.currentTimeMillis();
				// If no second tap arrives within 300 ms, the tap counts as single. E.g. with taps
				// at 0 and 200 ms, the second tap resets count to 0, so this runnable does
				// nothing.
				viewHandler.postDelayed(new Runnable() {
					public void run() {
						try {
							if (count == 1) {

								count = 0;
								firClick = 0;
								secClick = 0;

								// The detail screen gets the tapped id plus the value Users stores
								// under this activity's local class name, passed as picidlist.
								String strActivityName = ((Activity) context)
										.getLocalClassName();
								Users usersInfo = new Users(context);
								String strWaterfallPicId = usersInfo
										.getWaterfallPicId(strActivityName);

								Intent intent = new Intent();
								intent.putExtra("picid", String.valueOf(picId));
								intent.putExtra("picidlist", strWaterfallPicId);
								intent.setClass(context,
										PicDetailViewPagerActivity.class);
								context.startActivity(intent);
							}
						} catch (Exception ex) {
						}
					}
				}, 300);
			} else if (count == 2) {
				try {
					secClick = System.currentTimeMillis();
					// Only taps under 300 ms apart count as a like; otherwise the reset below
					// discards both taps.
					if ((secClick - firClick) < 300) {
						// The like icon is looked up in the parent view, so this view must sit in
						// a layout that contains img_zanicon.
						final ImageView img_zanIcon = (ImageView) ((View) (arg0
								.getParent()))
								.findViewById(R.id.img_zanicon);
						img_zanIcon
								.setImageResource(R.drawable.icon_zan_dclick);
						img_zanIcon.setVisibility(View.VISIBLE);
						Animation animation = AnimationUtils.loadAnimation(
								context, R.anim.anim_zan);
						img_zanIcon.startAnimation(animation);

						// Hides the icon and releases its image one second after the animation
						// starts.
						viewHandler.postDelayed(new Runnable() {
							public void run() {
								try {
									img_zanIcon.setVisibility(View.GONE);
									img_zanIcon.setImageBitmap(null);
								} catch (Exception ex) {
								}
							}
						}, 1000);

						// 给服务器上传zannum
						RequestParams params = new RequestParams();
						params.put("method", "chuanba_updatezannum");
						params.put("v", "2.0");
						params.put("picid", String.valueOf(picId));
						params.put("userid", viewUserId);

						CBNet.post(params, new JsonHttpResponseHandler() {

							@Override
							public void onSuccess(JSONObject response) {

							}

						});
					}
					// Resetting after any second tap makes the pending single-tap runnable see
					// count 0 and skip the detail screen.
					count = 0;
					firClick = 0;
					secClick = 0;
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Fetching runs on a new thread because BitmapCache may read the SD card or the network.
	 */
	public void LoadImage() {
		if (getFlowTag() != null) {
			new LoadImageThread().start();
		}
	}

	class LoadImageThread extends Thread {
		@Override
		public void run() {
			if (flowTag != null) {
				try {
					String filename = flowTag.getFileName();
					bitmap = BitmapCache.getInstance().getBitmap(filename);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (bitmap != null) {
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							if (bitmap != null && !bitmap.isRecycled()) {
								try {
									setImageBitmap(bitmap);
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						}
					});
				}
			}
		}
	}

	private int columnIndex;
	private int rowIndex;
	/**
	 * Last bitmap fetched by LoadImageThread; written on that thread and read on the UI thread.
	 */
	public Bitmap bitmap;

	/**
	 * Shows the given replacement bitmap, drops this view's hold on the cached one and purges
	 * collected cache entries.
	 */
	public void recycle(Bitmap bitmap) {
		setImageBitmap(bitmap);

		if (this.bitmap != null && !this.bitmap.isRecycled()) {
			this.bitmap = null;
			BitmapCache.getInstance().cleanCache();
		}
	}

	public FlowTag getFlowTag() {
		return flowTag;
	}

	public void setFlowTag(FlowTag flowTag) {
		this.flowTag = flowTag;
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public Handler getViewHandler() {
		return viewHandler;
	}

	public void setViewHandler(Handler viewHandler) {
		this.viewHandler = viewHandler;
	}

	public String getViewUserId() {
		return viewUserId;
	}

	public void setViewUserId(String viewUserId) {
		this.viewUserId = viewUserId;
	}

}
