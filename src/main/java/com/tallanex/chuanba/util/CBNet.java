/*
 * Wraps the app's HTTP work. post sends a form to the api address asynchronously through a shared
 * loopj client and gives the parsed JSON to the caller's handler. postData makes the same call
 * blocking and returns only the "response" object. getBitmap and toRoundCorner fetch an image and
 * clip it to rounded corners. The network checks need the constructor that takes a Context,
 * because the no-argument constructor leaves mContext null.
 */
package com.tallanex.chuanba.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.TextHttpResponseHandler;
import com.tallanex.chuanba.location.Location;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network helper. Every api call is a POST to Location.mApiServerUrl + "/api" that names its
 * "method"; the server answers {"code","msg","response":{...}}.
 */
public class CBNet {

	/**
	 * loopj 1.4.4 hands every request one shared HttpContext; two requests at once could then read
	 * each other's released connection from it ("Adapter is detached") and fail. Each request
	 * gets a context of its own.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient() {
		@Override
		protected RequestHandle sendRequest(DefaultHttpClient httpClient, HttpContext httpContext,
				HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler,
				Context context) {
			// The shared context passed in is ignored, and a fresh BasicHttpContext goes down with
			// this request.
			return super.sendRequest(httpClient, new BasicHttpContext(), uriRequest, contentType,
					responseHandler, context);
		}
	};

	/**
	 * Strong references to wrappers still in flight. The set is synchronized because entries are
	 * added on the caller's thread and removed in the onFinish callback.
	 */
	private static final Set<TextHttpResponseHandler> RUNNING = Collections
			.synchronizedSet(new HashSet<TextHttpResponseHandler>());

	private Context mContext;

	public CBNet() {

	}

	public CBNet(Context context) {
		mContext = context;
	}

	private static String getApiUrl() {
		return Location.mApiServerUrl + "/api";
	}

	/**
	 * 异步提交，handler收到完整的返回JSON。A caller on a thread without a Looper (a plain Thread)
	 * gets its callbacks on the network thread. loopj 1.4.4 holds a response handler only weakly
	 * (and hands a network failure to onFailure(Throwable, JSONObject) only), so the answer goes
	 * through a wrapper that is kept in RUNNING until it has finished.
	 */
	public static void post(RequestParams params, final JsonHttpResponseHandler handler) {
		// The wrapper receives the body as text and forwards each step to handler.
		TextHttpResponseHandler kept = new TextHttpResponseHandler() {
			@Override
			public void onStart() {
				handler.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				try {
					// Parsing here sends a body that is not a JSON object to handler.onFailure,
					// with the exception and the raw body, instead of to onSuccess.
					handler.onSuccess(new JSONObject(responseBody));
				} catch (JSONException e) {
					handler.onFailure(e, responseBody);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				handler.onFailure(error, responseBody);
			}

			@Override
			public void onFinish() {
				// Removed before handler.onFinish runs, so the wrapper is released even if that
				// callback throws.
				RUNNING.remove(this);
				handler.onFinish();
			}
		};
		// Added before the request starts, so the wrapper is held from the first callback on.
		RUNNING.add(kept);
		client.post(getApiUrl(), params, kept);
	}

	/**
	 * 同步提交，返回"response"对象，网络或解析失败时返回null
	 */
	public JSONObject postData(List<NameValuePair> params) {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 20000);
		// A new client for each call, so nothing is shared with other calls; it is shut down in
		// finally.
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
		try {
			HttpPost httpPost = new HttpPost(getApiUrl());
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// Blocks until the reply or a timeout (10 s to connect, 20 s to read), so this must be
			// called off the main thread.
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// Any status other than 200 gives null without reading the body.
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
			String strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			// A body that is not JSON, or that lacks a "response" object, throws and also yields
			// null.
			return new JSONObject(strResult).getJSONObject("response");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * 网络是否可用
	 */
	public boolean networkIsAvailable() {
		NetworkInfo info = getActiveNetworkInfo();
		// No active network gives false, and so does a network that exists but is not connected.
		return info != null && info.isConnected();
	}

	/**
	 * 当前是否WIFI网络
	 */
	public boolean isWIFI() {
		NetworkInfo info = getActiveNetworkInfo();
		// Only the network type is checked, not whether that network is connected.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return null;
		}
		return cm.getActiveNetworkInfo();
	}

	/**
	 * 下载图片，失败返回null
	 */
	public Bitmap getBitmap(String strUrl) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(strUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			// decodeStream gives null for data it cannot decode, and that null is returned as it
			// is.
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 图片圆角
	 */
	public Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		// Clears the new bitmap to transparent, so only the rounded shape gets any alpha.
		canvas.drawARGB(0, 0, 0, 0);
		// Only the alpha of this colour matters; SRC_IN below replaces its colour with the source
		// pixels.
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, pixels, pixels, paint);
		// SRC_IN keeps the bitmap's pixels only where the rounded rectangle was drawn, so the
		// corners outside the radius stay transparent; pixels is the corner radius in pixels.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	public Bitmap toRoundCorner(Drawable drawable, int pixels) {
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			// A BitmapDrawable's own bitmap is passed straight on, and the rounded result is drawn
			// into a new bitmap.
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// Intrinsic size is -1 for drawables that have none, and createBitmap rejects sizes
			// below 1, hence the clamp to 1.
			int w = Math.max(drawable.getIntrinsicWidth(), 1);
			int h = Math.max(drawable.getIntrinsicHeight(), 1);
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, w, h);
			drawable.draw(canvas);
		}
		return toRoundCorner(bitmap, pixels);
	}
}
