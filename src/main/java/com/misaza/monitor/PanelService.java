/*
 * Runs as a foreground service that, on a start intent with ACTION_START, posts an ongoing
 * low-importance notification and adds a full-width WebView overlay at the top of the screen
 * showing the bundled identity page. The static running flag, read through isRunning, stays true
 * from that start until onDestroy, which also removes and destroys the overlay.
 */
package com.misaza.monitor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Foreground service that holds the overlay panel of shared-UID mode. */
public final class PanelService extends Service {
  static final String ACTION_START = "com.misaza.monitor.action.START";
  private static final String CHANNEL = "panel";

  /**
   * Volatile so that a read from another thread sees the latest write from the service callbacks.
   */
  private static volatile boolean running;
  private WebView panel;

  static boolean isRunning() {
    return running;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or any other action does nothing. START_NOT_STICKY means the system does not
    // recreate the service with a null intent after it is killed.
    if (intent != null && ACTION_START.equals(intent.getAction())) {
      getSystemService(NotificationManager.class).createNotificationChannel(
          new NotificationChannel(CHANNEL, "悬浮面板", NotificationManager.IMPORTANCE_LOW));
      startForeground(1, new Notification.Builder(this, CHANNEL)
          .setSmallIcon(android.R.drawable.ic_dialog_info)
          .setContentTitle("共享 UID 模式运行中")
          .setOngoing(true)
          .build());
      running = true;
      showPanel();
    }
    return START_NOT_STICKY;
  }

  /** One overlay window with the identity page and its paste controls. */
  private void showPanel() {
    // A repeated start command keeps the existing WebView, so a second overlay window is never
    // added.
    if (panel != null) return;
    panel = new WebView(this);
    panel.getSettings().setJavaScriptEnabled(true);
    panel.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        IdentityPasteSupport.install(view);
      }
    });
    IdentityPasteSupport.attach(panel);
    panel.loadUrl("file:///android_asset/identity.html");
    // FLAG_NOT_TOUCH_MODAL lets touches outside the panel reach the windows beneath it.
    // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission.
    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
    params.gravity = Gravity.TOP;
    getSystemService(WindowManager.class).addView(panel, params);
  }

  @Override
  public void onDestroy() {
    running = false;
    if (panel != null) {
      getSystemService(WindowManager.class).removeView(panel);
      panel.destroy();
      panel = null;
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
