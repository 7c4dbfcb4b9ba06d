/*
 * Base activity for screens with a bottom input bar: an edit text, a face button that toggles
 * between the soft keyboard and an emoji grid, and a send button. The tag on btn_face holds the
 * panel state: non-null after showFace opens the grid, null after hideFace closes it.
 * showSoftInput reads that tag to pick a branch, and onKeyDown reads it to decide whether back
 * closes the grid. Views are looked up right after super.onCreate, so a layout with these ids must
 * be set by then. Subclasses supply sendClick and scrollViewBottom.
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

import com.tallanex.chuanba.R;
import com.tallanex.chuanba.model.GridViewFaceAdapter;

public abstract class InputBaseActivity extends BaseActivity{
	private Button btn_face;
	private EditText ev_edittext;
	private Button btn_send;
	private RelativeLayout bottom_layout;
	private InputMethodManager imm;
	private GridViewFaceAdapter mGVFaceAdapter;
	private GridView mGridView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		bottom_layout=(RelativeLayout)findViewById(R.id.bottom_layout);
		btn_face=(Button)findViewById(R.id.btn_face);
		ev_edittext=(EditText)findViewById(R.id.ev_edittext);
	
		btn_send=(Button)findViewById(R.id.btn_send);
		mGridView = (GridView)findViewById(R.id.emotionGridView);
		
		btn_face.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The face button toggles: with the grid closed it opens the grid, with it open it
				// switches to the keyboard.
				showSoftInput();
			}
		});
		ev_edittext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showIMM();
			}
		});
		btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				sendClick();
			}
		});
		initGridView();
	}
	
	//显示软键盘
	protected void showIMM(){
		// Setting the tag forces showSoftInput into its keyboard branch, and hideFace there clears
		// the tag again.
		btn_face.setTag(1);
		showSoftInput();
		softInputShowDo();
	}
	protected void softInputShowDo(){
		
	}
	private void showSoftInput(){
		bottom_layout.setVisibility(View.VISIBLE);
		ev_edittext.requestFocus();
		// Tag null: the keyboard is hidden and the grid appears 200 ms later, after the keyboard
		// has had time to close. Tag 1: the grid is hidden and the keyboard is shown straight
		// away.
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
	protected void hideInputLayout(){
		hideSoftInput();
		bottom_layout.setVisibility(View.GONE);
	}
	protected void setEditTextHint(String strHint){
		ev_edittext.setHint(strHint);
	}
	protected void setEditTextContent(String strText){
		ev_edittext.setText(strText);
	}
	protected String getEditTextContent(){
		return ev_edittext.getText().toString();
	}
	protected void setEditTextMaxLength(int intMaxLength){
		InputFilter[] filters={new InputFilter.LengthFilter(intMaxLength)};
		ev_edittext.setFilters(filters);
	}
	private void initGridView() {
		mGVFaceAdapter = new GridViewFaceAdapter(this);
		mGridView.setAdapter(mGVFaceAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The item view's tag holds the emoji's text code. The span covers that whole
					// code, so the text keeps the code while it is drawn as a 30x30 image. The
					// adapter item id is used as the drawable resource id. Errors are ignored, so
					// a bad item inserts nothing.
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
	
	protected abstract void sendClick();
	protected abstract void scrollViewBottom();

	//隐藏软键盘
	protected void hideSoftInput(){
		imm.hideSoftInputFromWindow(ev_edittext.getWindowToken(), 0);
		hideFace();
	}
	private void showFace(){
		btn_face.setTag(1);
		mGridView.setVisibility(View.VISIBLE);
	}
	private void hideFace(){
		btn_face.setTag(null);
		mGridView.setVisibility(View.GONE);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean blnReturn = false;
		// While the grid is open, back only closes the grid. Every key returns false without
		// reaching super, so other keys are dropped too.
		if (btn_face.getTag() == null) {
			blnReturn = super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			hideFace();
		}

		return blnReturn;

	}
}
