/*
 * Relies entirely on the inherited ShareSDK WeChat handler activity behaviour.
 */
package com.tallanex.chuanba.wxapi;

import cn.sharesdk.wechat.utils.WechatHandlerActivity;

public class WXEntryActivity extends WechatHandlerActivity {
}
