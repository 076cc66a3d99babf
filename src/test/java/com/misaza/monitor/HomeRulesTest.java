/*
 * Robolectric tests of three rules: the shared-UID check's detail for each failing case, the
 * scaling done by MainActivity.statusTextSizePx, and how FixedHomeLayout scales and places its
 * children.
 */
package com.misaza.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Process;
import android.view.View;
import android.view.View.MeasureSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void sharedUidCheckNamesTheFailingCheck() {
    // No game package is installed yet, so the check stops at the installed-game step.
    assertEquals("未安装游戏", SharedUidChecker.check(app).detail);
    HomeScreenTest.installGame(Process.myUid() + 1);
    assertEquals("UID 不一致", SharedUidChecker.check(app).detail);
    HomeScreenTest.installGame(Process.myUid());
    assertTrue(SharedUidChecker.check(app).granted);
    // Changing this app's sharedUserId last shows that the first check wins, even though the game
    // UID now matches.
    shadowOf(app.getPackageManager())
        .getInternalMutablePackageInfo(app.getPackageName()).sharedUserId = "other.shared";
    SharedUidChecker.Result result = SharedUidChecker.check(app);
    assertFalse(result.granted);
    assertEquals("未配置共享 UID", result.detail);
  }

  @Test
  public void statusTextShrinksOnlyToFitItsCard() {
    assertEquals(16f, MainActivity.statusTextSizePx(16f, 100f, 10f, 0f, 20f), 0f);
    // The expected sizes are fractions of 16: 15.68 is 16 × 0.98, 7.84 is 16 × 0.49 and 3.92 is 16
    // × 0.245. The first case keeps 16 unchanged.
    assertEquals(15.68f, MainActivity.statusTextSizePx(16f, 10f, 10f, 50f, 20f), 0.001f);
    assertEquals(7.84f, MainActivity.statusTextSizePx(16f, 100f, 10f, 50f, 20f), 0.001f);
    assertEquals(3.92f, MainActivity.statusTextSizePx(16f, 100f, 80f, 50f, 20f), 0.001f);
  }

  @Test
  public void homeLayoutScalesTallCardDownAndCentersIt() {
    FixedHomeLayout home = new FixedHomeLayout(app, null);
    View tall = new View(app);
    tall.setMinimumHeight(1000);
    View small = new View(app);
    small.setMinimumHeight(100);
    home.addView(tall);
    home.addView(small);
    home.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY));
    home.layout(0, 0, 320, 500);
    // A scale of 0.5 is 500 / 1000 for the 1000-tall child in a 500-tall layout. The 100-tall
    // child keeps scale 1 and sits at top 200, which is (500 − 100) / 2.
    assertEquals(0.5f, tall.getScaleX(), 0f);
    assertEquals(80, tall.getLeft());
    assertEquals(0, tall.getTop());
    assertEquals(1f, small.getScaleY(), 0f);
    assertEquals(200, small.getTop());
  }
}
