// Stand-in for the Baidu location SDK on a device: no position is measured. Once started, and on
// each request, it hands the registered listeners a location whose place names come from the
// system properties baidu.province, baidu.city and baidu.district.
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mStarted;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	// The options change nothing here (see LocationClientOption).
	public void setLocOption(LocationClientOption option) {
	}

	/**
	 * Delivers once per start; the scan span that makes Baidu's client report repeatedly is
	 * ignored.
	 */
	public void start() {
		if (!mStarted) {
			mStarted = true;
			deliver();
		}
	}

	public void stop() {
		mStarted = false;
	}

	public boolean isStarted() {
		return mStarted;
	}

	// 0 when a result will be delivered, 1 when the client is not started.
	public int requestLocation() {
		// Baidu's client can also return 6 for requests that come too often, which never happens
		// here.
		if (!mStarted) {
			return 1;
		}
		deliver();
		return 0;
	}

	private void deliver() {
		mHandler.post(new Runnable() {
			public void run() {
				// A client stopped before the result arrives drops it.
				if (!mStarted) {
					return;
				}
				BDLocation location = new BDLocation(
						System.getProperty("baidu.province", "北京市"),
						System.getProperty("baidu.city", "北京市"),
						System.getProperty("baidu.district", "海淀区"));
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}
}
