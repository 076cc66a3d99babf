/*
 * Checks three things in order: this package declares the configured shared user ID, the paired
 * game package is installed, and the game's UID equals this process's UID. The first failing check
 * sets detail, and granted is true only when all three pass.
 */
package com.misaza.monitor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/** Checks that this app shares its UID with the paired game app. */
final class SharedUidChecker {

  static final class Result {
    final boolean granted;
    final String detail;

    private Result(boolean granted, String detail) {
      this.granted = granted;
      this.detail = detail;
    }
  }

  private SharedUidChecker() {}

  static Result check(Context context) {
    PackageManager manager = context.getPackageManager();
    try {
      String sharedUserId = manager.getPackageInfo(context.getPackageName(), 0).sharedUserId;
      if (!BuildConfig.PAIRING_SHARED_UID.equals(sharedUserId)) {
        return new Result(false, "未配置共享 UID");
      }
    } catch (PackageManager.NameNotFoundException e) {
      return new Result(false, "未配置共享 UID");
    }
    int gameUid;
    try {
      gameUid = manager.getApplicationInfo(BuildConfig.PAIRING_GAME_PACKAGE, 0).uid;
    } catch (PackageManager.NameNotFoundException e) {
      return new Result(false, "未安装游戏");
    }
    // Equal UIDs mean both packages run as the same Linux user, which is the state the check
    // reports as ready.
    if (gameUid != Process.myUid()) return new Result(false, "UID 不一致");
    return new Result(true, "共享 UID 已就绪");
  }
}
