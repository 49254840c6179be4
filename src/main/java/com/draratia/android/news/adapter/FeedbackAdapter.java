/*
 * Shows feedback questions with their answers. The caller calls setListNumber, which sets the
 * count and clears the list, then addItem for each entry, then sortFeedbackInfo to put higher ids
 * first. getCount returns listNumber and not the list size, so it has to match the number of items
 * addItem accepted.
 */
package com.draratia.android.news.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draratia.android.news.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FeedbackAdapter extends BaseAdapter {

    /**
     * Row count reported by getCount; set only by setListNumber.
     */
    private int listNumber;
    private final ArrayList<FeedbackInfo> feedbackInfoList = new ArrayList<FeedbackInfo>();
    private final Context context;
    
    public FeedbackAdapter(Context context) {
        super();
        this.context = context;
    }

    public int getCount() {
        return listNumber;
    }

    public Object getItem(int positon) {
        return positon;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.feedback_row, null);
        }
        TextView question = (TextView)view.findViewById(R.id.feedback_question_textview);
        // Html.fromHtml renders the question followed by its time in grey, so any markup in the
        // question text is interpreted as HTML.
        question.setText(Html.fromHtml(feedbackInfoList.get(position).mQuestion + "<font color=\"#adadad\">" 
                + feedbackInfoList.get(position).mQuestionTime + "</font>"));
        
        TextView answer = (TextView)view.findViewById(R.id.feedback_answer_textview);
        // An empty answer shows the no-answer string; otherwise the answer is followed by its time
        // in a blue-grey color.
        if (feedbackInfoList.get(position).mAnswer.length() > 0) {
            answer.setText(Html.fromHtml(feedbackInfoList.get(position).mAnswer + "<font color=\"#a2a2f2\">" 
                    + feedbackInfoList.get(position).mAnswerTime + "</font>"));
        } else {
            answer.setText(context.getResources().getString(R.string.no_answer));
        }
        return view;
    }
    
    /**
     * Each time is cut to its first 10 characters and prefixed with three spaces. A time that is
     * null or shorter than 10 characters throws; the exception is caught, the item is not added,
     * and the method returns false.
     */
    public boolean addItem(int id, String question, String answer, String questionTime, String answerTime) {
        try {
            FeedbackInfo tmp = new FeedbackInfo();
            tmp.mId = id;
            tmp.mQuestion = question;
            tmp.mQuestionTime = "   " + questionTime.substring(0, 10);
            tmp.mAnswer = answer;
            tmp.mAnswerTime = "   " + answerTime.substring(0, 10);
            feedbackInfoList.add(tmp);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    public void setListNumber(int number) {
        this.listNumber = number;
        feedbackInfoList.clear();
    }
    
    public void sortFeedbackInfo() {
        Comparator<FeedbackInfo> comp = new FeedbackComparator();
        Collections.sort(feedbackInfoList, comp);
    }
    
    private class FeedbackComparator implements Comparator<FeedbackInfo> {

        @Override
        public int compare(FeedbackInfo feedback1, FeedbackInfo feedback2) {
            int mId1 = feedback1.mId;
            int mId2 = feedback2.mId;
            // Returns 1 when the first id is smaller, so larger ids sort first; equal ids return
            // -1 in both orders.
            return (mId1 < mId2) ? 1 : -1;
        }
        
    }
    
    private class FeedbackInfo {
        public int mId;
        public String mQuestion;
        public String mAnswer;
        public String mQuestionTime;
        public String mAnswerTime;
    }
}
