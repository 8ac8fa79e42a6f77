/*
 * A ScrollView that reports to one optional listener after every scroll change whether the view
 * now sits exactly at its top. Setting a new listener replaces the old one, and passing null stops
 * the callbacks.
 */
package com.syvinor.shake.internal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView wrapper with onScroll listener.
 */
public class ShakeScrollView extends ScrollView {

    public interface ScrollListener {
        void onScroll(boolean isTop);
    }

    private ScrollListener scrollListener = null;

    public ShakeScrollView(Context context) {
        super(context);
    }

    public ShakeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShakeScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Calls super first, then reports true only when the vertical offset is exactly 0; horizontal
     * offsets play no part in the result.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScroll(getScrollY() == 0);
        }
    }

    public void setScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }
}
