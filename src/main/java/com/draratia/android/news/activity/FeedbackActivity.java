/*
 * Hosts a feedback form whose content view and submission logic live in FeedbackHelper, while the
 * activity supplies the header buttons and, through FeedbackContext, the app context, contact
 * details, calling details and control of the submit button. onCreate clears the pending-feedback
 * preference, builds the helper with this activity as its context, then initUI attaches the
 * helper's view and wires up submit.
 */
package com.draratia.android.news.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratia.android.common.AppContext;
import com.draratia.android.common.FeedbackContext;
import com.draratia.android.common.FeedbackHelper;
import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.common.util.UIUtils;
import com.draratia.android.news.News;
import com.draratia.android.news.R;

public class FeedbackActivity extends AbsActivity implements FeedbackContext {
    
    private LinearLayout mLinearLayout;
    private TextView feedback_submit;
    private FeedbackHelper mFeedbackHelper;
    
    private void initFeedbackHelper() {
        mFeedbackHelper = new FeedbackHelper(this);
    }
    
    /**
     * Reads the feedback_notify flag from default shared preferences, false when it has never been
     * written.
     */
    public static boolean hasFeedbackNotify() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(News.getAppContext());
        return sp.getBoolean("feedback_notify", false);
    }
    
    public static void clearFeedbackNotify() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(News.getAppContext());
        // commit writes the false value synchronously before returning.
        sp.edit().putBoolean("feedback_notify", false).commit();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, ahead of the base class's own setup.
        enableMobClick(true);
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.feedback);
        clearFeedbackNotify();
        // The helper must exist before initUI, which adds its content view and calls it from the
        // submit handler.
        initFeedbackHelper();
        initUI();
    }
    
    public static void getFeedBackPrompt(Context cxt) {
    }
    
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }
    
    private void initUI() {
        TextView backButton = (TextView) findViewById(R.id.feedback_back);
        backButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        mLinearLayout = (LinearLayout) findViewById(R.id.feedback_layout);
        feedback_submit = (TextView) findViewById(R.id.feedback_submit);
        // Submit starts disabled; within this class only setSubmitEnabled turns it back on.
        feedback_submit.setEnabled(false);
        //建议窗口中“提交”字体颜色默认为浅灰色
        feedback_submit.setTextColor(Color.LTGRAY);
        feedback_submit.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Without a network only a toast is shown; otherwise the contact details are
                // saved, the dialog is shown and initThread runs, in that order.
                if(!NetworkUtils.isNetworkAvailable(FeedbackActivity.this)){
                    UIUtils.displayLongTimeToast(FeedbackActivity.this, R.string.unvaliable_network);
                }else {
                    mFeedbackHelper.writeContactPreferenecs();
                    mFeedbackHelper.showFeedbackDialog();
                    mFeedbackHelper.initThread();
                }
            }
        });
        // The helper's constructor has built its content view.
        mLinearLayout.addView(mFeedbackHelper.getContentView());
    }
    
    @Override
    public Activity getActivity() {
        return FeedbackActivity.this;
    }

    @Override
    public void setSubmitEnabled(boolean enabled) {
        // Enabled state follows the argument: white when enabled, light grey as at the start.
        feedback_submit.setEnabled(enabled);
        if(enabled) {
            feedback_submit.setTextColor(Color.WHITE);
        } else {
            feedback_submit.setTextColor(Color.LTGRAY);
        }
    }

	@Override
	public AppContext getAppContext() {
		return News.APPCONTEXT;
	}

	@Override
	public String getContactInfo() {
		// Contact getters and setters delegate to static News helpers, passing this activity as
		// the context.
		return News.getContactInfo(this);
	}

	@Override
	public boolean getHasContactInfo() {
		return News.getHasContactInfo(this);
	}

	@Override
	public void setContactInfo(String value) {
		News.setContactInfo(this, value);

	}

	@Override
	public void setHasContactInfo(boolean value) {
		News.setHasContactInfo(this, value);
		
	}
	
	//拨打这一串电话进行联系
    @Override
    public String getCallingNumber(){
    	return "4000000000";
    }

	@Override
	public String getCallingExtention() {
		return "4";
	}
	
	@Override
	public String getCallingString(){
		return getString(R.string.feedback_telephone_number);
	}
}
