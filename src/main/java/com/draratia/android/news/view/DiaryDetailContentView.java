/*
 * Builds one diary detail page: getView inflates the row layout, binds its widgets, then loads the
 * item from the local article database or, when no body is stored, from the network through a
 * detail thread. Both paths end in updateItemView, which fills the text views from the saved
 * font-size row, reveals the content and reports the item to the listener. Dig and bury counts are
 * fetched on a background thread for each page. The two vote buttons post a vote, and the reply
 * handler updates the count, the in-memory item and the database. mIsLoading blocks the buttons
 * until updateItemView has run, and mCurrentItem.dig holds the vote state: 0 none, 1 dug, 2
 * buried.
 */
package com.draratia.android.news.view;

import android.content.Context;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draratia.android.common.thread.ThreadConstants;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.StringUtils;
import com.draratia.android.news.Detail;
import com.draratia.android.news.FlingGallery;
import com.draratia.android.news.News;
import com.draratia.android.news.R;
import com.draratia.android.news.data.DiaryItemInfo;
import com.draratia.android.news.data.LoadDiaryIdManager;
import com.draratia.android.news.db.ArticleDBManager;
import com.draratia.android.news.handler.DiaryDetailHandler;
import com.draratia.android.news.network.ThreadHandler;
import com.draratia.android.news.thread.DetailThread;
import com.draratia.android.news.thread.DigBuryGetThread;
import com.draratia.android.news.thread.DigBuryPostThread;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class DiaryDetailContentView extends DetailBaseView {

    private Context mContext;
    private long mId;
    private int mPosition;
    private DiaryDetailContentListener mListener;
    private TextView mTitle;
    private DetailTextView mBodyView;
    private TextView mSource;
    private TextView mDate;
    private TextView mOriginUrl;
    private TextView mLink;
    private TextView mDigText;
    private TextView mBuryText;

    private DiaryItemInfo mCurrentItem;

    private LinearLayout mBuryButton;
    private LinearLayout mDigButton;
    private View mView;
    private MyScrollView mMyScrollView;

    /**
     * Set by either vote button before its post thread starts and checked by both, so a dig and a
     * bury cannot be in flight together.
     */
    private boolean digBuryPressed = false;

    /**
     * Records which vote the last post sent; the shared post handler reads it to choose which
     * count, state and toast to update.
     */
    private String mCurrentAction = DigBuryPostThread.ACTION_DIG;
    /**
     * Device id read from TelephonyManager in the constructor and sent with every vote post.
     */
    private String uuid;

    // One row per font size setting: {title, source/date, body, link}
    private final int fontSize[][] = {{22, 13, 13, 10}, {22, 13, 17, 13}, {22, 13, 21, 16}};
    private int mFontSize;

    /**
     * True from refresh until updateItemView finishes, whether the load succeeded or failed; the
     * vote buttons ignore clicks while it is set.
     */
    private boolean mIsLoading;
    private FlingGallery mFlingGallery;

    /**
     * position is only handed back to the listener in finishLoadItem, while id keys the database
     * lookup, the detail request and both vote requests.
     */
    public DiaryDetailContentView(Context context, long id, DiaryDetailContentListener listener, int position, FlingGallery flingGallery) {
        mContext = context;
        mId = id;
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        uuid = tm.getDeviceId();
        mListener = listener;
        mPosition = position;
        // Takes the first character of the stored font setting as a digit, so a setting starting
        // with 1 selects row 1 of fontSize (body 17, link 13); the digit has to be 0, 1 or 2 or
        // the row lookups in updateItemView go out of bounds.
        mFontSize = News.getFontSize(mContext).charAt(0) - '0';
        mFlingGallery = flingGallery;
    }

    /**
     * Must run before anything else, since it creates mView and the widget fields that refresh and
     * both handlers write to; each call inflates a fresh layout and starts a new load.
     */
    public View getView() {
        mView = LayoutInflater.from(mContext).inflate(R.layout.diary_detail_row, null);
        initView(mView);
        refresh();
        return mView;
    }

    public boolean getLoadingStatus() {
        return mIsLoading;
    }

    /**
     * Takes the cached path only when the stored item has a non-empty body; otherwise it records
     * the id with LoadDiaryIdManager and starts a DetailThread whose handler calls back into
     * GetDetailListener.
     */
    private void refresh() {
        mIsLoading = true;
        mCurrentItem = new DiaryItemInfo();
        ArticleDBManager mDBManager = new ArticleDBManager(mContext.getApplicationContext());
        mCurrentItem = mDBManager.getDiaryItemById(mId);
        if (mCurrentItem != null && !StringUtils.isEmpty(mCurrentItem.body)) {
            // Posting with a 1 ms delay queues updateItemView on the view's message queue instead
            // of running it inside getView, so the view is returned first.
            mView.postDelayed(new Runnable() {
                public void run() {
                    updateItemView();
                    getLatestDigBuryState();
                }
            }, 1);

        } else {
            LoadDiaryIdManager.getManager().addId(mId);
            // Counts are requested alongside the body download rather than after it.
            getLatestDigBuryState();

            DetailThread thread = new DetailThread(new DiaryDetailHandler(mContext, new GetDetailListener()), mId, "diary",2);
            thread.start();
        }
    }

    private void getLatestDigBuryState() {
        DigBuryGetThread thread = new DigBuryGetThread( digburyGetHandler, "" + mId, "diary");
        thread.start();
    }

    /**
     * Replaces the dig and bury counts with the server's: handler_data of
     * {"data":{"digg":5,"bury":2}} shows 5 and 2. An error message, bad JSON or a missing key
     * leaves the old text, since every exception is caught here.
     */
    private final ThreadHandler digburyGetHandler = new ThreadHandler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == ThreadConstants.WHAT_OTHER_ERROR) {
                } else {
                    String jsonStr = msg.getData().getString("handler_data");
                    JSONObject jsonRoot = new JSONObject(jsonStr);
                    if (jsonRoot != null) {
                        JSONObject dataObject = jsonRoot.getJSONObject("data");
                        int digg = dataObject.getInt("digg");
                        int bury = dataObject.getInt("bury");
                        mDigText.setText("" + digg);
                        mBuryText.setText("" + bury);
                    }
                }
            } catch (Exception e) {
            }
        }

    };

    /**
     * Handles the reply to a vote post. Only a message field equal to success counts: the chosen
     * action's state is then stored in mCurrentItem and the database, and its count text goes up
     * by one, e.g. 5 becomes 6. Any other message, or an exception such as a count text that is
     * not a number, shows the dig failure toast whatever the action was.
     */
    private final ThreadHandler digburyPostHandler = new ThreadHandler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == ThreadConstants.WHAT_OTHER_ERROR) {
                digBuryPressed = false;
                if (mCurrentAction.equalsIgnoreCase(DigBuryPostThread.ACTION_DIG)) {
                    Toast.makeText(mContext, R.string.dig_fail, Toast.LENGTH_SHORT).show();
                } else if (mCurrentAction.equalsIgnoreCase(DigBuryPostThread.ACTION_BURY)) {
                    Toast.makeText(mContext, R.string.bury_fail, Toast.LENGTH_SHORT).show();
                }
            } else {
                String jsonStr = msg.getData().getString("data");
                try {
                    JSONObject jsonRoot = new JSONObject(jsonStr);
                    if (jsonRoot != null) {
                        String statusMsg = jsonRoot.getString("message");
                        if (statusMsg.equals("success")) {
                            if (mCurrentAction.equalsIgnoreCase(DigBuryPostThread.ACTION_DIG)) {
                                mCurrentItem.dig = 1;
                                ArticleDBManager mDBManager = new ArticleDBManager(mContext.getApplicationContext());
                                mDBManager.updateDigStatus(1, mId);
                                mDigText.setText("" + (Integer.parseInt(mDigText.getText().toString()) + 1));
                                Toast.makeText(mContext, R.string.dig_success, Toast.LENGTH_SHORT).show();
                            } else if (mCurrentAction.equalsIgnoreCase(DigBuryPostThread.ACTION_BURY)) {
                                mCurrentItem.dig = 2;
                                ArticleDBManager mDBManager = new ArticleDBManager(mContext.getApplicationContext());
                                mDBManager.updateDigStatus(2, mId);
                                mBuryText.setText("" + (Integer.parseInt(mBuryText.getText().toString()) + 1));
                                Toast.makeText(mContext, R.string.bury_success, Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Toast.makeText(mContext, R.string.dig_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(mContext, R.string.dig_fail, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };


    /**
     * Called from DiaryDetailHandler when the network load ends; getNew false clears mCurrentItem
     * so updateItemView takes its failure branch.
     */
    private class GetDetailListener implements DiaryDetailHandler.DiaryDetailListener {
        public void refreshDetail(boolean getNew, int cnt, DiaryItemInfo item) {
            if (true == getNew) {
                mCurrentItem = item;
            } else {
                mCurrentItem = null;
            }
            updateItemView();
        }
    }

    /**
     * Shows the failure text and a toast when mCurrentItem is null. Otherwise it fills every field
     * with sizes from row mFontSize of fontSize, then shows the content layout and hides the
     * placeholder image and progress text. Either way it clears mIsLoading.
     */
    private void updateItemView() {

        TextView progressText = (TextView) mView.findViewById(R.id.progress_text);
        if (mCurrentItem == null) {
            progressText.setText(R.string.loading_fail);

            Toast.makeText(mContext, mContext.getString(R.string.error_load), Toast.LENGTH_SHORT).show();
        } else {
            mTitle.setTextSize(fontSize[mFontSize][0]);
            mTitle.setText(mCurrentItem.title);
            mBodyView.setTextSize(fontSize[mFontSize][2]);

            if (mCurrentItem.body != null) {
                // Turns each CRLF pair into a single newline so the body text carries no carriage
                // returns.
                mCurrentItem.body = mCurrentItem.body.replaceAll("\r\n", "\n");
            }

            mBodyView.setFocusable(false);
            mBodyView.setText(mCurrentItem.body);

            mSource.setTextSize(fontSize[mFontSize][1]);
            mDate.setTextSize(fontSize[mFontSize][1]);
            StringBuffer source = new StringBuffer();
            source.append(mContext.getString(R.string.author));
            // A null or empty author falls back to the unknown string after the author label.
            if (mCurrentItem.author != null && mCurrentItem.author.length() > 0) {
                source.append(mCurrentItem.author);
            } else {
                source.append(mContext.getString(R.string.unknown));
            }
            mSource.setText(source.toString());

            source = new StringBuffer();
            source.append(mContext.getString(R.string.publish_date));
            source.append(formatDateTime(mCurrentItem.date));
            mDate.setText(source.toString());

            mLink.setTextSize(fontSize[mFontSize][3]);
            mOriginUrl.setTextSize(fontSize[mFontSize][3]);
            mOriginUrl.setText(mCurrentItem.url);
            mOriginUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads mCurrentItem.url at click time, not when the listener is bound, and
                    // hands it to the link choice dialog.
                    Detail.showListDlg(R.array.link_detail, R.string.choice_link, mCurrentItem.url, mContext);
                }
            });

            // The listener is told only after all fields are set, and only on the success branch.
            mListener.finishLoadItem(mCurrentItem, mPosition);

            LinearLayout layout = (LinearLayout) mView.findViewById(R.id.content_layout);
            layout.setVisibility(View.VISIBLE);

            ImageView bg = (ImageView) mView.findViewById(R.id.content_bg);
            bg.setVisibility(View.GONE);

            progressText.setVisibility(View.GONE);
        }
        mIsLoading = false;
    }

    /**
     * Binds the widget fields. Both vote buttons follow one pattern: they write the local vote
     * status to the database and then start the post thread.
     */
    private void initView(View view) {
        mBodyView = (DetailTextView) view.findViewById(R.id.body);

        mDigText = (TextView) view.findViewById(R.id.dig_text);
        mBuryText = (TextView) view.findViewById(R.id.bury_text);
        
        mMyScrollView = (MyScrollView) view.findViewById(R.id.detail_content);
        // Gives the scroll view the gallery so horizontal swipes on the body are passed on to the
        // page gallery.
        mMyScrollView.setFlingGallery(mFlingGallery, 0);

        mBuryButton = (LinearLayout) view.findViewById(R.id.bury_button);
        mBuryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsLoading) {
                    MobClickCombiner.onEvent(mContext, "bury");
                    // A dig value of 0 means no vote yet; 1 or 2 only shows a toast naming the
                    // vote already cast.
                    if (mCurrentItem.dig == 0) {
                        // digBuryPressed keeps a second post from going out while one is
                        // pending; a failed post clears it.
                        if (!digBuryPressed) {
                            digBuryPressed = true;
                            mCurrentAction = DigBuryPostThread.ACTION_BURY;
                            ArticleDBManager mDBManager = new ArticleDBManager(mContext.getApplicationContext());
                            // The database gets status 2 before the post goes out, while
                            // mCurrentItem.dig changes only when the reply reports success.
                            mDBManager.updateDigStatus(2, mId);
                            DigBuryPostThread thread = new DigBuryPostThread(mContext, digburyPostHandler, uuid, "" + mId, mCurrentAction, "diary");
                            thread.start();
                        }
                    } else if (mCurrentItem.dig == 1) {
                        Toast.makeText(mContext, R.string.dig_already, Toast.LENGTH_SHORT).show();
                    } else if (mCurrentItem.dig == 2) {
                        Toast.makeText(mContext, R.string.bury_already, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        mDigButton = (LinearLayout) view.findViewById(R.id.dig_button);
        mDigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsLoading) {
                    MobClickCombiner.onEvent(mContext, "digg");
                    if (mCurrentItem.dig == 0) {
                        // Same flow as the bury button, with status 1 and ACTION_DIG.
                        if (!digBuryPressed) {
                            digBuryPressed = true;
                            mCurrentAction = DigBuryPostThread.ACTION_DIG;
                            ArticleDBManager mDBManager = new ArticleDBManager(mContext.getApplicationContext());
                            mDBManager.updateDigStatus(1, mId);
                            DigBuryPostThread thread = new DigBuryPostThread(mContext, digburyPostHandler, uuid, "" + mId, mCurrentAction, "diary");
                            thread.start();
                        }
                    } else if (mCurrentItem.dig == 1) {
                        Toast.makeText(mContext, R.string.dig_already, Toast.LENGTH_SHORT).show();
                    } else if (mCurrentItem.dig == 2) {
                        Toast.makeText(mContext, R.string.bury_already, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        mTitle = (TextView) view.findViewById(R.id.title);
        mSource = (TextView) view.findViewById(R.id.source);
        mDate = (TextView) view.findViewById(R.id.date);
        mLink = (TextView) view.findViewById(R.id.link_text);
        mOriginUrl = (TextView) view.findViewById(R.id.origin_url_text);
    }

    /**
     * Reparses the stored yyyy-MM-dd HH:mm:ss text and formats it without seconds; any input that
     * fails to parse is returned as it came in.
     */
    private String formatDateTime(String dateStr) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String newStr = dateStr;
        try {
            Date date = format.parse(dateStr);
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            newStr = format.format(date);
        } catch (Exception e) {
        }
        return newStr;
    }

    public TextView getBodyView() {
        return mBodyView;
    }

    /**
     * Does nothing until getView has bound mBodyView.
     */
    public void showEditMenu() {
        if (mBodyView != null) {
            mBodyView.showContextMenu();
        }
    }

    /**
     * Notified once for each successful load, with the item and the position passed to the
     * constructor.
     */
    public interface DiaryDetailContentListener {
        public void finishLoadItem(DiaryItemInfo item, int position);
    }
}
