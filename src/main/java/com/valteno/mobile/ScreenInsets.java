/*
 * Pads a screen's root view by the system bars' insets plus the screen's own margins, so content
 * never sits under the status or navigation bar. The padding is applied at once and again
 * whenever the window reports new insets.
 */
package com.valteno.mobile;

import android.app.Activity;
import android.view.View;

public final class ScreenInsets {
    private ScreenInsets() {}
    public static void apply(Activity activity, View root, int sidePx, int topPx, int bottomPx) {
        root.setPadding(sidePx, topPx, sidePx, bottomPx);
        root.setOnApplyWindowInsetsListener((view, insets) -> { view.setPadding(insets.getSystemWindowInsetLeft() + sidePx, insets.getSystemWindowInsetTop() + topPx, insets.getSystemWindowInsetRight() + sidePx, insets.getSystemWindowInsetBottom() + bottomPx); return insets; });
        root.requestApplyInsets();
    }
}
