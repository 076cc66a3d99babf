package com.misaza.monitor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Scales each child down uniformly and centers it so the whole home card fits
 * the available area.
 */
public final class FixedHomeLayout extends FrameLayout {

  public FixedHomeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);
    int baseWidth = Math.min(width, Math.round(560 * getResources().getDisplayMetrics().density));
    for (int index = 0; index < getChildCount(); index++) {
      View child = getChildAt(index);
      if (child.getVisibility() == GONE) continue;
      child.measure(
          MeasureSpec.makeMeasureSpec(baseWidth, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }
    setMeasuredDimension(width, height);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    int availableWidth = right - left;
    int availableHeight = bottom - top;
    for (int index = 0; index < getChildCount(); index++) {
      View child = getChildAt(index);
      if (child.getVisibility() == GONE) continue;
      int contentWidth = child.getMeasuredWidth();
      int contentHeight = child.getMeasuredHeight();
      float scale = Math.min(1f, Math.min(
          (float) availableWidth / Math.max(1, contentWidth),
          (float) availableHeight / Math.max(1, contentHeight)));
      int adjustedLeft = Math.round((availableWidth - contentWidth * scale) / 2f);
      int adjustedTop = Math.round((availableHeight - contentHeight * scale) / 2f);
      child.layout(adjustedLeft, adjustedTop, adjustedLeft + contentWidth, adjustedTop + contentHeight);
      child.setPivotX(0);
      child.setPivotY(0);
      child.setScaleX(scale);
      child.setScaleY(scale);
    }
  }
}
