/*
 * Wraps ViewPager so that after setPagingEnabled(false) both touch hooks return false without
 * passing the event to ViewPager, so drags never move pages while code calls such as
 * setCurrentItem still work.
 */
package com.dorvitra.root.supercut;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

//view pager whose swipes can be turned off, the tabs still switch it

public class NonSwipableViewPager extends ViewPager
{
    private boolean paging_enabled = true;

    public NonSwipableViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The && short-circuits, so when disabled ViewPager never sees the event and keeps no drag
        // state.
        return paging_enabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Returning false here leaves the touch with the child views instead of the pager.
        return paging_enabled && super.onInterceptTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled)
    {
        paging_enabled = enabled;
    }
}
