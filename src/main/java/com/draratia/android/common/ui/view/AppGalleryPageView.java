/*
 * A LinearLayout that remembers where the latest touch-down landed, in view-local coordinates, so
 * other code can read it back through getLastX and getLastY.
 */
package com.draratia.android.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class AppGalleryPageView extends LinearLayout {

    private float mLastX;// 记录最后一次点击位置
    private float mLastY;

    public AppGalleryPageView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public AppGalleryPageView(Context context) {
        super(context);

    }

    public float getLastX() {
        return mLastX;
    }

    public float getLastY() {
        return mLastY;
    }

    /*
     * 记录最后一次点击位置 (non-Javadoc)
     * 
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mLastX = event.getX();
            mLastY = event.getY();
        }
        // Returning false leaves the event unconsumed, so it passes on to the parent and this view
        // records only the down position of each gesture.
        return false;
    }

}
