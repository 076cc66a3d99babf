/*
 * Builds and shows an AlertDialog with a title, a message, a positive button and an optional
 * negative button, runs the given callback on each click, and returns the dialog already showing.
 */
package com.misaza.monitor;

import android.app.Activity;
import android.app.AlertDialog;

/** Shows the offline notice dialog. */
final class OfflineNoticeStyle {

  private OfflineNoticeStyle() {}

  static AlertDialog show(Activity activity, String title, String message,
      String positiveText, Runnable onPositive, String negativeText, Runnable onNegative,
      boolean cancelable) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(cancelable)
        .setPositiveButton(positiveText, (dialog, which) -> {
          if (onPositive != null) onPositive.run();
        });
    // A null negativeText gives a dialog with one button, and onNegative is then never run.
    if (negativeText != null) {
      builder.setNegativeButton(negativeText, (dialog, which) -> {
        if (onNegative != null) onNegative.run();
      });
    }
    return builder.show();
  }
}
