/*
 * Holds feedback entries in a list and renders each one as a question line and an answer line in a
 * ListView row. Callers clear the list with setListNumber, add entries with addItem, reorder them
 * with sortFeedbackInfo and then notify the view. getView reads entries by position and appends
 * each time inside a coloured font tag parsed by Html.fromHtml.
 */
package com.draratia.android.common;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draratia.android.more.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * List adapter for feedback question/answer rows; the row count is the stored list size.
 */
public class FeedbackAdapter extends BaseAdapter {

  /**
   * One feedback entry; addItem stores both times already cut to ten characters and prefixed with
   * three spaces.
   */
  private class FeedbackInfo {
    public int mId;

    public String mQuestion;

    public String mQuestionTime;

    public String mAnswer;

    public String mAnswerTime;
  }

  /**
   * Puts higher ids first: it returns 1 when the first id is smaller and -1 otherwise, so for ids
   * 3 and 7 entry 7 sorts ahead.
   */
  private class FeedbackComparator implements Comparator<FeedbackInfo> {
    public int compare(FeedbackInfo feedback1, FeedbackInfo feedback2) {
      int ret = -1;
      if (feedback1.mId < feedback2.mId) {
        ret = 1;
      }
      return ret;
    }
  }

  // content
  private final ArrayList<FeedbackInfo> feedbackInfoList = new ArrayList<FeedbackInfo>();

  private int listNumber;

  private final Context context;

  public FeedbackAdapter(Context context) {
    this.context = context;
  }

  public int getCount() {
    return feedbackInfoList.size();
  }

  /**
   * Returns the position index itself, not the stored entry.
   */
  public Object getItem(int positon) {
    return positon;
  }

  public long getItemId(int position) {
    return position;
  }

  public View getView(int position, View view, ViewGroup parent) {
    // A new row is inflated only when no recycled view is passed; a recycled row is refilled by
    // setting both text views below.
    if (view == null) {
      view =
          LayoutInflater.from(context).inflate(R.layout.ssl_feedback_row, null);
    }
    // question and answer textview
    TextView question =
        (TextView) view.findViewById(R.id.feedback_question_textview);
    question.setText(Html.fromHtml(feedbackInfoList.get(position).mQuestion
        + "<font color=\"#adadad\">"
        + feedbackInfoList.get(position).mQuestionTime + "</font>"));// 设置提问
    TextView answer = (TextView) view.findViewById(
        R.id.feedback_answer_textview);
    // An empty answer shows the stock no-answer string instead, and its time is not shown.
    if (feedbackInfoList.get(position).mAnswer.length() > 0) {
      answer.setText(Html.fromHtml(feedbackInfoList.get(position).mAnswer
          + "<font color=\"#a2a2f2\">"
          + feedbackInfoList.get(position).mAnswerTime + "</font>"));
    } else {
      answer.setText(context.getResources().getString(
                         R.string.ssl_no_answer));
    }
    return view;
  }

  /**
   * Returns false and adds nothing if either time is null or the question time is shorter than 10
   * characters, e.g. "2011-5-9 11:37" keeps "2011-5-9 1"; an unanswered question's answer time
   * may be empty.
   */
  public boolean addItem(int id, String question, String answer,
      String questionTime, String answerTime) {
    boolean ret = false;
    try {
      FeedbackInfo tmp = new FeedbackInfo();
      tmp.mId = id;
      tmp.mQuestion = question;
      tmp.mQuestionTime = "   " + questionTime.substring(0, 10);
      tmp.mAnswer = answer;
      // Math.min lets a short answer time through whole, so an empty answer time becomes just the
      // three spaces.
      tmp.mAnswerTime = "   " + answerTime.substring(0, Math.min(10, answerTime.length()));
      feedbackInfoList.add(tmp);
      ret = true;
    } catch (Exception ex) {
    }

    return ret;
  }

  /**
   * Empties the list so that a fresh batch replaces the old entries instead of adding to them.
   */
  public void setListNumber(int number) {
    listNumber = number;
    feedbackInfoList.clear();
  }

  /**
   * Sorts in place; the list view shows the new order only after notifyDataSetChanged.
   */
  public void sortFeedbackInfo() {
    Comparator<FeedbackInfo> comp = new FeedbackComparator();
    Collections.sort(feedbackInfoList, comp);
  }
}
