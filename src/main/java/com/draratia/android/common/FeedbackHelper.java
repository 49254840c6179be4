/*
 * Builds the feedback screen, submits new feedback and shows earlier questions with their answers.
 * The constructor inflates the layout, wires the call row and the content and contact fields,
 * attaches a FeedbackAdapter and starts an AnswerFeedBackThread keyed by the device id; its result
 * reaches handler, which refills the adapter. initThread sends the text through a FeedbackThread
 * whose finishFeedback callback dismisses the progress dialog, clears the text and fetches the
 * list again. The static getFeedBackPrompt runs the same fetch with no screen and only records, in
 * default shared preferences, how many answers exist and whether to set a notify flag.
 */
package com.draratia.android.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draratia.android.common.thread.ThreadConstants;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.StringUtils;
import com.draratia.android.common.util.UIUtils;
import com.draratia.android.more.R;
import com.draratia.android.more.feedback.AnswerFeedBackThread;
import com.draratia.android.more.feedback.FeedbackThread;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedbackHelper implements FeedbackThread.FeedbackListener {

  private static final String JSON_MESSAGE_KEY = "message";
  private static final String JSON_DATA_KEY = "data";
  private static final String JSON_MESSAGE_SUCCESS = "success";
  private static final String JSON_ID_KEY = "id";
  private static final String JSON_QUESTION = "question";
  private static final String JSON_QUESTION_TIME = "question_time";
  private static final String JSON_ANSWER = "answer";
  private static final String JSON_ANSWER_TIME = "answer_time";
  private static final String FEEDBACKNUM = "feedbacknum";
  public static final String FEEDBACK_NOTIFY = "feedback_notify";

  /**
   * Static and assigned only while null, so the first AppContext given by a constructor or by
   * getFeedBackPrompt is kept for all instances; the static handler needs it to reach preferences.
   */
  private static AppContext mAppContext;
  /**
   * Set by initThread; stopFeedback uses it to halt the running submission.
   */
  private FeedbackThread mThread;
  /**
   * Created by showFeedbackDialog; finishFeedback checks for null because a result can arrive when
   * the dialog was never shown.
   */
  private ProgressDialog mDialog;
  // 提交内容的控件
  private TextView contentView = null;
  private TextView contactView = null;

  private FeedbackContext mFeedbackContext;

  private View mContentView;
  private LinearLayout mCallLinearLayout;
  private ListView mFeedBackList;
  private FeedbackAdapter mFeedBackAdapter;

  /**
   * initContentView runs last because it reads mFeedbackContext and mAppContext; the handler field
   * is already set by then, since field initialisers run before the constructor body.
   */
  public FeedbackHelper(FeedbackContext context) {
    mFeedbackContext = context;
    if (mAppContext == null) {
      mAppContext = context.getAppContext();
    }
    initContentView();
  }

  /**
   * Builds a year-month-day string with no zero padding (month + 1 because Time counts months from
   * zero), which dayForWeek parses back.
   */
  private static String getDateString() {
    Time t = new Time();
    t.setToNow();
    return (t.year + "-" + (t.month + 1) + "-" + t.monthDay);
  }

  private static int getHour() {
    Time t = new Time();
    t.setToNow();
    return t.hour;
  }

  private static int getMinute() {
    Time t = new Time();
    t.setToNow();
    return t.minute;
  }

  // true on weekdays between 9:30 and 18:30
  private static boolean judgeDateZoom() {
    // Worked example: at 9:15 the hour-9 branch needs minute >= 30 and fails, at 18:30 the hour-18
    // branch passes, and at 18:31 it fails; each getHour call reads the clock again.
    return (dayForWeek(getDateString()) <= 5
        && getHour() >= 9
        && getHour() <= 18
        && (getHour() == 9 ? getMinute() >= 30
            : (getHour() == 18 ? getMinute() <= 30 : true)));
  }

  // 1 = Monday ... 7 = Sunday
  private static int dayForWeek(String pTime) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    // The Calendar starts at the current instant, so if parsing fails the weekday is still
    // today's.
    Calendar c = Calendar.getInstance();
    try {
      c.setTime(format.parse(pTime));
    } catch (ParseException e) {

    }
    int dayForWeek = 0;
    // Calendar counts Sunday as 1 and Saturday as 7; Sunday maps to 7 and the other days shift
    // down by one, so Monday (2) becomes 1.
    if (c.get(Calendar.DAY_OF_WEEK) == 1) {
      dayForWeek = 7;
    } else {
      dayForWeek = c.get(Calendar.DAY_OF_WEEK) - 1;
    }
    return dayForWeek;
  }

  /**
   * When nothing was typed, getContent shows the empty-content toast and returns null, so no
   * thread starts; otherwise it is called a second time to build the text sent.
   */
  public void initThread() {
    if (getContent() != null) {
      mThread = new FeedbackThread(mAppContext, this, getContent());
      mThread.start();
    }
  }

  public View getContentView() {
    return mContentView;
  }

  /**
   * The cancel button and a back-press cancel both route to stopFeedback.
   */
  public void showFeedbackDialog() {
    mDialog = new ProgressDialog(mFeedbackContext.getActivity());

    mDialog.setMessage(mFeedbackContext.getActivity().getString(
                         R.string.ssl_submitting));

    mDialog.setButton(mFeedbackContext.getActivity().getString(R.string.ssl_cancel),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            stopFeedback();
          }
        });

    mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        stopFeedback();
      }
    });

    mDialog.show();
  }

  private void notifyNullError() {
    UIUtils.displayToast(mFeedbackContext.getActivity(),
                         R.string.ssl_error_can_not_be_empty);
  }

  /**
   * Prefills the contact field only when a contact was saved before.
   */
  private void setContactView() {
    if (mFeedbackContext.getHasContactInfo()) {
      this.contactView.setText(mFeedbackContext.getContactInfo());
    }
  }

  /**
   * An empty contact field leaves the saved contact unchanged; a non-empty one is saved and marks
   * that contact info exists.
   */
  public void writeContactPreferenecs() {
    String contact = this.contactView.getEditableText().toString();
    if (!StringUtils.isEmpty(contact)) {
      if (!mFeedbackContext.getHasContactInfo()) {
        mFeedbackContext.setHasContactInfo(true);
      }
      mFeedbackContext.setContactInfo(contact);
      System.out.println("mFeedbackContext.getHasContactInfo():" +
          mFeedbackContext.getHasContactInfo());
    }
  }

  /**
   * Returns null after the toast when content is empty; otherwise it appends any contact, e.g.
   * content "slow" and contact "123" give "slow contact: 123".
   */
  public String getContent() {
    String content = this.contentView.getEditableText().toString();
    String contact = this.contactView.getEditableText().toString();
    if (StringUtils.isEmpty(content)) {
      notifyNullError();
      content = null;
    } else if (!StringUtils.isEmpty(contact)) {
      content = content + " contact: " + contact;
    }
    return content;
  }

  /**
   * Does nothing when no submission thread was started.
   */
  private void stopFeedback() {
    if (mThread != null) {
      mThread.setStop();
    }
  }

  /**
   * The device id identifies this device to AnswerFeedBackThread here, in finishFeedback and in
   * getFeedBackPrompt.
   */
  public void initContentView() {
    final String uuid =
        ((TelephonyManager) mAppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

    mContentView =
        LayoutInflater.from(mFeedbackContext.getActivity()).inflate(R.layout.ssl_feedback_base,
            null);

    this.mCallLinearLayout =
        (LinearLayout) mContentView.findViewById(R.id.feedback_call_linearlayout);
    final TextView callingView =
        (TextView) mContentView.findViewById(R.id.feedback_call_text);
    callingView.setText(mFeedbackContext.getCallingString());
    // The call window is checked once, when the view is built, so the chosen listener stays in
    // place until the view is built again.
    if (judgeDateZoom()) {
      mCallLinearLayout.setOnClickListener(new View.OnClickListener() {
        private String calluri;

        @Override
        public void onClick(View v) {
          // The comma between number and extension is a dial-string pause, so the extension is
          // dialled after the call connects.
          calluri =
              "tel:" + mFeedbackContext.getCallingNumber() + "," +
                  mFeedbackContext.getCallingExtention() + "#";
          Intent intent =
              new Intent(Intent.ACTION_CALL, Uri.parse(calluri));
          mFeedbackContext.getActivity().startActivity(intent);
          MobClickCombiner.onEvent(mAppContext.getContext(), "commit dial");
          MobClickCombiner.onEvent(mAppContext.getContext(), "more_other", "feedback_dial");
        }

      });
    } else {
      mCallLinearLayout.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {

          Toast.makeText(mAppContext.getContext(),
              R.string.ssl_feedback_wrongtime_to_call,
              Toast.LENGTH_LONG).show();

        }
      });
    }

    contentView =
        (TextView) mContentView.findViewById(R.id.feedbackarea);
    contactView = (TextView) mContentView.findViewById(R.id.contact);

    // Runs after contactView is looked up, because setContactView writes into it.
    setContactView();

    // Keeps the submit control enabled only while the content field holds text; clearing the field
    // in finishFeedback disables it again.
    contentView.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        String o = contentView.getEditableText().toString();
        if (StringUtils.isEmpty(o)) {
          mFeedbackContext.setSubmitEnabled(false);
        } else {
          mFeedbackContext.setSubmitEnabled(true);
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before,
          int count) {

      }

    });

    // The adapter is attached before the fetch thread starts, so handler has mFeedBackAdapter to
    // fill.
    mFeedBackAdapter = new FeedbackAdapter(mFeedbackContext.getActivity());
    mFeedBackList = (ListView) mContentView.findViewById(
        R.id.feedbackList);
    mFeedBackList.setAdapter(this.mFeedBackAdapter);
    mFeedBackList.setVerticalScrollBarEnabled(false);
    mFeedBackList.setClickable(false);

    AnswerFeedBackThread thread =
        new AnswerFeedBackThread(mAppContext, handler, uuid);
    thread.start();
  }

  /**
   * Used only by getFeedBackPrompt; it updates preferences and touches no views.
   */
  private static Handler feedbackHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      String content = msg.getData().getString("data");
      try {
        JSONObject jsonObject = new JSONObject(content);
        if ((jsonObject != null)
            && (jsonObject.getString(JSON_MESSAGE_KEY).equals(JSON_MESSAGE_SUCCESS))) {
          JSONArray jsonArray = jsonObject.getJSONArray(JSON_DATA_KEY);
          int length = jsonArray.length();
          // Counts only answered entries, e.g. three entries with one empty answer give 2.
          int succAnswerNum = 0;
          for (int i = 0; i < length; i++) {
            String answer = jsonArray.getJSONObject(i).getString(JSON_ANSWER);
            if (answer.length() > 0) {
              succAnswerNum++;
            }
          }
          SharedPreferences feedBackSP =
              PreferenceManager.getDefaultSharedPreferences(mAppContext.getContext());
          // -1 marks that no count was ever stored.
          int oriFeedBackNum = feedBackSP.getInt(FEEDBACKNUM, -1);
          // Writes only when the answered count rises; a drop leaves the stored count as it is.
          // Example: stored -1 and 2 answers store 2 without the flag, and a later 3 stores 3 and
          // sets feedback_notify.
          if (oriFeedBackNum < succAnswerNum) { // 用于判断状态栏是否弹出
                                                // 推送消息
            SharedPreferences.Editor editor = feedBackSP.edit();
            editor.putInt(FEEDBACKNUM, succAnswerNum);
            if (oriFeedBackNum != -1 && succAnswerNum > 0) {
              editor.putBoolean(FEEDBACK_NOTIFY, true);
            }
            editor.commit();
          }
        }

      } catch (Exception e) {

      }
    }
  };

  public static void getFeedBackPrompt(AppContext appContext, Context context) {

    String uuid =
        ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

    if (mAppContext == null) {
      mAppContext = appContext;
    }

    AnswerFeedBackThread thread =
        new AnswerFeedBackThread(mAppContext, feedbackHandler, uuid);
    thread.start();
  }

  @Override
  public void finishFeedback(final boolean success) {
    // Posted to the UI thread so that the dialog, toasts and views are touched there, whatever
    // thread calls this.
    mFeedbackContext.getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mDialog != null) {
          mDialog.dismiss();
        }
        // A failed submission keeps the text for another try.
        if (!success) {
          UIUtils.displayLongTimeToast(mFeedbackContext.getActivity(), R.string.ssl_network_error);
          return;
        }

        UIUtils.displayLongTimeToast(mFeedbackContext.getActivity(),
                                     R.string.ssl_info_feedback_success);

        TextView tv = (TextView) mContentView.findViewById(R.id.feedbackarea);
        // Clearing the field also disables submit through the content watcher.
        tv.setText("");

        String uuid =
            ((TelephonyManager) mAppContext.getContext().getSystemService(
               Context.TELEPHONY_SERVICE)).getDeviceId();
        // Fetches the list again so the new question appears.
        AnswerFeedBackThread thread =
            new AnswerFeedBackThread(mAppContext, handler, uuid);
        thread.start();
      }
    });
  }

  /**
   * Fills the adapter from an AnswerFeedBackThread result; WHAT_ERROR messages are ignored and the
   * list is left as it was.
   */
  private final Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == ThreadConstants.WHAT_ERROR) {

      } else {
        Bundle bund = msg.getData();
        String content = bund.getString("data");
        try {
          JSONObject jsonObject = new JSONObject(content);
          if ((jsonObject != null)
              && (jsonObject.getString(JSON_MESSAGE_KEY).equals(JSON_MESSAGE_SUCCESS))) {
            JSONArray jsonArray = jsonObject.getJSONArray(JSON_DATA_KEY);
            int length = jsonArray.length();
            // Clears old entries first, so a refetch replaces the list instead of adding to it.
            mFeedBackAdapter.setListNumber(length);
            for (int i = 0; i < length; i++) {
              JSONObject tmp = jsonArray.getJSONObject(i);
              int id = tmp.getInt(JSON_ID_KEY);
              String question = tmp.getString(JSON_QUESTION);
              String questionTime = tmp.getString(JSON_QUESTION_TIME);
              String answer = tmp.getString(JSON_ANSWER);
              String answerTime = tmp.getString(JSON_ANSWER_TIME);
              // addItem skips an entry whose question time is null or under ten characters.
              mFeedBackAdapter.addItem(id, question, answer,
                  questionTime, answerTime);
            }

            // With no entries, one sample question and answer are shown instead; addItem keeps the
            // first ten characters of each time.
            if (length == 0) {
              mFeedBackAdapter.setListNumber(1);
              int id = 0;
              String question = mFeedbackContext.getActivity().getString(
                                  R.string.ssl_feedback_example_q);
              String answer = mFeedbackContext.getActivity().getString(
                                R.string.ssl_feedback_example_a);
              String questionTime = " 2011-5-9 11:37 ";
              String answerTime = " 2011-5-9 11:37 ";
              mFeedBackAdapter.addItem(id, question, answer,
                  questionTime, answerTime);
            }
          }

        } catch (Exception ex) {

        } finally {
          // Runs even when parsing throws, so entries added before the failure are still sorted
          // and shown.
          FeedbackHelper.this.mFeedBackAdapter.sortFeedbackInfo();
          FeedbackHelper.this.mFeedBackAdapter.notifyDataSetChanged();
        }
      }
    }
  };

}
