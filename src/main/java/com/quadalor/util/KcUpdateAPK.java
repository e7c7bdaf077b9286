/*
 * Downloads an update package on a new thread into the app's external downloads folder. It shows
 * progress in an ongoing notification, marks it finished or failed, and on success can open the
 * system installer. The handler argument is not used by the shown code.
 */
package com.quadalor.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import com.ixvovia.xycall.R;
import com.quadalor.base.CustomLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本，通知栏显示进度，下载完成后打开安装程序
 */
public class KcUpdateAPK {
	/**
	 * One fixed id, so every progress update replaces the same notification.
	 */
	private static final int NOTIFY_ID = 1001;
	private Context mContext;

	public KcUpdateAPK(Context context) {
		mContext = context.getApplicationContext();
	}

	public void NotificationDowndload(final String url, final boolean isInstall, Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification.Builder builder = new Notification.Builder(mContext).setSmallIcon(R.drawable.icon)
						.setContentTitle(mContext.getString(R.string.app_name) + "升级").setOngoing(true);
				// The file is named after the last path segment of the URL, for example "app.apk"
				// from ".../files/app.apk", so a new download replaces the old one.
				File file = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
						Uri.parse(url).getLastPathSegment());
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					// -1 when the server sends no length; that case is handled below.
					int total = conn.getContentLength();
					InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[8192];
					int n, done = 0, shown = -1;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						done += n;
						// For example, 500 of 2000 bytes gives 25. With an unknown length the
						// percent stays at 0 and the bar is shown as indeterminate.
						int percent = total > 0 ? done * 100 / total : 0;
						// Posts only when the whole percent changes, so there are about 101
						// updates at most, whatever the buffer count.
						if (percent != shown) {
							shown = percent;
							nm.notify(NOTIFY_ID, builder.setProgress(100, percent, total <= 0)
									.setContentText("已下载" + percent + "%").build());
						}
					}
					in.close();
					out.close();
					// setOngoing(false) lets the user dismiss the finished notification.
					nm.notify(NOTIFY_ID, builder.setOngoing(false).setProgress(0, 0, false)
							.setContentText("下载完成").build());
					if (isInstall) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
						// Needed because the installer is started from the application context,
						// outside any activity task.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
					}
				} catch (IOException e) {
					CustomLog.i("KcUpdateAPK", "download failed: " + e);
					nm.notify(NOTIFY_ID, builder.setOngoing(false).setProgress(0, 0, false)
							.setContentText("下载失败").build());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}
}
