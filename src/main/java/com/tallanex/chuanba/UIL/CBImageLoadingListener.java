package com.tallanex.chuanba.UIL;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

/**
 * The app's default image loading listener. It adds nothing to UIL's display; screens subclass it
 * to act when an image has loaded.
 */
public class CBImageLoadingListener extends SimpleImageLoadingListener {

}
