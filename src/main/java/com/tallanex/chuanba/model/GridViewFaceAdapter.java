/*
 * Supplies a grid of emoticon images: each cell is an ImageView showing the drawable at one index
 * of mImageIds and tagged with a bracketed text token built from the name at the same index of
 * mImageNames, so the two static arrays must stay the same length and order.
 */
package com.tallanex.chuanba.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.tallanex.chuanba.R;

public class GridViewFaceAdapter extends BaseAdapter {

	/**
	 * Drawable ids in grid order; index i pairs with mImageNames[i], and this array's length sets
	 * getCount.
	 */
	public static int[] mImageIds = new int[] {
		R.drawable.f006, R.drawable.f001,
		R.drawable.f002, R.drawable.f011, R.drawable.f021, R.drawable.f028,
		R.drawable.f012, R.drawable.f009, R.drawable.f004, R.drawable.f003,
		R.drawable.f027, R.drawable.f029, R.drawable.f010, R.drawable.f007,
		R.drawable.f024, R.drawable.f025, R.drawable.f013,
		R.drawable.f026, R.drawable.f008, R.drawable.f005, R.drawable.f016,
		R.drawable.f023, R.drawable.f030, R.drawable.f019,
		R.drawable.f022, R.drawable.f017, R.drawable.f014,
		R.drawable.f020, R.drawable.f018, R.drawable.f015
	};
	
	/**
	 * Names parallel to mImageIds, one per drawable; each becomes a cell's tag text.
	 */
	public static String mImageNames[] = {"可爱","呵呵","哈哈","花心",
		"伤心","心","亲亲","大兵",
		"得意","偷笑","玫瑰","来电",
		"鼓掌","吐舌","good","ok",
		"拥抱","耶","酷","害羞",
		"汗","疑问","敲打","难过",
		"吃惊","衰","晕","泪",
		"抓狂","困"
	};

	public static int[] getImageIds() {
		return mImageIds;
	}

	private Context mContext;

	public GridViewFaceAdapter(Context c) {
		mContext = c;
	}

	@Override
	public int getCount() {
		return mImageIds.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		// The item id is the drawable resource id itself, not the position.
		return mImageIds[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		
		if (convertView == null) {
			imageView = new ImageView(mContext);
			// Fresh cells are 85 by 85 pixels with the image centred and unscaled; recycled cells
			// keep these settings and only get a new image and tag.
			imageView.setLayoutParams(new AbsListView.LayoutParams(85, 85));
			imageView.setScaleType(ImageView.ScaleType.CENTER);
		} else {
			imageView = (ImageView) convertView;
		}
		
		imageView.setImageResource(mImageIds[position]); 
		String strEmotionName = mImageNames[position].toString();
		// With the 30 entries here every position is below 65, so the tag is the bracketed name;
		// for example, position 14 gives "[good]".
		if (position < 65)
			imageView.setTag("[" + strEmotionName  + "]"); 
		else if (position < 100)
			imageView.setTag("[" + (position+1)  + "]");
		else 
			imageView.setTag("[" + (position+2)  + "]");
			
		return imageView;
	}
	
}
