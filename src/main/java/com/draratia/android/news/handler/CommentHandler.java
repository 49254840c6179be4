/*
 * Parses a comment-list reply on a background thread and reports the comments to a listener on the
 * UI thread. handleMessage takes the JSON text from the message bundle and reports failure at once
 * for the error code. Otherwise it starts a thread that builds the whole page before posting back
 * through the Activity. The running list and the comment count are fields that the worker and the
 * UI callbacks share. The context has to be an Activity, since every result is posted with
 * runOnUiThread.
 */
package com.draratia.android.news.handler;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.draratia.android.common.thread.ThreadConstants;
import com.draratia.android.news.data.CommentItemInfo;
import com.draratia.android.news.network.ThreadHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentHandler extends ThreadHandler {

	private CommentListener mListener;
	private Context mContext;
	/**
	 * Written on the worker thread and read in the UI callback. It keeps its previous value when a
	 * reply has no "comments_number" or has it as JSON null.
	 */
	private int mCommentNumber = 0;
	/**
	 * Grows across every successful message and is never cleared, so each later page is appended
	 * to the earlier ones and the same list is handed to the listener each time. Only the UI
	 * thread changes it, and only with a page that parsed whole.
	 */
	private ArrayList<CommentItemInfo> mItemList = new ArrayList<CommentItemInfo>();
	
	public CommentHandler(Context context, CommentListener listener) {
		this.mListener = listener;
		this.mContext = context;
	}
	
	/**
	 * On failure dataList is null and commentNum is 0. On success dataList is the whole
	 * accumulated list, not just the newest page.
	 */
	public interface CommentListener{
		public void refreshComment(boolean isSuccess, 
				ArrayList<CommentItemInfo> dataList, int commentNum);
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		final Bundle data = msg.getData();
		final String content = data.getString("handler_data");
		// The error path leaves mItemList and mCommentNumber untouched.
		if (msg.what == ThreadConstants.WHAT_OTHER_ERROR) {
			mListener.refreshComment(false, null, 0);
		} else {
			Thread thread = new Thread(){
				@Override
	            public void run() {
			        try{ 
			        	JSONObject jsonObj = new JSONObject(content);
			        	if(!jsonObj.isNull("comments_number")) {
			        		mCommentNumber = jsonObj.getInt("comments_number");
			        	}
			        	// A missing or non-array "data" throws into the catch below, so the load
			        	// is reported as failed.
			        	JSONArray jsonArray = jsonObj.getJSONArray("data");
			        	// The page is collected apart from mItemList, so a parse error partway
			        	// through adds nothing to the shared list.
			        	final ArrayList<CommentItemInfo> page = new ArrayList<CommentItemInfo>();
			        	for(int i = 0; i < jsonArray.length(); i++) {
			        		CommentItemInfo info = new CommentItemInfo();
			        		JSONObject jsonItem = jsonArray.getJSONObject(i);
			        		// Every field is optional; a missing or null key leaves the value a
			        		// new CommentItemInfo starts with.
			        		if(!jsonItem.isNull("id")) {
			        			info.id = jsonItem.getLong("id");
			        		}
			        		if(!jsonItem.isNull("target_id")) {
			        			info.targetId = jsonItem.getLong("target_id");
			        		}
			        		if(!jsonItem.isNull("weibo_id")) {
			        			info.weiboId = jsonItem.getLong("weibo_id");
			        		}
			        		if(!jsonItem.isNull("created_at")) {
			        			info.createAt = jsonItem.getLong("created_at");
			        		}
			        		if(!jsonItem.isNull("text")) {
			        			info.text = jsonItem.getString("text");
			        		}
			        		if(!jsonItem.isNull("user_name")) {
			        			info.userName = jsonItem.getString("user_name");
			        		}
			        		if(!jsonItem.isNull("uid")) {
			        			info.uId = jsonItem.getLong("uid");
			        		}
			        		if(!jsonItem.isNull("user_profile_image_url")) {
			        			info.userProfileImageUrl = jsonItem.getString("user_profile_image_url");
			        		}
			        		if(!jsonItem.isNull("user_verified")) {
			        			info.userVerified = jsonItem.getInt("user_verified");
			        		}
			        		page.add(info);
			        	}
			        	((Activity)mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mItemList.addAll(page);
								mListener.refreshComment(true, mItemList, mCommentNumber);
							}
						});
			          } catch (Exception e) {
			        	  ((Activity)mContext).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// This path also covers a reply whose count was already stored
									// in mCommentNumber before a later field failed to parse.
									mListener.refreshComment(false, null, 0);
								}
							});
			          }    
		        }
			};
			thread.start();
		}
	
	}
}
