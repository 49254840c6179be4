/*
 * Shows one news item's detail page and its dig/bury voting and hot-comment sections. getView
 * inflates the layout and starts refresh, which reads the item from the local database on a worker
 * thread and hands off to mHandler. If the stored item has no body, the detail is fetched over the
 * network through GetDetailListener; otherwise it is drawn at once and only the comment count is
 * refetched through GetCommentNumber. Either path ends in updateItemView, which fills the widgets
 * and starts the hot-comment load that returns in refreshComment. Vote clicks post through
 * DigBuryPostThread, and the two ThreadHandlers write the counts back to the screen and the
 * database, all sharing mCurrentItem, mIsLoading, digBuryPressed and mCurrentAction.
 */
package com.draratia.android.news.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.StringUtils;
import com.draratia.android.news.Detail;
import com.draratia.android.news.FlingGallery;
import com.draratia.android.news.News;
import com.draratia.android.news.R;
import com.draratia.android.news.activity.CommentActivity;
import com.draratia.android.news.activity.CommentLoginActivity;
import com.draratia.android.news.activity.SingleImageActivity;
import com.draratia.android.news.adapter.CommentAdapter;
import com.draratia.android.news.data.CommentItemInfo;
import com.draratia.android.news.data.LoadNewsIdManager;
import com.draratia.android.news.data.NewsItemInfo;
import com.draratia.android.news.db.TableNews;
import com.draratia.android.news.handler.CommentHandler;
import com.draratia.android.news.handler.NewsDetailHandler;
import com.draratia.android.news.network.ThreadHandler;
import com.draratia.android.news.thread.CommentsThread;
import com.draratia.android.news.thread.DetailThread;
import com.draratia.android.news.thread.DigBuryGetThread;
import com.draratia.android.news.thread.DigBuryPostThread;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class NewsDetailContentView extends DetailBaseView implements TextAroundPicView.TextAroundImageClickListener,
        CommentHandler.CommentListener {
    /**
     * Callbacks to the owner, each tagged with this view's position so the owner can tell which
     * page in the gallery finished loading.
     */
    static public interface DetailContentListener {
        public void finishLoadCommentNumber(int commentNumber, int position);
        public void finishLoadItem(NewsItemInfo item, int position);
    }

    private View mView;
    private Context mContext;
    private long mId;
    private TextView mTitle, mSource, mDate, mLink;
    private TextAroundPicView mBodyView;
    private LinearLayout mDigButton, mBuryButton;
    private TextView mDigText, mBuryText;
    private LinearLayoutForListView mList;
    private CommentAdapter mAdapter;
    /**
     * Device id from TelephonyManager, sent with every vote post as the voter identity.
     */
    private String uuid;
    /**
     * True from refresh until updateItemView ends, on success or failure; both vote buttons ignore
     * clicks while it is set.
     */
    private boolean mIsLoading;
    private DetailContentListener mListener;
    private MyScrollView mMyScrollView;
    private NewsItemInfo mCurrentItem;
    private TextView mOriginUrl;
    private int mPosition;
    private FlingGallery mFlingGallery;
    private int mFontSize;
    /**
     * Set when a vote post starts and cleared only in the what == 3 branch of digburyPostHandler,
     * so while it is set no second post is started from this view.
     */
    private boolean digBuryPressed = false;
    /**
     * Records which vote was posted last; digburyPostHandler reads it to decide which counter,
     * flag and toast the reply applies to.
     */
    private String mCurrentAction = DigBuryPostThread.ACTION_DIG;
    /**
     * Rows are picked by mFontSize; columns are title, source and date, body, and link and origin
     * URL. For example, mFontSize 1 gives a title of 22, source of 13, body of 17 and link of 13.
     */
    private final int fontSize[][] = {
            {22, 13, 13, 10},
            {22, 13, 17, 13},
            {22, 13, 21, 16},};

    public NewsDetailContentView(Context context, long id,
            DetailContentListener listener, int position, FlingGallery flingGallery) {
        mContext = context;
        mId = id;

        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        uuid = tm.getDeviceId();
        mListener = listener;
        mPosition = position;
        mFlingGallery = flingGallery;
        // Takes the first character of the stored setting as a digit, so a setting starting with
        // '2' selects the third row of fontSize; only 0 to 2 are valid rows.
        mFontSize = News.getFontSize(mContext).charAt(0) - '0';
    }

    /**
     * Each call inflates a fresh view, replaces the widget fields and starts another load, so the
     * other methods need getView to have run first.
     */
    public View getView() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        mView = inflater.inflate(R.layout.news_detail_row, null);
        initView(mView);
        refresh();
        return mView;
    }

    public boolean getLoadingStatus(){
    	return mIsLoading;
    }
    /**
     * The database read runs off the calling thread; mHandler is created together with this
     * object, so message 0 is handled on the looper of the thread that built it.
     */
    private void refresh() {
    	mIsLoading = true;
        Thread t = new Thread() {
            public void run() {
                // Load detail.
                TableNews news = new TableNews(mContext.getApplicationContext());
                mCurrentItem = news.getNewsItemInfoById(mId);
                mHandler.sendEmptyMessage(0);
            }
        };
        t.start();
    }

    /**
     * Asks the server for the current vote counts of mId; digburyGetHandler receives the reply.
     */
    private void getLatestDigBuryState() {
        DigBuryGetThread mDigBuryGetThread = new DigBuryGetThread(digburyGetHandler, mId+"", "news");
        mDigBuryGetThread.start();
    }

    /**
     * Called on the UI thread once mCurrentItem is settled. A null item shows the failure text and
     * a toast; otherwise every field is filled with sizes from the chosen fontSize row.
     */
    private void updateItemView() {
        TextView loadingText = (TextView) mView.findViewById(R.id.progress_text);
        if(mCurrentItem == null){
            loadingText.setText(R.string.loading_fail);
            Toast.makeText(mContext, mContext.getString(R.string.error_load), Toast.LENGTH_SHORT).show();
        }else{
            mTitle.setTextSize(fontSize[mFontSize][0]);
            mTitle.setText(mCurrentItem.title);
            mSource.setTextSize(fontSize[mFontSize][1]);
            mDate.setTextSize(fontSize[mFontSize][1]);
            StringBuffer sourceDateBuf = new StringBuffer();
            sourceDateBuf.append(mContext.getString(R.string.source));
            // An empty or missing source shows the "unknown" string after the label.
            if (mCurrentItem.source != null && mCurrentItem.source.length() > 0)
                sourceDateBuf.append(mCurrentItem.source);
            else
                sourceDateBuf.append(mContext.getString(R.string.unknown));
            mSource.setText(sourceDateBuf.toString());
            sourceDateBuf = new StringBuffer();
            sourceDateBuf.append(mContext.getString(R.string.date));
            sourceDateBuf.append(formatDateTime(mCurrentItem.datetime));
            mDate.setText(sourceDateBuf.toString());
            mBodyView.setTextAndPic(mCurrentItem.originId, mCurrentItem.bmiddlePic,
                    mCurrentItem.body, this, fontSize[mFontSize][2], mMyScrollView);
            // Counts are stored as plain text; digburyPostHandler later parses this text back to
            // add one after a successful vote.
            mDigText.setText("" + mCurrentItem.dig);
            mBuryText.setText("" + mCurrentItem.bury);
            mLink.setTextSize(fontSize[mFontSize][3]);
            mOriginUrl.setTextSize(fontSize[mFontSize][3]);
            mOriginUrl.setText(mCurrentItem.url);
            mOriginUrl.setOnClickListener(new View.OnClickListener() {
    
                @Override
                public void onClick(View v) {
                    Detail.showListDlg(R.array.link_detail, R.string.choice_link, mCurrentItem.url, mContext);
                }
            });
    
            // Reported only when an item exists, after the fields are set and before the content
            // is made visible.
            mListener.finishLoadItem(mCurrentItem, mPosition);

            LinearLayout contentLayout = (LinearLayout) mView.findViewById(R.id.content_layout);
            contentLayout.setVisibility(View.VISIBLE);
    
            ImageView contentBg = (ImageView) mView.findViewById(R.id.content_bg);
            contentBg.setVisibility(View.GONE);
    
            loadingText.setVisibility(View.GONE);

            // Hot comments load once the item is shown, since refreshComment reads it.
            CommentsThread t = new CommentsThread(new CommentHandler(mContext,
                    NewsDetailContentView.this), 0, mId, 1);
            t.start();
        }
        mIsLoading = false;
    }

    private void initView(View view) {
        mBodyView = (TextAroundPicView) view.findViewById(R.id.body);
        mDigText = (TextView) view.findViewById(R.id.dig_text);
        mBuryText = (TextView) view.findViewById(R.id.bury_text);

        mBuryButton = (LinearLayout) view.findViewById(R.id.bury_button);
        mBuryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Bury is allowed only when the item is neither dug nor buried. digBuryPressed keeps
            	// a second post from going out while one is pending; a failed post clears it.
            	if (!mIsLoading && mCurrentItem != null) {
                MobClickCombiner.onEvent(mContext, "bury");
                boolean canBury = false;
                // With isDug 0 and isBuried 0 the vote is allowed; isDug 1 shows dig_already and
                // isBuried 1 shows bury_already, so each item gets at most one vote of either
                // kind.
                if (mCurrentItem.isBuried == 0 && mCurrentItem.isDug == 0)
                	canBury = true;
                else
                    canBury = false;

                if (!canBury) {
                    if (mCurrentItem.isDug == 1) // already dug
                    {
                        Toast.makeText(mContext, R.string.dig_already, Toast.LENGTH_SHORT).show();
                    } else if (mCurrentItem.isBuried == 1) // already buried
                    {
                        Toast.makeText(mContext, R.string.bury_already, Toast.LENGTH_SHORT).show();
                    }
                }else {
                    if (!digBuryPressed) {
                    	digBuryPressed = true;
                        mCurrentAction = DigBuryPostThread.ACTION_BURY;
                        // The id is sent as a string and "news" names the content type; the reply
                        // goes to digburyPostHandler.
                        DigBuryPostThread mDigBuryPostThread = new DigBuryPostThread(mContext, digburyPostHandler, uuid, mId+"", mCurrentAction, "news");
                        mDigBuryPostThread.start();
                    }
                }
                }
            }
        });

        mDigButton = (LinearLayout) view.findViewById(R.id.dig_button);
        mDigButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Same rules as bury: one vote per item and one pending post per view.
            	if (!mIsLoading && mCurrentItem != null) {
            		// The analytics event is logged on every accepted click, including ones
            		// refused below because the item was already voted on.
            		MobClickCombiner.onEvent(mContext, "digg");
                boolean canDig = false;
                if (mCurrentItem.isBuried == 0 && mCurrentItem.isDug == 0)
                	canDig = true;
                else
                	canDig = false;

                if (!canDig) {
                    if (mCurrentItem.isDug == 1) // already dig
                    {
                        Toast.makeText(mContext, R.string.dig_already, Toast.LENGTH_SHORT).show();
                    } else if (mCurrentItem.isBuried == 1) // already bury
                    {
                        Toast.makeText(mContext, R.string.bury_already, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (!digBuryPressed) {
	                    digBuryPressed = true;
	                    mCurrentAction = DigBuryPostThread.ACTION_DIG;
	                    DigBuryPostThread mDigBuryPostThread = new DigBuryPostThread(mContext, digburyPostHandler, uuid, mId+"", mCurrentAction, "news");
	                    mDigBuryPostThread.start();
                    }
                }
            	}
            }
        });

        mTitle = (TextView) view.findViewById(R.id.title);
        mSource = (TextView) view.findViewById(R.id.source);
        mDate = (TextView) view.findViewById(R.id.date);
        mLink = (TextView) view.findViewById(R.id.link_text);
        mOriginUrl = (TextView) view.findViewById(R.id.origin_url_text);
        mList = (LinearLayoutForListView) view.findViewById(R.id.list);
        mAdapter = new CommentAdapter(mContext, true);
        mMyScrollView = (MyScrollView) view.findViewById(R.id.detail_content);
        mMyScrollView.setFlingGallery(mFlingGallery, 0);
    }

    /**
     * Cuts a "yyyy-MM-dd HH:mm:ss" value down to minutes, so "… 08:30:45" becomes "… 08:30". Any
     * parse failure is swallowed and the input comes back unchanged, and a null input returns
     * null.
     */
    private String formatDateTime(String datetime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date newDataTime;
            newDataTime = format.parse(datetime);
            SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            datetime = format2.format(newDataTime);
        } catch (Exception e) {
        }
        return datetime;
    }

    /**
     * Opens the full image with the original picture URL and originId; does nothing before an item
     * is loaded.
     */
    @Override
    public void clickTextAroundImage() {
        if (mCurrentItem != null) {
            Bundle b = new Bundle();
            b.putString("image_url", mCurrentItem.originPic);
            b.putLong("id", mCurrentItem.originId);
            Intent i = new Intent(mContext, SingleImageActivity.class);
            i.putExtras(b);
            mContext.startActivity(i);
        }

    }

    /**
     * Makes the body's text view focusable and opens its context menu; a no-op before getView or
     * when the body has no text view.
     */
    public void showEditMenu() {
        if (mBodyView != null) {
            DetailTextView dtv = mBodyView.getEditText();
            if (dtv != null) {
                dtv.setFocusable(true);
                dtv.showContextMenu();
            }
        }
    }

    /**
     * Used when the local copy had no body. On failure mCurrentItem becomes null, so
     * updateItemView shows the load error; in both cases the vote counts are refreshed.
     */
    private class GetDetailListener implements NewsDetailHandler.NewsDetailListener {
        @Override
        public void refreshDetail(boolean isSuccess, int commentNumber, NewsItemInfo item) {
            if (true == isSuccess) {
                // The fetched item keeps the vote flags stored for it.
                if (mCurrentItem != null) {
                    item.isDug = mCurrentItem.isDug;
                    item.isBuried = mCurrentItem.isBuried;
                }
                mCurrentItem = item;
                // Only a successful fetch reports the real comment count; mHandler has already
                // reported 0 for this position.
                mListener.finishLoadCommentNumber(commentNumber, mPosition);
            } else {
                mCurrentItem = null;
            }

            getLatestDigBuryState();
            updateItemView();
        }
    }

    /**
     * Used when the stored item is already on screen; it only saves the fresh comment count and
     * reports it to the listener.
     */
    private class GetCommentNumber implements NewsDetailHandler.NewsDetailListener {
        @Override
        public void refreshDetail(boolean isSuccess, final int commentNumber, NewsItemInfo item) {
            if (true == isSuccess) {
                Thread t = new Thread() {
                    public void run() {
                        // The database write runs on a worker thread, and the UI work is posted
                        // back through runOnUiThread, which needs mContext to be an Activity.
                        TableNews news = new TableNews(mContext.getApplicationContext());
                        news.setCommentNumberById(mId, commentNumber);
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getLatestDigBuryState();
                                mListener.finishLoadCommentNumber(commentNumber, mPosition);
                            }
                        });
                    }
                };
                t.start();
            } else {
                // Even when the count fetch fails, the vote counts are still refreshed from the
                // server.
                getLatestDigBuryState();
            }

        }
    }

    /**
     * Chooses the load path after the database read: a missing item or empty body goes to the
     * network, and a stored body is shown directly.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (mCurrentItem == null || StringUtils.isEmpty(mCurrentItem.body)) {
                // Registers the id with LoadNewsIdManager and reports 0 comments before the
                // network detail request starts.
                LoadNewsIdManager.getManager().addId(mId);
                mListener.finishLoadCommentNumber(0, mPosition);
                DetailThread t = new DetailThread(new NewsDetailHandler(mContext,
                        new GetDetailListener()), mId, "news", 1);
                t.start();
            } else {
                mListener.finishLoadCommentNumber(mCurrentItem.commentsNumber, mPosition);
                // Drawing and the count request are posted to run on the view's thread after the
                // current message finishes, with a 1 ms delay.
                mView.postDelayed(new Runnable(){

                    @Override
                    public void run() {
                        updateItemView();
                        DetailThread t = new DetailThread(new NewsDetailHandler(mContext,
                                new GetCommentNumber()), mId, "news", 1);
                        t.start();
                    }
                    
                },1);
            }
        }
    };

    /**
     * Message what 3 is ignored. Any other message has its "handler_data" JSON parsed on a worker
     * thread, and data.digg and data.bury are saved to the database and then shown on the UI
     * thread.
     */
    private final ThreadHandler digburyGetHandler = new ThreadHandler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what != 3) {
                Bundle data = msg.getData();
                final String content = data.getString("handler_data");
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObj = new JSONObject(content);
                            if (jsonObj != null) {
                                final JSONObject data = jsonObj.getJSONObject("data");
                                final int dig = data.getInt("digg");
                                final int bury = data.getInt("bury");
                                TableNews news = new TableNews(mContext.getApplicationContext());
                                news.setDigAndBuryById(mId, dig, bury);
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    public void run() {
                                        mDigText.setText("" + dig);
                                        mBuryText.setText("" + bury);
                                    }
                                });

                            }
                        } catch (Exception e) {
                        }
                    }
                };
                t.start();
            }
        };

    };

    /**
     * Handles the vote post reply. Message what 3 is the failure path, which re-enables voting;
     * any other message carries JSON under "data", a key that differs from the GET handler's
     * "handler_data".
     */
    private final ThreadHandler digburyPostHandler = new ThreadHandler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what != 3) {
                Bundle data = msg.getData();
                String content = data.getString("data");
                try {
                    try {
                        JSONObject jsonRoot = new JSONObject(content);
                        if (jsonRoot != null) {
                            String message = jsonRoot.getString("message");
                            // Only the exact message "success" counts as accepted; any other
                            // message, or a parse error, shows dig_fail whichever vote was posted.
                            if (message.equals("success")) {
                                if (mCurrentAction.equalsIgnoreCase(DigBuryPostThread.ACTION_DIG)) {
                                    // The in-memory flag, the database flag and the shown count
                                    // change together; for example, a shown count of "12" becomes
                                    // "13".
                                    mCurrentItem.isDug = 1;
                                    TableNews news = new TableNews(mContext.getApplicationContext());
                                    news.setDugById(mId, 1);
                                    mDigText.setText(""
                                            + (Integer.parseInt("" + mDigText.getText()) + 1));
                                    Toast.makeText(mContext, R.string.dig_success,
                                            Toast.LENGTH_SHORT).show();
                                } else if (mCurrentAction
                                        .equalsIgnoreCase(DigBuryPostThread.ACTION_BURY)) {
                                    mCurrentItem.isBuried = 1;
                                    TableNews news = new TableNews(mContext.getApplicationContext());
                                    news.setBuriedById(mId, 1);
                                    mBuryText.setText(""
                                            + (Integer.parseInt("" + mBuryText.getText()) + 1));
                                    Toast.makeText(mContext, R.string.bury_success,
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(mContext, R.string.dig_fail,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(mContext, R.string.dig_fail, Toast.LENGTH_SHORT).show();
                    }

                } finally {

                }
            } else {
                // Only this branch clears digBuryPressed. After any other reply it stays set, so
                // this view starts no further vote post.
                digBuryPressed = false;
                if (mCurrentAction.equalsIgnoreCase(DigBuryPostThread.ACTION_DIG)) {
                    Toast.makeText(mContext, R.string.dig_fail, Toast.LENGTH_SHORT).show();
                } else if (mCurrentAction.equalsIgnoreCase(DigBuryPostThread.ACTION_BURY)) {
                    Toast.makeText(mContext, R.string.bury_fail, Toast.LENGTH_SHORT).show();
                }
            }
        }

    };

    /**
     * Called with the hot-comment list. A non-empty list shows and binds the comment section; a
     * null or empty list hides every part of it.
     */
    @Override
    public void refreshComment(boolean isSuccess, ArrayList<CommentItemInfo> list, int commentNumber) {
        TextView mClickMoreCommentsLabel = (TextView) mView.findViewById(R.id.label_comment);
        Button commentButton = (Button) mView.findViewById(R.id.comment_button);
        LinearLayout commentLayout = (LinearLayout) mView.findViewById(R.id.comment_layout);
        ImageView line = (ImageView) mView.findViewById(R.id.detail_comment_line);
        LinearLayout labelLayout = (LinearLayout) mView.findViewById(R.id.label_layout);
        if (list != null && list.size() > 0) {
            labelLayout.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
            mList.setVisibility(View.VISIBLE);
            mClickMoreCommentsLabel.setVisibility(View.VISIBLE);
            commentLayout.setVisibility(View.VISIBLE);
            mAdapter.refreshList(list);
            mList.setAdapter(mAdapter);

            // The label uses the current item's stored commentsNumber, not the commentNumber
            // argument.
            mClickMoreCommentsLabel.setText(String.format(
                    mContext.getString(R.string.lebal_hot_comment), mCurrentItem.commentsNumber));
            mClickMoreCommentsLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String channel = News.getCurrentChannel(mContext);
                    String event = channel + "_detail_click_comment";
                    MobClickCombiner.onEvent(mContext, event);
                    Bundle b = new Bundle();
                    b.putLong("id", mId);
                    b.putLong("weibo_id", mCurrentItem.originalWeiboId);
                    Intent intent = new Intent(mContext, CommentActivity.class);
                    intent.putExtras(b);
                    mContext.startActivity(intent);
                }
            });

            // Checks the typed text and stores what the comment flow needs: the weibo id, the news
            // id, -1 as the comment id, and the text. It then opens CommentLoginActivity; nothing
            // is posted from here.
            commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText content = (EditText) mView.findViewById(R.id.comment_content);
                    String contentString = content.getText().toString();
                    if (contentString == null || contentString.length() == 0) {
                        Toast.makeText(mContext,
                                mContext.getString(R.string.error_can_not_be_empty),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The limit is exclusive: 139 characters pass, while 140 or more show
                    // words_too_many.
                    if (contentString.length() >= 140) {
                        Toast.makeText(mContext, mContext.getString(R.string.words_too_many),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    News.saveWeiboId(mContext, mCurrentItem.originalWeiboId);
                    News.saveCurrentNewsId(mContext, mId);
                    News.saveCommentId(mContext, -1L);
                    News.saveWeiboContent(mContext, contentString);
                    Intent intent = new Intent(mContext, CommentLoginActivity.class);
                    mContext.startActivity(intent);
                }
            });
        } else {
            mList.setVisibility(View.GONE);
            mClickMoreCommentsLabel.setVisibility(View.GONE);
            commentLayout.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
            labelLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public TextView getBodyView() {
        // Returns null until getView has created the body view.
        return mBodyView == null ? null : mBodyView.getBodyText();
    }

}
