package com.apps.iman.imuslim;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.liulishuo.filedownloader.FileDownloader;

/**
 * Start-up wiring every screen relies on: the downloader and notification channel "1", to which
 * every notification of the app is posted.
 */
public class app extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FileDownloader.setup(this);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            manager.createNotificationChannel(new NotificationChannel("1", getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
    }
}
