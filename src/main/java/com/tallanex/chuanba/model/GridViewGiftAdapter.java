/*
 * Binds a JSON array of gift records to grid cells, each inflated from a layout that shows the
 * gift picture and its price. getView reuses a cell's GViewHolder and reads the record at that
 * position. It then loads the record's icon through the shared ImageLoader with the gift display
 * options and writes the price text.
 */
package com.tallanex.chuanba.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tallanex.chuanba.R;
import com.tallanex.chuanba.UIL.CBUIL;
import com.tallanex.chuanba.location.Location;

import org.json.JSONArray;
import org.json.JSONObject;

public class GridViewGiftAdapter extends BaseAdapter {

	private Context mContext;

	/**
	 * Each element is expected to be a JSONObject; getCount follows the array's length.
	 */
	private JSONArray mGiftList;

	private ImageLoader mImageLoader;

	public GridViewGiftAdapter(Context c, JSONArray giftList,
			ImageLoader imageLoader) {
		mContext = c;
		mGiftList = giftList;
		mImageLoader = imageLoader;
	}

	@Override
	public int getCount() {
		return mGiftList.length();
	}

	@Override
	public Object getItem(int position) {
		Object obj = null;
		try {
			// opt returns null rather than throwing when the index is out of range.
			obj = mGiftList.opt(position);
		} catch (Exception e) {
		}
		return obj;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GViewHolder holder;
		try {

			if (convertView == null) {
				holder = new GViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.gift_gridview_item, null, false);

				holder.layout_container = (RelativeLayout) convertView
						.findViewById(R.id.gift_gridview_layout);
				holder.iv_gift = (ImageView) convertView
						.findViewById(R.id.gift_gridview_iv_pic);
				holder.tv_cost = (TextView) convertView
						.findViewById(R.id.gift_gridview_tv_cost);

				// The holder is stored under a keyed tag, leaving the view's plain tag free for
				// other uses.
				convertView.setTag(R.id.tag_viewholder, holder);
			} else {
				holder = (GViewHolder) convertView.getTag(R.id.tag_viewholder);
			}

			// all fields are required; a missing one aborts the binding
			JSONObject jsonObject = (JSONObject) getItem(position);
			// The values of id, name and unit are read and discarded; only icon and price reach
			// the cell.
			jsonObject.getString("id");
			String strGiftImgUrl = jsonObject.getString("icon");
			jsonObject.getString("name");
			String strCost = jsonObject.getString("price");
			jsonObject.getString("unit");
			
			// The icon value is turned into the load address by Location's formatImgUrl.
			mImageLoader.displayImage(Location.getInstance()
					.formatImgUrl(strGiftImgUrl), holder.iv_gift, CBUIL.optionsGift);
			holder.tv_cost.setText(strCost);
		} catch (Exception e) {
		}
		return convertView;
	}

	/**
	 * Caches the cell's child views so findViewById runs once per inflated cell; layout_container
	 * is filled but not read here.
	 */
	public class GViewHolder {
		RelativeLayout layout_container;
		ImageView iv_gift;
		TextView tv_cost;
	}
}
