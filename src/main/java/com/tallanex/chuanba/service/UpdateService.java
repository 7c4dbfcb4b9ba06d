/*
 * A started service takes the package name from its intent, downloads the package on a worker
 * thread and reports through a single notification. DownloadRunnable streams the file and updates
 * the progress. onDownloadEnd moves back to the main thread through mHandler, shows the result,
 * opens the installer on success and stops the service. The worker reads mAppName, so
 * onStartCommand sets it before starting the thread.
 */
package com.tallanex.chuanba.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.tallanex.chuanba.R;
import com.tallanex.chuanba.location.Location;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Downloads the new version's package named by the "app_name" extra into ChuanBa/ on external
 * storage, shows the progress in a notification and opens the installer when done.
 */
public class UpdateService extends Service {

	/**
	 * One fixed id, so every progress, success and failure notice replaces the same notification.
	 */
	private static final int NOTIFICATION_ID = 0x7f01;

	private NotificationManager mNotificationManager;
	private Handler mHandler;
	private String mAppName;

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Created in onCreate on the main thread, so runnables posted from the worker run there.
		mHandler = new Handler();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mAppName = intent == null ? null : intent.getStringExtra("app_name");
		if (mAppName == null || mAppName.length() == 0) {
			stopSelf();
			// START_NOT_STICKY keeps the system from restarting the service with a null intent
			// after it is killed.
			return START_NOT_STICKY;
		}
		showNotification(getString(R.string.app_name), "0%", null);
		new Thread(new DownloadRunnable()).start();
		return START_NOT_STICKY;
	}

	private void showNotification(String strTitle, String strText, PendingIntent contentIntent) {
		if (contentIntent == null) {
			// Progress notices get a PendingIntent over an empty Intent, so every notification has
			// a content intent.
			contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
		}
		Notification notification = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(strTitle)
				.setContentText(strText)
				.setContentIntent(contentIntent)
				.setWhen(System.currentTimeMillis())
				.getNotification();
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * 下载结束：成功则打开安装界面
	 */
	private void onDownloadEnd(final File apkFile) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (apkFile != null) {
					Intent installIntent = new Intent(Intent.ACTION_VIEW);
					installIntent.setDataAndType(Uri.fromFile(apkFile),
							"application/vnd.android.package-archive");
					// Needed because the activity is started from a Service context, which has no
					// task of its own.
					installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					showNotification(getString(R.string.app_name),
							getString(R.string.version_downloadok),
							PendingIntent.getActivity(UpdateService.this, 0, installIntent, 0));
					startActivity(installIntent);
				} else {
					showNotification(getString(R.string.app_name),
							getString(R.string.version_downloaderr), null);
				}
				// Runs after either outcome, so the service ends once the result is shown.
				stopSelf();
			}
		});
	}

	private class DownloadRunnable implements Runnable {
		@Override
		public void run() {
			File apkFile = null;
			HttpURLConnection conn = null;
			try {
				File dir = new File(Environment.getExternalStorageDirectory(), "ChuanBa");
				dir.mkdirs();
				File file = new File(dir, mAppName + ".apk");

				String strUrl = Location.mApiServerUrl + "/download/"
						+ URLEncoder.encode(mAppName, "UTF-8").replace("+", "%20") + ".apk";
				conn = (HttpURLConnection) new URL(strUrl).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(20000);
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// getContentLength gives -1 when the server sends no length, and then no
					// percentages are shown.
					long totalSize = conn.getContentLength();
					long downloadSize = 0;
					int lastPercent = 0;
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buffer = new byte[4096];
					int len;
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
						downloadSize += len;
						if (totalSize > 0) {
							// E.g. a total of 2,000,000 bytes with 110,000 read gives 5%, which is
							// 5 above 0 and is shown; lastPercent becomes 5.
							int percent = (int) (downloadSize * 100 / totalSize);
							// Only every 5% is shown, so the notification is not flooded.
							if (percent - lastPercent >= 5) {
								lastPercent = percent;
								showNotification(getString(R.string.app_name), percent + "%", null);
							}
						}
					}
					fos.close();
					is.close();
					// Only a completed read sets apkFile; a reply other than 200 leaves it null
					// and ends in the failure notice.
					apkFile = file;
				}
			} catch (Exception e) {
				e.printStackTrace();
				apkFile = null;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			onDownloadEnd(apkFile);
		}
	}
}
