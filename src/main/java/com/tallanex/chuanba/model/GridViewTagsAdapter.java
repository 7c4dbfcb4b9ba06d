/*
 * Presents a set of picture tags as tappable text cells and tracks which of them the user has
 * selected. The constructor parses a JSON tag list into CBTag objects in cbTagList, using the list
 * stored by Users if it is non-empty and the built-in default otherwise. getView shows each tag's
 * name, highlights selected ones and attaches a click listener that toggles the tag's select
 * state, while selectCount caps the selection at three. Callers can read the chosen tags back from
 * cbTagList.
 */
package com.tallanex.chuanba.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.tallanex.chuanba.R;
import com.tallanex.chuanba.util.Users;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridViewTagsAdapter extends BaseAdapter {

	private Context mContext;

	/**
	 * Default tag list in the shape the constructor expects: a taglist array of objects with
	 * string tagid and tagname. It is replaced when Users returns a non-empty stored list.
	 */
	private String TAGSTRING = "{\"taglist\": [" +
			"{\"tagid\":\"21\",\"tagname\":\"上衣好看\"},"+
			"{\"tagid\":\"43\",\"tagname\":\"裙子漂亮\"},"+
			"{\"tagid\":\"23\",\"tagname\":\"鞋有特色\"},"+
			"{\"tagid\":\"22\",\"tagname\":\"裤子好看\"},"+
			"{\"tagid\":\"33\",\"tagname\":\"包包亮丽\"},"+
			"{\"tagid\":\"25\",\"tagname\":\"帽子好看\"},"+
			"{\"tagid\":\"19\",\"tagname\":\"发型漂亮\"},"+
			"{\"tagid\":\"24\",\"tagname\":\"围巾漂亮\"},"+
			"{\"tagid\":\"38\",\"tagname\":\"发饰很赞\"},"+
			"{\"tagid\":\"39\",\"tagname\":\"眼镜好看\"},"+
			"{\"tagid\":\"40\",\"tagname\":\"耳饰不错\"},"+
			"{\"tagid\":\"41\",\"tagname\":\"项链抢眼\"},"+
			"{\"tagid\":\"42\",\"tagname\":\"腰带亮了\"},"+
			"{\"tagid\":\"1\",\"tagname\":\"美女\"},"+
			"{\"tagid\":\"2\",\"tagname\":\"帅哥\"},"+
			"{\"tagid\":\"8\",\"tagname\":\"甜美\"},"+
			"{\"tagid\":\"9\",\"tagname\":\"可爱\"},"+
			"{\"tagid\":\"14\",\"tagname\":\"青春\"},"+
			"{\"tagid\":\"31\",\"tagname\":\"清纯\"},"+
			"{\"tagid\":\"34\",\"tagname\":\"阳光\"},"+
			"{\"tagid\":\"35\",\"tagname\":\"酷\"},"+
			"{\"tagid\":\"28\",\"tagname\":\"萌\"},"+
			"{\"tagid\":\"29\",\"tagname\":\"淑女\"},"+
			"{\"tagid\":\"30\",\"tagname\":\"简洁\"},"+
			"{\"tagid\":\"15\",\"tagname\":\"个性\"},"+
			"{\"tagid\":\"20\",\"tagname\":\"优雅\"},"+
			"{\"tagid\":\"7\",\"tagname\":\"小清新\"},"+
			"{\"tagid\":\"13\",\"tagname\":\"潮人\"},"+
			"{\"tagid\":\"3\",\"tagname\":\"韩风\"},"+
			"{\"tagid\":\"4\",\"tagname\":\"日系\"},"+
			"{\"tagid\":\"10\",\"tagname\":\"欧美范\"},"+
			"{\"tagid\":\"5\",\"tagname\":\"英伦\"},"+
			"{\"tagid\":\"18\",\"tagname\":\"职业范\"},"+
			"{\"tagid\":\"32\",\"tagname\":\"性感\"},"+
			"{\"tagid\":\"27\",\"tagname\":\"身材真棒\"},"+
			"{\"tagid\":\"26\",\"tagname\":\"搭配达人\"}"+
			"],\"totalnum\":\"36\",\"versioncode\":\"1\"}";

	JSONObject jsonTagObject = null;

	JSONArray jsonTagArray = null;

	/**
	 * Filled once in the constructor, in the JSON array's order, and not resized here; each
	 * CBTag's select state is the record of the selection.
	 */
	public List<CBTag> cbTagList = new ArrayList<CBTag>();

	/**
	 * Number of tags currently selected; only the click listener changes it.
	 */
	private int selectCount = 0;

	public GridViewTagsAdapter(Context context) {
		mContext = context;
		try {
			String _tagStr = new Users(mContext).getPicTagInfo();
			if (!TextUtils.isEmpty(_tagStr))
				TAGSTRING = _tagStr;
			// A JSONException stops the parse, leaving cbTagList with the tags added before it,
			// possibly none.
			jsonTagObject = new JSONObject(TAGSTRING);
			jsonTagArray = jsonTagObject.getJSONArray("taglist");
			if (jsonTagArray != null) {
				for (int i = 0; i < jsonTagArray.length(); i++) {
					JSONObject jsonTag = (JSONObject) jsonTagArray.opt(i);
					CBTag tag = new CBTag();
					// tagid is stored as a string and parsed to int; in the default list the first
					// tag gets id 21.
					tag.setTagId(Integer.parseInt(jsonTag.getString("tagid")));
					tag.setTagName(jsonTag.getString("tagname"));
					cbTagList.add(tag);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return cbTagList.size();
	}

	@Override
	public Object getItem(int position) {
		return cbTagList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the tag id, so the default list's first item yields 21 rather than 0.
		return cbTagList.get(position).getTagId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView;

		if (convertView == null) {
			textView = new TextView(mContext);

			textView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
		} else {
			textView = (TextView) convertView;
		}

		textView.setTextColor(mContext.getResources().getColor(R.color.gray));
		// getDimension already returns pixels, so the size is set in pixel units to avoid scaling
		// it twice.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.size10));
		textView.setPadding(3, 3, 3, 3);
		final CBTag tag = cbTagList.get(position);
		textView.setText(tag.getTagName());
		// The view's tag carries the tag id as an Integer.
		textView.setTag(tag.getTagId());
		// A recycled view shows the select state of the tag it now holds.
		textView.setBackgroundDrawable(tag.getSelectState() ? mContext.getResources().getDrawable(R.drawable.pic_tag_bg) : null);
		final TextView view = textView;
		// A new listener is attached on every bind, so a recycled view toggles the tag it now
		// shows rather than its previous one.
		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (tag.getSelectState()) {
					tag.setSelectState(false);
					view.setBackgroundDrawable(null);
					selectCount--;
					Log.i("selectCount = ", String.valueOf(selectCount));
				} else {
					// at most three tags may be selected at once
					if (selectCount >= 3) {
						Toast.makeText(mContext, "一次最多选择三个标签！", Toast.LENGTH_LONG)
								.show();
					} else {
						tag.setSelectState(true);
						view.setBackgroundDrawable(mContext.getResources()
								.getDrawable(R.drawable.pic_tag_bg));
						selectCount++;
						Log.i("selectCount = ", String.valueOf(selectCount));
					}
				}
			}
		});

		return textView;
	}
}
