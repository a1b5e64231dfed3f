/*
 * Extends ViewPager with a pagingEnabled switch. While it is false, both touch hooks return false
 * without calling ViewPager, so swipes do nothing and only setCurrentItem changes the page. Paging
 * starts enabled.
 */
package com.melletor.karttaselain.ui.welcome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class WhatsNewViewPager extends ViewPager {

    private boolean pagingEnabled = true;


    public WhatsNewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }




    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }



}
