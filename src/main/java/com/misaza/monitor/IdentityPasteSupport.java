package com.misaza.monitor;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Adds Paste controls to the identity WebView. */
public final class IdentityPasteSupport {

  private final Handler main = new Handler(Looper.getMainLooper());
  private final WeakReference<WebView> view;

  private IdentityPasteSupport(WebView target) {
    this.view = new WeakReference<>(target);
  }

  static void attach(WebView target) {
    target.addJavascriptInterface(new IdentityPasteSupport(target), "IdentityPasteBridge");
  }

  static void install(WebView target) {
    try (InputStream input = target.getContext().getAssets().open("identity-paste.js")) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int read;
      while ((read = input.read(buffer)) != -1) {
        if (output.size() + read > 32 * 1024) {
          throw new IllegalStateException("paste_script_size");
        }
        output.write(buffer, 0, read);
      }
      target.evaluateJavascript(new String(output.toByteArray(), StandardCharsets.UTF_8), null);
    } catch (Exception e) {
      Log.e("IdentityPaste", "Paste controls unavailable: " + e.getClass().getSimpleName());
    }
  }

  private static boolean isPasteField(String name) {
    return "guestRealname".equals(name)
        || "guestIdentity".equals(name)
        || "deleteName".equals(name)
        || "deleteIdentity".equals(name);
  }

  @JavascriptInterface
  public void paste(String key, String token) {
    if (!isPasteField(key) || token == null || !token.matches("[0-9]{1,20}-[0-9]{1,10}")) return;
    main.postDelayed(() -> {
      WebView target = view.get();
      if (target == null || !target.isAttachedToWindow() || !target.isShown()) return;
      String status;
      String text = "";
      if (!target.hasWindowFocus()) {
        status = "not_focused";
      } else {
        try {
          ClipboardManager clipboard = (ClipboardManager)
              target.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
          ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
          if (clip == null || clip.getItemCount() < 1 || clip.getItemAt(0).getText() == null) {
            status = "empty";
          } else {
            text = clip.getItemAt(0).getText().toString();
            status = text.length() > 4096 ? "too_long" : text.isEmpty() ? "empty" : "ok";
          }
        } catch (Exception ignored) {
          status = "unavailable";
        }
      }
      if (!"ok".equals(status)) text = "";
      target.evaluateJavascript(
          "window.__ngIdentityPasteResult&&window.__ngIdentityPasteResult("
              + JSONObject.quote(key) + "," + JSONObject.quote(token) + "," + JSONObject.quote(text)
              + "," + JSONObject.quote(status) + ")",
          null);
    }, 160L);
  }
}
