package com.melbeno.forza.call;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off, so its pages are changed only through
 * setCurrentItem (CallsViewPagerFragment switches list and map from its options menu).
 */
public class LockableViewPager extends ViewPager {

    /**
     * Swiping is allowed until setSwipeable(false) is called.
     */
    private boolean swipeable = true;

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * While false, touch events are neither intercepted nor handled by the pager, so they reach the
     * page's own views (for example the map) and never turn the page.
     */
    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (swipeable) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (swipeable) {
            return super.onTouchEvent(event);
        }
        return false;
    }
}
