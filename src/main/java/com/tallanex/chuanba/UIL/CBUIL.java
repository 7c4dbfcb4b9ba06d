/*
 * Builds shared Universal Image Loader display presets and sets up the loader singleton. Each
 * static DisplayImageOptions pairs placeholder drawables with disk caching, and callers pass the
 * preset for the kind of image they show. initImageLoader must run before any display call,
 * because it hands the configuration to ImageLoader.getInstance().init.
 */
package com.tallanex.chuanba.UIL;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.tallanex.chuanba.R;

import java.io.File;

public class CBUIL
{
	/**
	 * Disk caching only, with no placeholder drawables for empty URIs or failures.
	 */
	public  static DisplayImageOptions optionsDefault = new DisplayImageOptions.Builder().cacheOnDisc().build();
	public  static DisplayImageOptions optionsPic = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.pic_default).showImageOnFail(R.drawable.pic_default).cacheOnDisc().build();
	public  static DisplayImageOptions optionsUesrCenterBg= new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.userhome_bg).showImageOnFail(R.drawable.userhome_bg).cacheOnDisc() .build();
	/**
	 * RoundedBitmapDisplayer(6) rounds the icon corners with a radius of 6 pixels.
	 */
	public  static DisplayImageOptions optionsUserIcon = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.sns_face_small).showImageOnFail(R.drawable.sns_face_small).cacheOnDisc().displayer(new RoundedBitmapDisplayer(6)).build();
	public  static DisplayImageOptions optionsPicDetail = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.pic_load_fail).showImageOnFail(R.drawable.pic_load_fail)
		.displayer(new BitmapDisplayer() {
			@Override
			public Bitmap display(Bitmap bitmap, ImageView imageView) {
				if(bitmap != null && !bitmap.isRecycled()){
					imageView.setImageBitmap(bitmap);
				}
				else{
					imageView.setImageBitmap(null);
					bitmap= null;
				}
				
				return bitmap;
			}
		})
		.cacheOnDisc().build();
	
	/**
	 * The only preset with showStubImage, so gift_none also shows while the image loads, not just
	 * on an empty URI or a failure.
	 */
	public  static DisplayImageOptions optionsGift = new DisplayImageOptions.Builder().showStubImage(R.drawable.gift_none).showImageForEmptyUri(R.drawable.gift_none).showImageOnFail(R.drawable.gift_none).cacheOnDisc().build();

	public static void initImageLoader(Context context) {
		//缓存文件的目录
		File cacheDir = new File(Environment.getExternalStorageDirectory().toString() + "/ChuanBa/uil_cache/");
		//UIL 配置类, 使用建造者模式获取实例对象
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				//加载图片的线程优先级
				.threadPriority(Thread.NORM_PRIORITY - 2)
				//调用之前所配置的缓存目录
				.discCache(new UnlimitedDiscCache(cacheDir))
				//使用MD5图片名生成器
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				//设置图片任务队列优先级（后进先出）
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				//构造
				.build();
		//获取 ImageLoader 单例模式实例对象
		ImageLoader.getInstance().init(config);
	}
}
