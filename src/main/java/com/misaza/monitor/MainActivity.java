package com.misaza.monitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
  private static final String TAG = "ToolboxMode";
  private static final int REQUEST_NOTIFICATIONS = 1001;

  private TextView statusAccess;
  private TextView statusOverlay;
  private TextView dotAccess;
  private TextView dotOverlay;
  private Button btnCheck;
  private Button btnStartFramework;

  private boolean accessCheckInProgress;
  private boolean accessStatusResolved;
  private boolean notificationRequestInFlight;
  private boolean notificationPermissionAnswered;
  private String lastAccessLayoutLog;
  private String lastOverlayLayoutLog;
  private String pendingMode = "framework";
  private AlertDialog offlineNotice;
  private final ExecutorService accessExecutor = Executors.newSingleThreadExecutor();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    setContentView(R.layout.activity_main);

    statusAccess = findViewById(R.id.statusAccess);
    statusOverlay = findViewById(R.id.statusOverlay);
    configureStatusCards();
    dotAccess = findViewById(R.id.dotAccess);
    dotOverlay = findViewById(R.id.dotOverlay);

    btnCheck = findViewById(R.id.btnCheck);
    btnStartFramework = findViewById(R.id.btnStartFramework);

    btnCheck.setOnClickListener(v -> checkPermissions());
    btnStartFramework.setOnClickListener(v -> requestModeStart("framework"));

    refreshFastStatus();
    updateModeButtons(null);
    checkPermissions();
  }

  /** Keep one complete Chinese status word on one line when a card is squeezed. */
  private void configureStatusCards() {
    TextWatcher fitWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

      @Override
      public void afterTextChanged(Editable editable) {
        fitStatusCards();
      }
    };
    for (TextView card : new TextView[] {statusAccess, statusOverlay}) {
      card.setMaxLines(1);
      card.setHorizontallyScrolling(false);
      card.setEllipsize(null);
      card.addTextChangedListener(fitWatcher);
      card.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
          -> fitStatusCards());
    }
  }

  static float statusTextSizePx(float requestedPx, float textWidth, float textHeight,
      float availableWidth, float availableHeight) {
    if (requestedPx <= 0f || availableWidth <= 0f || availableHeight <= 0f) return requestedPx;
    float ratio = 1f;
    if (textWidth > availableWidth) ratio = Math.min(ratio, availableWidth / textWidth);
    if (textHeight > availableHeight) ratio = Math.min(ratio, availableHeight / textHeight);
    return requestedPx * ratio * 0.98f;
  }

  private void fitStatusCards() {
    if (statusAccess == null || statusOverlay == null) return;
    float maxPx = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, 16f, getResources().getDisplayMetrics());
    float targetPx = maxPx;
    for (TextView card : new TextView[] {statusAccess, statusOverlay}) {
      int width = card.getWidth() - card.getCompoundPaddingLeft() - card.getCompoundPaddingRight();
      int height = card.getHeight() - card.getCompoundPaddingTop() - card.getCompoundPaddingBottom();
      if (width <= 0 || height <= 0) return;
      Paint paint = new Paint(card.getPaint());
      paint.setTextSize(maxPx);
      Paint.FontMetrics metrics = paint.getFontMetrics();
      float fitted = statusTextSizePx(maxPx, paint.measureText(card.getText().toString()),
          metrics.bottom - metrics.top, width, height);
      targetPx = Math.min(targetPx, fitted);
    }
    for (TextView card : new TextView[] {statusAccess, statusOverlay}) {
      if (Math.abs(card.getTextSize() - targetPx) > 0.05f) {
        card.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetPx);
      }
    }
    statusAccess.post(this::logStatusCardLayout);
  }

  private void logStatusCardLayout() {
    for (TextView card : new TextView[] {statusAccess, statusOverlay}) {
      if (card == null || card.getLayout() == null) continue;
      boolean access = card == statusAccess;
      int availableWidth = card.getWidth() - card.getCompoundPaddingLeft()
          - card.getCompoundPaddingRight();
      String signature = "id=" + (access ? "statusAccess" : "statusOverlay")
          + " text=" + card.getText()
          + " lineCount=" + card.getLineCount()
          + " textWidth=" + Math.round(card.getPaint().measureText(card.getText().toString()))
          + " availableWidth=" + availableWidth
          + " textSize=" + (Math.round(card.getTextSize() * 10f) / 10f);
      String previous = access ? lastAccessLayoutLog : lastOverlayLayoutLog;
      if (signature.equals(previous)) continue;
      Log.d(TAG, "StatusCard " + signature);
      if (access) lastAccessLayoutLog = signature;
      else lastOverlayLayoutLog = signature;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (statusAccess == null) return;
    refreshFastStatus();
    if (!accessStatusResolved && !accessCheckInProgress) checkPermissions();
    if (PanelService.isRunning()) {
      SharedPreferences prefs = getSharedPreferences("runtime_mode", MODE_PRIVATE);
      updateModeButtons(prefs.getString("selected_mode", null));
    } else {
      updateModeButtons(null);
    }
  }

  private void refreshFastStatus() {
    boolean overlayOk = Settings.canDrawOverlays(this);
    statusOverlay.setText(overlayOk ? "已授权" : "未授权");
    statusOverlay.setTextColor(overlayOk ? color(24, 151, 91) : color(18, 32, 42));
    dotOverlay.setTextColor(overlayOk ? color(24, 151, 91) : color(124, 140, 147));
  }

  private void checkPermissions() {
    if (accessCheckInProgress) return;
    accessCheckInProgress = true;
    refreshFastStatus();
    btnCheck.setEnabled(false);
    statusAccess.setText("检测中");
    // The shared UID check runs off the main thread.
    accessExecutor.execute(() -> {
      SharedUidChecker.Result result = SharedUidChecker.check(getApplicationContext());
      runOnUiThread(() -> {
        if (isFinishing() || isDestroyed()) return;
        accessCheckInProgress = false;
        accessStatusResolved = true;
        Log.i(TAG, "Shared UID check granted=" + result.granted
            + " detail=" + result.detail);
        statusAccess.setText(result.granted ? "共享 UID 已就绪" : result.detail);
        statusAccess.setTextColor(result.granted ? color(24, 151, 91) : color(18, 32, 42));
        dotAccess.setTextColor(result.granted ? color(24, 151, 91) : color(124, 140, 147));
        btnCheck.setEnabled(true);
        refreshFastStatus();
      });
    });
  }

  private void requestModeStart(String mode) {
    SharedUidChecker.Result result = SharedUidChecker.check(this);
    if (!result.granted) {
      Toast.makeText(this, result.detail, Toast.LENGTH_LONG).show();
      checkPermissions();
      return;
    }
    pendingMode = "framework";
    prepareAndStartOverlay("framework");
  }

  private void prepareAndStartOverlay(String mode) {
    SharedUidChecker.Result result = SharedUidChecker.check(this);
    if (!result.granted) {
      Toast.makeText(this, "共享 UID 未就绪，请检查安装环境", Toast.LENGTH_LONG).show();
      return;
    }
    pendingMode = "framework";
    if (!Settings.canDrawOverlays(this)) {
      Toast.makeText(this, "请先授予悬浮窗权限", Toast.LENGTH_SHORT).show();
      Intent overlaySettings = new Intent(
          Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:" + getPackageName()));
      startActivity(overlaySettings);
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && !notificationPermissionAnswered
        && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      if (!notificationRequestInFlight) {
        notificationRequestInFlight = true;
        requestPermissions(
            new String[] {android.Manifest.permission.POST_NOTIFICATIONS},
            REQUEST_NOTIFICATIONS);
      }
      return;
    }
    startPanelService("framework");
  }

  private void startPanelService(String mode) {
    SharedUidChecker.Result result = SharedUidChecker.check(this);
    if (!result.granted) {
      Toast.makeText(this, "共享 UID 未就绪，请检查安装环境", Toast.LENGTH_LONG).show();
      return;
    }
    getSharedPreferences("runtime_mode", MODE_PRIVATE).edit()
        .putString("selected_mode", "framework").commit();
    updateModeButtons("framework");
    if (PanelService.isRunning()) {
      stopService(new Intent(this, PanelService.class));
      new Handler(Looper.getMainLooper()).postDelayed(
          () -> launchPanelService("framework"), 350L);
      return;
    }
    launchPanelService("framework");
  }

  private void launchPanelService(String mode) {
    SharedUidChecker.Result result = SharedUidChecker.check(this);
    if (!result.granted) {
      Toast.makeText(this, "共享 UID 未就绪，请检查安装环境", Toast.LENGTH_LONG).show();
      return;
    }
    startForegroundService(new Intent(this, PanelService.class)
        .setAction("com.misaza.monitor.action.START")
        .putExtra("selected_mode", "framework"));
    Toast.makeText(this, "共享 UID 模式已启动", Toast.LENGTH_SHORT).show();
    finish();
    statusOverlay.postDelayed(this::refreshFastStatus, 300L);
  }

  private void updateModeButtons(String selected) {
    if (btnStartFramework == null) return;
    boolean active = "framework".equals(selected);
    btnStartFramework.setBackgroundResource(
        active ? R.drawable.bg_button_primary : R.drawable.bg_button_secondary);
    btnStartFramework.setText(active ? "共享 UID · 已开启" : "开启共享 UID 模式");
    btnStartFramework.setTextColor(active ? Color.WHITE : color(18, 32, 42));
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == REQUEST_NOTIFICATIONS) {
      notificationRequestInFlight = false;
      notificationPermissionAnswered = true;
      // Continue starting whatever the notification permission answer was.
      requestModeStart(pendingMode);
    }
  }

  private int color(int r, int g, int b) { return Color.rgb(r, g, b); }

  @Override
  protected void onDestroy() {
    accessExecutor.shutdownNow();
    super.onDestroy();
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (offlineNotice != null && offlineNotice.isShowing()) return;
    offlineNotice = OfflineNoticeStyle.show(this, "离线版本",
        "此版本为单美化版本", "我知道了", null, null, null, false);
  }

  @Override
  protected void onStop() {
    if (offlineNotice != null) {
      offlineNotice.dismiss();
      offlineNotice = null;
    }
    super.onStop();
  }

}
