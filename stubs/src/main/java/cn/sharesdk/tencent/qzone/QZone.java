// Stand-in for the ShareSDK sign-in and share service: the QZone platform.
package cn.sharesdk.tencent.qzone;

import android.content.Context;

import cn.sharesdk.framework.AbstractWeibo;

public class QZone extends AbstractWeibo {
	public static class ShareParams extends AbstractWeibo.ShareParams {
		public String title;
		public String titleUrl;
		public String comment;
		public String imageUrl;
		public String site;
		public String siteUrl;
	}

	public QZone(Context context) {
		super(context, "QZone");
	}
}
