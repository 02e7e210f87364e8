package com.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tracks the soft keyboard's height: how much of the window the visible frame leaves uncovered at
 * the bottom, measured on every layout of the window.
 */
public class KeyBoardUtil {

    public static int height;

    public static void track(Activity activity) {
        final View decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);
                height = Math.max(0, decorView.getRootView().getHeight() - rect.bottom);
            }
        });
    }
}
