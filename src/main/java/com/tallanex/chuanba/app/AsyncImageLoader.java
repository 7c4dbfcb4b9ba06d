/*
 * Downloads Drawables from URLs on new threads and keeps them in a URL-keyed soft-reference cache.
 * loadDrawable returns a cached Drawable at once, or returns null and starts a download whose
 * result comes back through ImageCallback. The callback runs on the thread that called
 * loadDrawable, which needs a Looper for the Handler.
 */
package com.tallanex.chuanba.app;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 异步加载图片
 */

public class AsyncImageLoader
{
	/**
	 * Soft references let the collector reclaim drawables under memory pressure; an entry whose
	 * Drawable was reclaimed stays in the map.
	 */
	private ConcurrentHashMap<String, SoftReference<Drawable>> imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();
	private final String TAG = "LoadDrawable";

	public void clearCache()
	{
		imageCache.clear();
		System.gc();
		System.runFinalization();
	}

	public  Drawable loadDrawable(final String imageUrl, final String position,
			final ImageCallback imageCallback)
	{
		// A key that is present but whose Drawable was collected falls through to a fresh
		// download.
		if (imageCache.containsKey(imageUrl))
		{
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			Drawable drawable = softReference.get();
			Log.i(TAG + position, "用的缓存图片");
			if (drawable != null)
			{
				return drawable;

			}
		}

		// Created on the calling thread, so imageLoaded runs there and not on the download thread.
		final Handler handler = new Handler()
		{
			public void handleMessage(Message message)
			{
				if (imageCallback != null)
				{
					imageCallback
							.imageLoaded((Drawable) message.obj, imageUrl, position);
				}
			}
		};

		new Thread()
		{
			public void run()
			{
				Log.i(TAG + position, "新下载图片");
				Drawable drawable = loadImageFromUrl(imageUrl);
				// A failed download stores a reference to null, so the next call for that URL
				// downloads again.
				imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		}.start();
		// Null means the image will arrive later through the callback.
		return null;
	}

	public interface ImageCallback
	{
		public void imageLoaded(Drawable imageDrawable, String imageUrl,
				String position);
	}

	/**
	 * Returns null when the URL cannot be opened or the stream cannot be decoded; errors are
	 * printed, not thrown.
	 */
	public static Drawable loadImageFromUrl(String url)
	{
		InputStream is = null;
		try
		{
			URL m = new URL(url);
			is = (InputStream) m.getContent();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		Drawable drawable = null;
		if(is!=null)
		{
			drawable = Drawable.createFromStream(is, "src");
			try
			{
				is.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return drawable;
	}

	
}
