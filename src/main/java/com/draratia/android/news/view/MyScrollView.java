/*
 * A ScrollView that lets one finger drag either scroll the page or go to a FlingGallery or a guide
 * gesture view. onInterceptTouchEvent takes over a gesture once the finger moves more than 2 px
 * from where it went down. It also feeds the down event to onTouchEvent itself, so the start point
 * is recorded. onTouchEvent fixes the direction on the first move past 3 px and keeps it until up
 * or cancel: horizontal moves go to the gallery and gesture view, vertical ones to normal
 * scrolling.
 */
package com.draratia.android.news.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.draratia.android.news.FlingGallery;
import com.draratia.android.news.activity.GuideDetailActivity;

public class MyScrollView extends ScrollView {
    
    private float mLastDownPX;
    private float mLastDownPY;
    private int mDirect = 0; //1为横向，2为纵向
    private FlingGallery mFlingGallery;
    /**
     * Down point used only by onInterceptTouchEvent; onTouchEvent measures from mLastDownPX and
     * mLastDownPY instead.
     */
    private float mViewLastX;
    private float mViewLastY;
    private GuideDetailActivity.MyCenterDetailView gestureView;
    
    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public MyScrollView(Context context, AttributeSet attrs) {
        
        super(context, attrs);
        
    }
    
    public MyScrollView(Context context) {
        super(context);
    }
    public void setFlingGallery(FlingGallery flingGallery, int position) {
        this.mFlingGallery = flingGallery;
    }
    
    public void setGuideDetector(GuideDetailActivity.MyCenterDetailView gestureView) {
        this.gestureView = gestureView;
        
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean b = false;
        // Forwarding the down here records the start point and notifies the gallery even when a
        // child goes on to take the event.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mViewLastX = ev.getX();
            mViewLastY = ev.getY();
            onTouchEvent(ev);
        }
        // Moves or ups past 2 px on either axis are claimed, e.g. a 3 px drag; a tap that stays
        // within 2 px still reaches the children.
        if (ev.getAction() != MotionEvent.ACTION_UP && ev.getAction() != MotionEvent.ACTION_MOVE) {
            b = false;
        } else if (Math.abs(mViewLastX - ev.getX()) > 2
                || Math.abs(mViewLastY - ev.getY()) > 2) {
            b = true;
        } else {
            b = false;
        }
        return b;
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean b = true;
        // Every handler gets the down so any of them can start tracking; exceptions thrown by the
        // scroll view are swallowed.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mLastDownPX = ev.getX();
            mLastDownPY = ev.getY();
            if (mFlingGallery != null) {
                mFlingGallery.onGalleryTouchEvent(ev);
            }
            if (gestureView != null) {
                gestureView.onTouchEvent(ev);
            }
            try {
                super.onTouchEvent(ev);
            } catch (Exception e) {
            }
            
        } else if (ev.getAction() == MotionEvent.ACTION_UP
                || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            // The up or cancel event goes to the gallery only when the gesture was horizontal, so a
            // vertical scroll never flips pages.
            if (mFlingGallery != null && mDirect == 1) {
                mFlingGallery.onGalleryTouchEvent(ev);
            }
            if (gestureView != null && mDirect == 1) {
                gestureView.onTouchEvent(ev);
            }
            try {
                super.onTouchEvent(ev);
            } catch (Exception e) {
            }
            // Resetting lets the next gesture choose its direction anew.
            mDirect = 0;
            
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            b = false;
            if ( mDirect == 0
                    && (Math.abs(ev.getX() - mLastDownPX) > 3 || Math
                            .abs(ev.getY() - mLastDownPY) > 3)) {
                // Vertical unless dx is at least twice dy: dx 10 and dy 6 gives 10 < 12, vertical;
                // dx 10 and dy 4 gives 10 >= 8, horizontal.
                if (Math.abs(ev.getX() - mLastDownPX) < 2 * Math.abs(ev.getY()
                        - mLastDownPY)) {
                    mDirect = 2;
                } else {
                    mDirect = 1;
                }
                b = true;
            }
            
            if (mFlingGallery != null && mDirect == 1) {
                mFlingGallery.onGalleryTouchEvent(ev);
                b = true;
            }
            if (gestureView != null && mDirect == 1) {
                gestureView.onTouchEvent(ev);
                b = true;
            }
            if (mDirect == 2) {
                b = true;
                try {
                    super.onTouchEvent(ev);
                } catch (Exception e) {
                }
            }
        } else {
            b = true;
        }
        return b;
    }
}
