// Stand-in for the ShareSDK sign-in and share service: the WechatMoments platform.
package cn.sharesdk.wechat.moments;

import android.content.Context;

import cn.sharesdk.framework.AbstractWeibo;

public class WechatMoments extends AbstractWeibo {
	public static class ShareParams extends AbstractWeibo.ShareParams {
		public int shareType;
		public String title;
		public String thumbPath;
		public String appPath;
	}

	public WechatMoments(Context context) {
		super(context, "WechatMoments");
	}
}
