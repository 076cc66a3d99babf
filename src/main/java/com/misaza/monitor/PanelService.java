package com.misaza.monitor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Foreground service that holds the overlay panel of shared-UID mode. */
public final class PanelService extends Service {
  static final String ACTION_START = "com.misaza.monitor.action.START";
  private static final String CHANNEL = "panel";

  private static volatile boolean running;

  static boolean isRunning() {
    return running;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_START.equals(intent.getAction())) {
      getSystemService(NotificationManager.class).createNotificationChannel(
          new NotificationChannel(CHANNEL, "悬浮面板", NotificationManager.IMPORTANCE_LOW));
      startForeground(1, new Notification.Builder(this, CHANNEL)
          .setSmallIcon(android.R.drawable.ic_dialog_info)
          .setContentTitle("共享 UID 模式运行中")
          .setOngoing(true)
          .build());
      running = true;
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    running = false;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
