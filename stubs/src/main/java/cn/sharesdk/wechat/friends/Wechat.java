// Stand-in for the ShareSDK sign-in and share service: the Wechat platform.
package cn.sharesdk.wechat.friends;

import android.content.Context;

import cn.sharesdk.framework.AbstractWeibo;

public class Wechat extends AbstractWeibo {
	public static class ShareParams extends AbstractWeibo.ShareParams {
		public int shareType;
		public String title;
		public String thumbPath;
		public String appPath;
	}

	public Wechat(Context context) {
		super(context, "Wechat");
	}
}
