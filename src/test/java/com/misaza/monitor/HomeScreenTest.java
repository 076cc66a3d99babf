/*
 * Robolectric tests that drive MainActivity through its opening notice, the shared-UID check, the
 * overlay-permission path, and starting or restarting PanelService. installGame records the paired
 * game in the shadow package manager. settle pumps the main looper until the access status leaves
 * its checking text, because the result arrives later. A started PanelService is kept in the
 * service field so the @After step destroys it and its static running flag does not carry over
 * into later tests.
 */
package com.misaza.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private ServiceController<PanelService> service;

  /** The paired game app is a host app: its install is a package-manager record. */
  static void installGame(int uid) {
    PackageInfo game = new PackageInfo();
    game.packageName = BuildConfig.PAIRING_GAME_PACKAGE;
    game.applicationInfo = new ApplicationInfo();
    game.applicationInfo.packageName = game.packageName;
    // The uid sets the outcome: Process.myUid() passes the check, and any other value fails it
    // with the UID-mismatch detail.
    game.applicationInfo.uid = uid;
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
  }

  private static MainActivity open() throws InterruptedException {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    settle(activity);
    return activity;
  }

  private static void settle(MainActivity activity) throws InterruptedException {
    TextView status = activity.findViewById(R.id.statusAccess);
    // Waits at most 500 rounds of 10 ms, about 5 seconds, then returns without failing, so the
    // caller's assertion reports the stale text.
    for (int i = 0; i < 500 && "检测中".contentEquals(status.getText()); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static String text(MainActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @After
  public void stopPanel() {
    if (service != null) service.destroy();
  }

  @Test
  public void opensWithOfflineNoticeOnEachStart() throws Exception {
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    assertTrue(((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)
        instanceof FixedHomeLayout);
    assertEquals("开启共享 UID 模式", text(activity, R.id.btnStartFramework));
    // The notice is already up after setup, with no click needed.
    AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(notice.isShowing());
    assertEquals("离线版本", shadowOf(notice).getTitle().toString());
    assertEquals("此版本为单美化版本", shadowOf(notice).getMessage().toString());
    notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(notice.isShowing());

    // A second, distinct dialog after stop and restart shows that the notice is raised again on
    // each start, not once per activity.
    controller.pause().stop().restart().resume();
    AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
    assertNotSame(notice, again);
    assertTrue(again.isShowing());
  }

  @Test
  public void sharedUidCheckRunsOnOpenAndOnCheckButton() throws Exception {
    MainActivity activity = open();
    assertEquals("未安装游戏", text(activity, R.id.statusAccess));
    // A grey dot marks a failed check, and the green dot below marks a passed one.
    assertEquals(Color.rgb(124, 140, 147),
        ((TextView) activity.findViewById(R.id.dotAccess)).getCurrentTextColor());

    installGame(Process.myUid());
    activity.findViewById(R.id.btnCheck).performClick();
    // Right after the click the status shows the checking text, until settle lets the result
    // arrive.
    assertEquals("检测中", text(activity, R.id.statusAccess));
    settle(activity);
    assertEquals("共享 UID 已就绪", text(activity, R.id.statusAccess));
    assertEquals(Color.rgb(24, 151, 91),
        ((TextView) activity.findViewById(R.id.dotAccess)).getCurrentTextColor());
  }

  @Test
  public void startWithoutOverlayPermissionOpensItsSettings() throws Exception {
    installGame(Process.myUid());
    ShadowSettings.setCanDrawOverlays(false);
    MainActivity activity = open();
    assertEquals("未授权", text(activity, R.id.statusOverlay));

    activity.findViewById(R.id.btnStartFramework).performClick();
    assertEquals("请先授予悬浮窗权限", ShadowToast.getTextOfLatestToast());
    // The settings intent points at this app's own package through a package: URI.
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
    assertEquals("package:" + BuildConfig.APPLICATION_ID, settings.getDataString());
    // No service start is requested while the overlay permission is missing.
    assertNull(shadowOf(app).getNextStartedService());

    ShadowSettings.setCanDrawOverlays(true);
    // A freshly opened activity reads the permission again, so its status changes once the
    // permission is granted.
    assertEquals("已授权", text(open(), R.id.statusOverlay));
  }

  @Test
  public void startsSharedUidModeAfterTheCheckPasses() throws Exception {
    ShadowSettings.setCanDrawOverlays(true);
    MainActivity activity = open();
    Button start = activity.findViewById(R.id.btnStartFramework);
    // The first click, before the game is installed, only shows the check's detail as a toast and
    // starts nothing.
    start.performClick();
    assertEquals("未安装游戏", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(app).getNextStartedService());

    installGame(Process.myUid());
    start.performClick();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    assertNull(shadowOf(app).getNextStartedService());
    // The start is held until the permission result comes in. A denied result still starts the
    // service, so notifications are requested but not required.
    activity.onRequestPermissionsResult(1001,
        new String[] {Manifest.permission.POST_NOTIFICATIONS},
        new int[] {PackageManager.PERMISSION_DENIED});

    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(PanelService.ACTION_START, started.getAction());
    // The chosen mode is passed both as an intent extra and in the runtime_mode preferences.
    assertEquals("framework", started.getStringExtra("selected_mode"));
    assertEquals("framework", app.getSharedPreferences("runtime_mode", 0)
        .getString("selected_mode", null));
    assertEquals("共享 UID 模式已启动", ShadowToast.getTextOfLatestToast());
    assertTrue(activity.isFinishing());

    // Running the started intent through a real start command sets PanelService's running flag,
    // and the newly opened activity's button label reflects it.
    service = Robolectric.buildService(PanelService.class, started).create().startCommand(0, 1);
    assertEquals("共享 UID · 已开启", text(open(), R.id.btnStartFramework));
  }

  @Test
  public void startRestartsARunningPanel() throws Exception {
    installGame(Process.myUid());
    ShadowSettings.setCanDrawOverlays(true);
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    service = Robolectric.buildService(PanelService.class,
        new Intent(PanelService.ACTION_START)).create().startCommand(0, 1);
    MainActivity activity = open();
    activity.findViewById(R.id.btnStartFramework).performClick();
    // With the panel already running, a click first stops the service and starts it again only
    // after a delay. Idling 350 ms lets that delayed start go out.
    assertEquals(PanelService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertNull(shadowOf(app).getNextStartedService());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
    assertEquals(PanelService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
  }
}
