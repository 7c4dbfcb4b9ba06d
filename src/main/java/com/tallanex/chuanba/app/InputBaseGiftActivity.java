/*
 * Input-bar base activity like InputBaseActivity, but the face button opens a chooser,
 * select_layout, with a face entry and a gift entry. Each entry opens its own grid. The emoji grid
 * is built in onCreate. The gift grid stays empty until a subclass calls initGridViewGift with a
 * JSON array, and tapping a gift goes to the subclass's sendGift with its position. The btn_face
 * tag is non-null while any panel is open or about to open. hideFace closes all three panels and
 * clears the tag, which lets back go to super again. Subclasses implement sendClick, sendGift and
 * scrollViewBottom.
 */
package com.tallanex.chuanba.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallanex.chuanba.R;
import com.tallanex.chuanba.model.GridViewFaceAdapter;
import com.tallanex.chuanba.model.GridViewGiftAdapter;

import org.json.JSONArray;

/**
 * 输入框对象
 */

public abstract class InputBaseGiftActivity extends BaseActivity {
	private Button btn_face;
	private EditText ev_edittext;
	private Button btn_send;
	private RelativeLayout bottom_layout;
	private RelativeLayout select_layout;
	private InputMethodManager imm;
	private GridViewFaceAdapter mGVFaceAdapter;
	private GridViewGiftAdapter mGVGiftAdapter;
	private GridView mGridView;
	private GridView mGridViewGift;
	private TextView tv_face,tv_gift;
	public JSONArray mGiftArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		bottom_layout = (RelativeLayout) findViewById(R.id.bottom_layout);
		btn_face = (Button) findViewById(R.id.btn_face);
		ev_edittext = (EditText) findViewById(R.id.ev_edittext);

		btn_send = (Button) findViewById(R.id.btn_send);
		mGridView = (GridView) findViewById(R.id.emotionGridView);
		mGridViewGift = (GridView) findViewById(R.id.giftGridView);
		select_layout = (RelativeLayout) findViewById(R.id.layout_select);
		
		tv_face = (TextView) findViewById(R.id.tv_face);
		tv_gift = (TextView) findViewById(R.id.tv_gift);
		
		// Unlike the plain input bar, this does not toggle: every press hides the keyboard and
		// opens the chooser after 200 ms. The tag is set at once, so back closes the panels even
		// during the delay.
		btn_face.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ev_edittext.requestFocus();
				imm.hideSoftInputFromWindow(ev_edittext.getWindowToken(), 0);
				btn_face.setTag(1);
				baseHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
					mGridView.setVisibility(View.GONE);
					mGridViewGift.setVisibility(View.GONE);
					select_layout.setVisibility(View.VISIBLE);
						
					}
				}, 200L);
			}
		});
		// Tapping the text closes all panels before asking for the keyboard, so no grid stays
		// under it.
		ev_edittext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				select_layout.setVisibility(View.GONE);
				mGridView.setVisibility(View.GONE);
				mGridViewGift.setVisibility(View.GONE);
				showIMM();
			}
		});
		btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				sendClick();
			}
		});
		tv_face.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The chooser is replaced by the emoji grid; the tag stays 1, so back still closes
				// it.
				mGridView.setVisibility(View.VISIBLE);
				select_layout.setVisibility(View.GONE);
			}
		});
		tv_gift.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mGridViewGift.setVisibility(View.VISIBLE);
				select_layout.setVisibility(View.GONE);
			}
		});
		initGridView();
		
	}

	// 显示软键盘
	protected void showIMM() {
		// Setting the tag sends showSoftInput into its keyboard branch, where hideFace clears the
		// tag and every panel.
		btn_face.setTag(1);
		showSoftInput();
		softInputShowDo();
	}

	protected void softInputShowDo() {

	}

	private void showSoftInput() {
		bottom_layout.setVisibility(View.VISIBLE);
		ev_edittext.requestFocus();
		// Here the delayed branch opens the chooser, not the emoji grid. Tag null hides the
		// keyboard and shows the chooser after 200 ms; a non-null tag hides the panels and shows
		// the keyboard.
		if (btn_face.getTag() == null) {
			imm.hideSoftInputFromWindow(ev_edittext.getWindowToken(), 0);
			baseHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showFace();
					scrollViewBottom();
				}
			}, 200L);
		} else {
			hideFace();
			imm.showSoftInput(ev_edittext, 0);
			scrollViewBottom();
		}
	}

	protected void hideInputLayout() {
		hideSoftInput();
		bottom_layout.setVisibility(View.GONE);
	}

	protected void setEditTextHint(String strHint) {
		ev_edittext.setHint(strHint);
	}

	protected void setEditTextContent(String strText) {
		ev_edittext.setText(strText);
	}

	protected String getEditTextContent() {
		return ev_edittext.getText().toString();
	}

	protected void setEditTextMaxLength(int intMaxLength) {
		InputFilter[] filters = { new InputFilter.LengthFilter(intMaxLength) };
		ev_edittext.setFilters(filters);
	}

	private void initGridView() {
		mGVFaceAdapter = new GridViewFaceAdapter(this);
		mGridView.setAdapter(mGVFaceAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The tag text becomes a span drawn as the 30x30 drawable whose resource id is
					// the adapter item id. It is inserted at the cursor, and failures insert
					// nothing.
					SpannableString ss = new SpannableString(view.getTag().toString());
					Drawable d = getResources().getDrawable((int) mGVFaceAdapter.getItemId(position));
					d.setBounds(0, 0, 30, 30);// 设置表情图片的显示大小
					ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
					ss.setSpan(span, 0, view.getTag().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					ev_edittext.getText().insert(ev_edittext.getSelectionStart(), ss);
				} catch (Exception e) {
				}
			}
		});
		

	}

	/**
	 * Builds the gift adapter from the array and the imageLoader inherited from BaseActivity;
	 * calling it again replaces the adapter. Exceptions thrown by sendGift are swallowed, so a
	 * failed gift gives no feedback here.
	 */
	protected void initGridViewGift(JSONArray array) {
		mGVGiftAdapter = new GridViewGiftAdapter(this, array,imageLoader);
		mGridViewGift.setAdapter(mGVGiftAdapter);
		mGridViewGift.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				try {
					sendGift(position);

				} catch (Exception e) {
				}
			}
		});
	}

	// 隐藏软键盘
	protected void hideSoftInput() {
		imm.hideSoftInputFromWindow(ev_edittext.getWindowToken(), 0);
		hideFace();
	}

	private void showFace() {
		btn_face.setTag(1);
		select_layout.setVisibility(View.VISIBLE);
	}

	/**
	 * Closes the chooser and both grids together, since any one of them may be the open panel.
	 */
	private void hideFace() {
		btn_face.setTag(null);
		mGridView.setVisibility(View.GONE);
		mGridViewGift.setVisibility(View.GONE);
		select_layout.setVisibility(View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean blnReturn = false;
		// While any panel is open, back closes them all. Every key returns false without reaching
		// super, so other keys are dropped too.
		if (btn_face.getTag() == null) {
			blnReturn = super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			hideFace();
		}

		return blnReturn;

	}

	protected abstract void sendClick();

	protected abstract void sendGift(int position);

	protected abstract void scrollViewBottom();

}
