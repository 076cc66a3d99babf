package com.misaza.monitor;

final class MinimapViewport {
  final int left;
  final int top;
  final int width;
  final int height;
  final int displayWidth;
  final int displayHeight;

  private MinimapViewport(int left, int top, int right, int bottom,
      int displayWidth, int displayHeight) {
    this.left = left;
    this.top = top;
    this.width = right - left;
    this.height = bottom - top;
    this.displayWidth = displayWidth;
    this.displayHeight = displayHeight;
  }

  static MinimapViewport resolve(
      int displayWidth, int displayHeight, double normalizedX, double normalizedY,
      double verticalRange) {
    if (displayWidth <= 0 || displayHeight <= 0
        || displayWidth > 10000 || displayHeight > 10000) {
      throw new IllegalArgumentException("Invalid display bounds");
    }
    double x = finiteClamp(normalizedX, -1200, 1200, 0);
    double y = finiteClamp(normalizedY, -600, 600, 0);
    double range = finiteClamp(verticalRange, 25, 250, 100);
    // Fit the 1334x750 reference layout into the display.
    double mapScale = Math.min(displayWidth / 1334.0, displayHeight / 750.0);
    double mapWidth = 1334.0 * mapScale;
    double mapHeight = 750.0 * mapScale;
    double bottomRightX = mapWidth * 0.38605649999999997;
    double bottomRightY = mapHeight * 0.5480003999999999;
    double protocolRight = bottomRightX * 0.443677;
    double protocolBottom = bottomRightY * 0.554719;
    double aspect = protocolRight / protocolBottom;
    double minimapHeight = Math.min(
        protocolBottom * range / 100, Math.min(displayHeight, displayWidth / aspect));
    double minimapWidth = minimapHeight * aspect;
    double gameLeft = mapWidth * 0.0029985;
    double panelLeft = displayWidth * 0.0369;
    double panelTop = mapHeight * 0.0746666;
    double rawLeft = panelLeft + gameLeft + x;
    double rawTop = panelTop + y;
    double originX = Math.max(0, Math.min(rawLeft, displayWidth - minimapWidth));
    double originY = Math.max(0, Math.min(rawTop, displayHeight - minimapHeight));
    int safety = Math.max(2, (int) Math.ceil(minimapHeight * 0.035));
    int left = Math.max(0, (int) Math.floor(originX) - safety);
    int top = Math.max(0, (int) Math.floor(originY) - safety);
    int right = Math.min(displayWidth, (int) Math.ceil(originX + minimapWidth) + safety);
    int bottom = Math.min(displayHeight, (int) Math.ceil(originY + minimapHeight) + safety);
    return new MinimapViewport(left, top, right, bottom, displayWidth, displayHeight);
  }

  private static double finiteClamp(double value, double minimum, double maximum, double fallback) {
    if (!Double.isFinite(value)) return fallback;
    return Math.max(minimum, Math.min(maximum, value));
  }
}
