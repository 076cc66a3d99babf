/*
 * Robolectric tests of PanelService. Before each test it is started with ACTION_START, and after
 * each test it is destroyed only if still running, since one test destroys it itself. overlays
 * reads the added windows from the shadow window manager. paste calls the bridge object registered
 * on the panel's WebView, idles the main looper so any reply posted there runs, and returns the
 * last script evaluated in the page.
 */
package com.misaza.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class PanelServiceTest {
  private ServiceController<PanelService> controller;

  private List<android.view.View> overlays() {
    WindowManager manager = controller.get().getSystemService(WindowManager.class);
    return ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews();
  }

  @Before
  public void start() {
    controller = Robolectric.buildService(PanelService.class,
        new Intent(PanelService.ACTION_START)).create().startCommand(0, 1);
  }

  @After
  public void stop() {
    if (PanelService.isRunning()) controller.destroy();
  }

  @Test
  public void startShowsTheIdentityPanelUntilDestroyed() {
    assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
    assertTrue(PanelService.isRunning());
    // A second start command must not add a second overlay.
    controller.startCommand(0, 2);
    assertEquals(1, overlays().size());
    WebView panel = (WebView) overlays().get(0);
    ShadowWebView web = shadowOf(panel);
    assertEquals("file:///android_asset/identity.html", web.getLastLoadedUrl());
    assertNotNull(web.getJavascriptInterface("IdentityPasteBridge"));
    // Robolectric does not run page loads, so the client callback is called directly to trigger
    // the paste script install.
    web.getWebViewClient().onPageFinished(panel, web.getLastLoadedUrl());
    assertTrue(web.getLastEvaluatedJavascript().contains("window.__ngIdentityPasteResult ="));

    controller.destroy();
    assertTrue(overlays().isEmpty());
    assertFalse(PanelService.isRunning());
  }

  private String paste(String key, String token) {
    WebView panel = (WebView) overlays().get(0);
    ((IdentityPasteSupport) shadowOf(panel).getJavascriptInterface("IdentityPasteBridge"))
        .paste(key, token);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    return shadowOf(panel).getLastEvaluatedJavascript();
  }

  @Test
  public void pasteFillsAFieldFromTheClipboardOrSaysWhyNot() {
    WebView panel = (WebView) overlays().get(0);
    ClipboardManager clipboard = controller.get().getSystemService(ClipboardManager.class);
    clipboard.setPrimaryClip(ClipData.newPlainText("id", "张三"));
    // Before the window has focus, the paste replies with the key and token echoed back, an empty
    // value and not_focused.
    assertTrue(paste("guestRealname", "1700000000000-1").endsWith(
        "(\"guestRealname\",\"1700000000000-1\",\"\",\"not_focused\")"));

    ((ShadowViewRootImpl) Shadow.extract(panel.getParent())).callWindowFocusChanged(true);
    // Once the overlay window has focus, the same clipboard text comes through with ok.
    assertTrue(paste("guestRealname", "1700000000000-2").endsWith(
        "(\"guestRealname\",\"1700000000000-2\",\"张三\",\"ok\")"));
    // A 4097-character clip is refused as too_long, with an empty value.
    clipboard.setPrimaryClip(ClipData.newPlainText("id", "9".repeat(4097)));
    assertTrue(paste("deleteIdentity", "1-3").endsWith("\"\",\"too_long\")"));
    clipboard.clearPrimaryClip();
    assertTrue(paste("deleteName", "1-4").endsWith("\"\",\"empty\")"));
    // Neither of these calls leads to a new evaluated script, so the last one is still the reply
    // to token 1-4.
    assertTrue(paste("password", "1-5").contains("\"1-4\""));
    assertTrue(paste("deleteName", "token").contains("\"1-4\""));
  }
}
