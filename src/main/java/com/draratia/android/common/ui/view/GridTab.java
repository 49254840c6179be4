/*
 * Builds a grid of text buttons that act as tabs. addTab stores each label and its four style
 * values in parallel lists at the same index. compose then lays the buttons out row by row and
 * highlights the selected one. A click restyles the tabs so only the clicked one looks selected,
 * then reports its index to the listener. setSelectedIndex and every addTab call must come before
 * compose, which reads them once.
 */
package com.draratia.android.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class GridTab extends LinearLayout {

    private Context mContext;
    private int mColumn; // how many column every row
    private ArrayList<Button> mTabs = new ArrayList<Button>();
    /**
     * Parallel lists: index i in each holds a style value for the button at index i in mTabs.
     */
    private ArrayList<Integer> mTabNormalTextColor = new ArrayList<Integer>();
    private ArrayList<Integer> mTabSelectedTextColor = new ArrayList<Integer>();
    private ArrayList<Integer> mTabNormalBg = new ArrayList<Integer>();
    private ArrayList<Integer> mTabSelectedBg = new ArrayList<Integer>();
    private int mSelectedIndex = 0;
    private GridTabListener mListener;

    public interface GridTabListener {
        public void tabClicked(int index);
    }

    public GridTab(Context context, AttributeSet attrs, int colum) {
        super(context, attrs);
        mContext = context;
        mColumn = colum;
    }

    public GridTab(Context context, int colum) {
        super(context);
        mContext = context;
        mColumn = colum;
    }

    public void setListener(GridTabListener listener) {
        mListener = listener;
    }

    /**
     * Takes effect only at the next compose, which uses it to pick the first highlighted tab; an
     * index outside the tab range leaves every tab in normal style.
     */
    public void setSelectedIndex(int index) {
        mSelectedIndex = index;
    }

    public void addTab(String tab, int normalTextColor, int selectedTextColor, int normalBg,
            int selectedBg) {
        // The button is built with the context saved by the constructor; its style and click
        // listener are set later in compose.
        Button text = new Button(mContext);
        text.setText(tab);
        text.setGravity(Gravity.CENTER);
        mTabs.add(text);
        mTabNormalTextColor.add(normalTextColor);
        mTabSelectedTextColor.add(selectedTextColor);
        mTabNormalBg.add(normalBg);
        mTabSelectedBg.add(selectedBg);
    }

    public void compose() {
        this.setOrientation(VERTICAL);
        int count = mTabs.size();
        int column = 0;
        LinearLayout ll = null;
        for (int i = 0; i < count; i ++) {
            // A new row starts for the first tab and after every mColumn tabs; with mColumn 3 and
            // 7 tabs, for example, the rows hold 3, 3 and 1 buttons.
            if (column == 0 || column == mColumn) {
                column = 0;
                ll = new LinearLayout(mContext);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                ll.setGravity(Gravity.CENTER);
                ll.setPadding(0, 5, 0, 5);
                LinearLayout.LayoutParams lp = new LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        0f);
                addView(ll, lp);
            }
            
            Button button = mTabs.get(i);
            if (i == mSelectedIndex) {
                button.setBackgroundResource(mTabSelectedBg.get(i));
                button.setTextColor(mTabSelectedTextColor.get(i));
            } else {
               button.setBackgroundResource(mTabNormalBg.get(i));
               button.setTextColor(mTabNormalTextColor.get(i));
            }

            LinearLayout.LayoutParams lp = new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    0f);
            ll.addView(mTabs.get(i), lp);
            // Copied to a final local so the anonymous listener keeps this button's own index
            // instead of the changing loop variable.
            final int index = i;
            mTabs.get(i).setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    // Every tab is restyled, not just the old and new one, so exactly the clicked
                    // tab ends up selected.
                    for (int i = 0; i < mTabs.size(); i ++ ) {
                        if (i == index) {
                            mTabs.get(i).setBackgroundResource(mTabSelectedBg.get(i));
                            mTabs.get(i).setTextColor(mTabSelectedTextColor.get(i));
                        } else {
                            mTabs.get(i).setBackgroundResource(mTabNormalBg.get(i));
                            mTabs.get(i).setTextColor(mTabNormalTextColor.get(i));
                        }
                    }   
                    
                    // The listener is called without a null check, so setListener must be called
                    // before any tab is clicked.
                    mListener.tabClicked(index); 
                }
            });
            column ++;
        }
    }
    
    
}
