// Stand-in for the ShareSDK sign-in and share service: no platform is reached. Accounts start
// unbound; authorize() binds one and removeAccount() unbinds it, and the bound state is kept in the
// app's SharedPreferences. Results go to the registered listener on the main looper.
package cn.sharesdk.framework;

import java.util.HashMap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public abstract class AbstractWeibo {
	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_SHARE = 9;

	private static final String PREFS = "sharesdk_stand_in";
	private static final String[] NAMES = { "SinaWeibo", "TencentWeibo",
			"QZone", "Wechat", "WechatMoments" };

	public static class ShareParams {
		public String text;
		public String imagePath;
	}

	private final Context mContext;
	private final String mName;
	private WeiboActionListener mListener;

	protected AbstractWeibo(Context context, String name) {
		Context app = context.getApplicationContext();
		mContext = app != null ? app : context;
		mName = name;
	}

	public static void initSDK(Context context) {
	}

	public static AbstractWeibo getWeibo(Context context, String name) {
		if ("QZone".equals(name)) {
			return new QZone(context);
		} else if ("Wechat".equals(name)) {
			return new Wechat(context);
		} else if ("WechatMoments".equals(name)) {
			return new WechatMoments(context);
		} else if ("SinaWeibo".equals(name) || "TencentWeibo".equals(name)) {
			return new AbstractWeibo(context, name) {
			};
		}
		return null;
	}

	public static AbstractWeibo[] getWeiboList(Context context) {
		AbstractWeibo[] list = new AbstractWeibo[NAMES.length];
		for (int i = 0; i < NAMES.length; i++) {
			list[i] = getWeibo(context, NAMES[i]);
		}
		return list;
	}

	public String getName() {
		return mName;
	}

	// The WeChat client counts as installed, so its two platforms are always valid.
	public boolean isValid() {
		return mName.startsWith("Wechat") || mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.getBoolean(mName, false);
	}

	public void setWeiboActionListener(WeiboActionListener listener) {
		mListener = listener;
	}

	/**
	 * Binds the account at once and always reports success. ShareSDK's authorize instead opens the
	 * platform's sign-in page and reports failure or cancellation when the user does not complete
	 * it. This stub never delivers either outcome for authorize.
	 */
	public void authorize() {
		mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putBoolean(mName, true).commit();
		deliver(ACTION_AUTHORIZING, null);
	}

	public void removeAccount() {
		mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.remove(mName).commit();
	}

	// WeChat shares through the WeChat client and needs no bound account; the others do.
	public void share(ShareParams sp) {
		if (sp == null) {
			deliver(ACTION_SHARE, new IllegalArgumentException("no share params"));
		} else if (!isValid()) {
			deliver(ACTION_SHARE, new IllegalStateException(mName + " is not authorized"));
		} else {
			deliver(ACTION_SHARE, null);
		}
	}

	private void deliver(final int action, final Throwable error) {
		final WeiboActionListener listener = mListener;
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (error != null) {
					listener.onError(AbstractWeibo.this, action, error);
				} else {
					listener.onComplete(AbstractWeibo.this, action,
							new HashMap<String, Object>());
				}
			}
		});
	}
}
