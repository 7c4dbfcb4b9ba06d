/*
 * Lets a reviewer load a batch of pictures awaiting review for one of three apply types, then
 * re-file or flag each one. A type button posts a request through CBNet, clears the list container
 * and inflates one row per returned picture, stamping every row with the moment the batch arrived.
 * Row buttons call checkPic to move a picture to a show area or managePic to mark it with a cause.
 * Both refuse once that stamp is two or more minutes old, and otherwise confirm in a dialog before
 * posting. Each request's onFinish writes the chosen action into that row's tip text.
 */
package com.tallanex.chuanba;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tallanex.chuanba.UIL.CBUIL;
import com.tallanex.chuanba.app.BaseActivity;
import com.tallanex.chuanba.custom.UserIconImageView;
import com.tallanex.chuanba.location.Location;
import com.tallanex.chuanba.util.CBNet;
import com.tallanex.chuanba.util.Common;
import com.tallanex.chuanba.util.Users;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckPicActivity extends BaseActivity {
	private Common commonUtils;
	private Button btn_checkdapei, btn_checkzipai, btn_checkhome;
	private TextView tv_title;
	private ImageView img_topleft;
	/**
	 * Holds one inflated row per picture of the current batch and is emptied at the start of every
	 * successful load.
	 */
	private LinearLayout layout_waitpic;
	/**
	 * Made visible in a load request's onStart and hidden in its onFinish, so it also clears after
	 * a failed request.
	 */
	private LinearLayout ll_loading;
	private Users userUtils;
	private LayoutInflater mInflater; 
	/**
	 * True from a load request's onStart until its onFinish.
	 */
	private boolean isLoading = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.activity_check_pic);
			
			// Reused to inflate every row in getDataFromServer.
			mInflater = LayoutInflater.from(mContext); 
			
			commonUtils = new Common(mContext);
			userUtils = new Users(mContext);

			layout_waitpic = (LinearLayout)findViewById(R.id.layout_waitpic);
			ll_loading = (LinearLayout)findViewById(R.id.ll_progress);
			tv_title = (TextView)findViewById(R.id.tv_title);
			img_topleft = (ImageView) findViewById(R.id.img_topleft);
			tv_title.setText("审核照片");	
			img_topleft.setImageResource(R.drawable.icon_back);
			img_topleft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The back control passes this activity to Location's finishActivity.
					Location.getInstance().finishActivity((Activity)mContext);
				}
			});
			
			btn_checkdapei = (Button)findViewById(R.id.btn_checkdapei);
			btn_checkzipai = (Button)findViewById(R.id.btn_checkzipai);
			btn_checkhome = (Button)findViewById(R.id.btn_checkhome);
			
			// Each type button loads a fresh batch. The same type string later decides which row
			// buttons stay visible.
			btn_checkdapei.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getDataFromServer("dapei");					
				}
			});
			
			btn_checkzipai.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getDataFromServer("zipai");					
				}
			});
			
			btn_checkhome.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getDataFromServer("userhome");					
				}
			});
		}
		catch (Exception e) {
			
		}
	}
	
	//获取待审核照片数据
	 private void getDataFromServer(final String strApplyType) {
		 // The request carries the apply type, the user id, the sign and the image view model. Its
		 // response is handled by the callbacks below, which also drive the loading view.
		 RequestParams params = new RequestParams();
		 params.put("method", "chuanba_getwaitcheckpic");
		 params.put("v", "2.0");
		 params.put("userid", userId);
		 params.put("applytype", strApplyType);
		 params.put("sign", userSign);
		 params.put("imgviewmodel", Location.mMobileTypeImageViewModel);
		 CBNet.post(params, new JsonHttpResponseHandler() {
			 
			@Override
			public void onStart() {
				ll_loading.setVisibility(View.VISIBLE);
				isLoading = true;
			}
			
			@Override
			public void onSuccess(JSONObject jsonObject) {
				try {
					// A code of "0" means success. Any other code shows the server msg as a toast
					// and leaves the current list as it is. A missing key throws and is caught at
					// the end of onSuccess.
					JSONObject jsonResponse = jsonObject.getJSONObject("response");
					String code = jsonResponse.getString("code");
					String strMsg = jsonResponse.getString("msg");
					if (code.equals("0")) {
						//照片数据
						JSONObject jsonPicInfo = jsonResponse.getJSONObject("imageinfo");
						
						JSONArray picList= jsonPicInfo
								.getJSONArray("imagelist");
						
						//清除待审核信息
						layout_waitpic.removeAllViews();
						
						// The time is read once per batch and formatted to whole seconds, so every
						// row gets the same checktime. checkPic and managePic parse it back to
						// measure the two-minute review window.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Calendar ca = Calendar.getInstance(TimeZone.getDefault());
						Date d2 = ca.getTime();  

						// getInt and getString throw on a missing key, and the catch then ends the
						// loop. Rows added before that entry stay on screen, because the container
						// was cleared before the loop began.
						for (int i = 0; i < picList.length(); i++) {
							JSONObject jsonPic = (JSONObject) picList
									.opt(i);
						
							// Declared final so the row's click listeners can read its picid and
							// checktime.
							final WaitCheckPic pic = new WaitCheckPic();
	                        pic.picid = jsonPic.getInt("picid");
	                        pic.userid = jsonPic.getString("userid");
	                        pic.nickname = jsonPic.getString("nickname");
	                        pic.iconpic = jsonPic.getString("iconpic");
	                        pic.smallpic = jsonPic.getString("smallpic");
	                        pic.description = jsonPic.getString("description");
	                        pic.mktime = jsonPic.getString("mktime");
	                        pic.checktime = sdf.format(d2); 
	                        
	                        // Inflated without a parent and then appended to the container, so the
	                        // rows appear in the order of imagelist.
	                        View view = mInflater.inflate(R.layout.activity_check_pic_listview, null);
	                        layout_waitpic.addView(view); 	                       
	                        
	                        ImageView img_pic = (ImageView)view.findViewById(R.id.img_pic);
	                        UserIconImageView img_icon = (UserIconImageView)view.findViewById(R.id.img_icon);
	                        TextView tv_nickname = (TextView)view.findViewById(R.id.tv_nickname);
	                        TextView tv_mktime = (TextView)view.findViewById(R.id.tv_mktime);
	                        TextView tv_description = (TextView)view.findViewById(R.id.tv_description);
	                        final TextView tv_action_tip = (TextView)view.findViewById(R.id.tv_action_tip);
	                        Button btn_dapei = (Button)view.findViewById(R.id.btn_dapei);
	                        Button btn_home = (Button)view.findViewById(R.id.btn_home);
	                        Button btn_xianguang = (Button)view.findViewById(R.id.btn_xianguang);
	                        Button btn_private = (Button)view.findViewById(R.id.btn_private);
	                        Button btn_feifa = (Button)view.findViewById(R.id.btn_feifa);
	                        		                        
	                        //填充数据
	                        tv_nickname.setText(pic.nickname); 
	                        TextPaint tp_nickname = tv_nickname.getPaint();  
	                        tp_nickname.setFakeBoldText(true);
	                        tv_mktime.setText(pic.mktime);
	        				// A blank or whitespace-only description leaves the description view
	        				// as the layout defines it. Otherwise the trimmed text gets a prefix
	        				// and is passed through Common.showContent.
	        				if (!pic.description.trim().equals(""))
	        				{
	        					tv_description.setText(new Common(mContext).showContent("TA说：" + pic.description.trim()));
	        				}
	        				imageLoader.displayImage(Location
									.getInstance().formatImgUrl(pic.smallpic), img_pic,
									CBUIL.optionsPic, imageLoaderListener);
							// The icon view receives both the viewer's id and the picture owner's
							// id before its image is loaded.
							img_icon.setVIewUserId(userId);
							img_icon.setIconUserId(pic.userid);                    
	        				imageLoader.displayImage(Location
							.getInstance().formatImgUrl(pic.iconpic), img_icon,
							CBUIL.optionsUserIcon, imageLoaderListener);
	        				
	        				// Tapping the picture opens its detail view, using the picture id as a
	        				// string.
	        				img_pic.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									commonUtils.goPicDetail(String.valueOf(pic.picid));
								}
							});
	        				// Each row button passes either a fixed show type or, for the flag
	        				// button, a cause, together with this row's tip view and batch stamp.
	        				// btn_dapei sends the show type "public".
	        				btn_dapei.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									checkPic(pic.picid, "public", tv_action_tip, pic.checktime);
								}
							});
	        				btn_xianguang.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									checkPic(pic.picid, "xianguang", tv_action_tip, pic.checktime);
								}
							});
	        				btn_home.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									checkPic(pic.picid, "userhome", tv_action_tip, pic.checktime);
								}
							});
	        				btn_private.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									checkPic(pic.picid, "private", tv_action_tip, pic.checktime);
								}
							});
	        				btn_feifa.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									managePic(pic.picid, "非法图", tv_action_tip, pic.checktime);
								}
							});
	        				
	        				// zipai rows hide the public button, and userhome rows hide both the
	        				// public and xianguang buttons. dapei rows keep all five buttons.
	        				if (strApplyType.equalsIgnoreCase("zipai"))
	        				{
	        					btn_dapei.setVisibility(View.GONE);
	        				}
	        				
	        				if (strApplyType.equalsIgnoreCase("userhome"))
	        				{
	        					btn_dapei.setVisibility(View.GONE);
	        					btn_xianguang.setVisibility(View.GONE);
	        				}
	        				
						}
					}
					else {							
						Toast.makeText(mContext, strMsg, Toast.LENGTH_SHORT).show();
					}
				}
				catch (Exception e) {
					e.printStackTrace();		
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				// A failed request sends a message with what = 2 to baseHandler. onFinish still
				// runs afterwards and hides the loading view.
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
	 
	 //管理照片
	private void managePic(final int intPicId,
			final String cause, final TextView tv_action_tip, 
			final String strCheckTime) {
		// Flags a picture with the given cause text. Once the batch is past its two-minute window
		// it only shows a toast; otherwise it asks for confirmation and then posts
		// chuanba_updatepicshowlevel with the cause.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// If the stamp cannot be parsed, the exception lands in the empty catch at the end,
			// and neither a toast nor a dialog appears.
			Date d1 = sdf.parse(strCheckTime);
			Calendar ca = Calendar.getInstance(TimeZone.getDefault());
			Date d2 = ca.getTime();  

			long diff = d1.getTime() - d2.getTime();
			// The same age test as in checkPic; the worked example is there.
			long mins = Math.abs(diff / (60 * 1000));

			if (mins >= 2) {
				Toast.makeText(
						mContext,
						"已超过照片管理有效期[2分钟]，请刷新管理新一批照片！",
						Toast.LENGTH_LONG).show();
			} else {
				String strMessage = "确定此照片为 " + cause + "？";

				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

				alert.setTitle("审核确认").setMessage(strMessage)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The request is built only after the positive button is pressed.
								// The negative button just dismisses the dialog.
								RequestParams params = new RequestParams();
								params.put("method",
										"chuanba_updatepicshowlevel");
								params.put("v", "2.0");
								params.put("userid", userId);
								params.put("picid",
										String.valueOf(intPicId));
								params.put("cause", cause);
								params.put("sign", userSign);
								CBNet.post(params,
										new JsonHttpResponseHandler() {

											@Override
											public void onSuccess(
													JSONObject jsonObject) {
												try {
													JSONObject jsonResponse = jsonObject
															.getJSONObject("response");
													String code = jsonResponse
															.getString("code");
													String strMsg = jsonResponse
															.getString("msg");
													// Only a non-zero code gives feedback here. A
													// success shows nothing beyond the tip that onFinish
													// sets.
													if (!code.equals("0")) {
														Toast.makeText(
																mContext,
																"屏蔽找失败，"
																		+ strMsg,
																Toast.LENGTH_SHORT)
																.show();
													} 
												} catch (Exception e) {
													e.printStackTrace();
												}
											}

											@Override
											public void onFailure(
													Throwable e, String response) {
												Message msg = baseHandler	.obtainMessage();
												msg.what = 2;
												baseHandler.sendMessage(msg);
											}
											
											@Override
											public void onFinish() {
												// onFinish runs after success and after failure
												// alike, so the tip shows the cause even when the
												// request failed.
												tv_action_tip.setText("当前操作：" + cause);
											}
										});
							}
						})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
				alert.create().show();
			}
		} catch (Exception e) {
		}
	}
	
	//审核照片 
	private void checkPic(int intPicId, final String strShowType, final TextView tv_action_tip, final String strCheckTime) {
		// Moves a picture to one of four show areas, under the same two-minute window and
		// confirmation dialog that managePic uses.
		try
		{
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date d1 = sdf.parse(strCheckTime);
			Calendar ca = Calendar.getInstance(TimeZone.getDefault());
			Date d2 = ca.getTime();  

			// checktime is earlier than now, so diff is negative. Dividing by 60000 truncates
			// toward zero before abs is applied. Example: stamp 10:00:00 and now 10:01:59 give
			// -119000 ms, then -1, then abs 1, so the dialog opens. At 10:02:00 the result is
			// -120000, then -2, then 2, so the toast refuses.
			long diff = d1.getTime() - d2.getTime();
			long mins = Math.abs(diff / (60 * 1000));
			
			if (mins >= 2)
			{
		    	Toast.makeText(mContext, "已超过照片管理有效期[2分钟]，请刷新管理新一批照片！", Toast.LENGTH_LONG).show();
			}
			else
			{
				// Copied into a final local so that the dialog listener can read it.
				final int picid = intPicId;
				 
				String strMessage = "";
				
				// These ifs are independent, and each of the four show types the row buttons pass
				// fills in exactly one message. Any other value would leave the dialog text empty.
				if (strShowType.equals("public"))
				{
					strMessage = "确定转到搭配区？";
				}
				
				if (strShowType.equals("userhome"))
				{
					strMessage = "确定转到个人展示区？";
				}
				
				if (strShowType.equals("xianguang"))
				{
					strMessage = "确定转到自拍秀区？";
				}
				
				if (strShowType.equals("private"))
				{
					strMessage = "确定转到私人可见区？";
				}

		    	AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		    	alert.setTitle("审核确认").setMessage(strMessage)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
					    	// Posts chuanba_checkpic with the show type unchanged. The same string
					    	// later picks the tip label in onFinish.
					    	RequestParams params = new RequestParams();
							params.put("method", "chuanba_checkpic");
							params.put("v", "2.0");
							params.put("userid", userId);
							params.put("picid", String.valueOf(picid));
							params.put("showtype", strShowType);		
							params.put("sign", userSign);
							CBNet.post(params,
									new JsonHttpResponseHandler() {

										@Override
										public void onSuccess(
												JSONObject jsonObject) {
											try {
												JSONObject jsonResponse = jsonObject.getJSONObject("response");
												String code = jsonResponse.getString("code");
												String strMsg = jsonResponse.getString("msg");
												// Only a failure code shows a toast, combined with
												// the server msg.
												if (!code.equals("0")) {
													Toast.makeText(mContext, "审核照片失败，" + strMsg, Toast.LENGTH_SHORT).show();
												}																		
												
											} catch (Exception e) {
												e.printStackTrace();
											}
										}

										@Override
										public void onFailure(
												Throwable e, String response) {
											Message msg = baseHandler	.obtainMessage();
											msg.what = 2;
											baseHandler.sendMessage(msg);
										}
										
										@Override
										public void onFinish() {
											
											// Maps the show type to a label for the row's tip. The
											// tip is written after success and after failure
											// alike.
											String strActionTip = "";
											
											if (strShowType.equals("public"))
											{
												strActionTip = "搭配秀";
											}
											
											if (strShowType.equals("userhome"))
											{
												strActionTip = "个人展示";
											}
											
											if (strShowType.equals("xianguang"))
											{
												strActionTip = "自拍秀";
											}
											
											if (strShowType.equals("private"))
											{
												strActionTip = "私人可见";
											}
											
											tv_action_tip.setText("当前操作：" + strActionTip);
										}
									});
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		    	alert.create().show();
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Holds one parsed entry of imagelist, plus the checktime stamp that is set on the device when
	 * the batch loads.
	 */
	private class WaitCheckPic {
		/**
		 * Read with getInt, so an entry whose picid is not numeric throws and ends the batch loop.
		 */
		public int picid;
		public String userid;
		public String nickname;
		public String iconpic;
		public String smallpic;
		public String description;
		/**
		 * Displayed as received and never parsed.
		 */
		public String mktime;
		/**
		 * Formatted as yyyy-MM-dd HH:mm:ss in the default time zone. Parsing it back with the same
		 * pattern gives the batch time to the second, without milliseconds.
		 */
		public String checktime;
	}
}
