/*
 * Shows news items one at a time in a swipeable gallery whose pages are built from an ordered id
 * array passed in the launching Intent. Each page is a NewsDetailContentView that loads its own
 * item and reports the item and its comment count back by gallery position into mItemList and
 * mCommentList. When the gallery settles on a position, moveToPosition updates mId and the arrows,
 * preloads the neighbouring ids, marks the item read and refreshes mCurrentItem. The favorite,
 * share, link and comment buttons work on mCurrentItem. When the last id is reached, the launching
 * list screen is asked for more ids, and moreIdHandler rebuilds the gallery around the current id.
 */
package com.draratia.android.news.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.StringUtils;
import com.draratia.android.news.Detail;
import com.draratia.android.news.FlingGallery;
import com.draratia.android.news.News;
import com.draratia.android.news.R;
import com.draratia.android.news.data.DetailMenuSetting;
import com.draratia.android.news.data.LoadNewsIdManager;
import com.draratia.android.news.data.NewsItemInfo;
import com.draratia.android.news.db.TableNews;
import com.draratia.android.news.handler.NewsDetailHandler;
import com.draratia.android.news.thread.DetailThread;
import com.draratia.android.news.view.NewsDetailContentView;

import java.util.ArrayList;

/**
 * Registers itself with the gallery for position and gesture callbacks, and with DetailMenuSetting
 * for font size changes.
 */
public class NewsDetailActivity extends Activity implements
        FlingGallery.GestureListener, DetailMenuSetting.FontSizeChangeListener {

    private TextView mCommentButton;
    private ImageView mPreviousButton;
    private ImageView mNextButton;
    private ImageView favoriteButton;
    // gallery
    private FlingGallery mFlingGallery;
    /**
     * Id of the item on screen; the Intent default of -1 means no id was given, and onCreate then
     * finishes at once. It is reassigned on every page change.
     */
    private long mId;
    /**
     * Ordered ids backing the gallery adapter. moreIdHandler clears and refills this same list
     * object rather than replacing it, so both adapters built in this class read one list.
     */
    private ArrayList<Long> mIdArrayList = new ArrayList<Long>();
    /**
     * Chooses both which list screen supplies more ids and whether favorites use the local flag
     * ("local", "search_local", "favourite_local") or the normal one.
     */
    private String mLauncherKey = null;
    private Context mContext = this;

    /**
     * Loaded item at mCurrentPosition, or null while that page has not reported yet.
     */
    private NewsItemInfo mCurrentItem;
    /**
     * One index shared by mIdArrayList, mItemList and mCommentList.
     */
    private int mCurrentPosition;
    /**
     * Indexed by gallery position and may hold null gaps for pages that have not loaded yet.
     */
    private final ArrayList<NewsItemInfo> mItemList = new ArrayList<NewsItemInfo>();
    private final ArrayList<Integer> mCommentList = new ArrayList<Integer>();
    /**
     * Brightness value handed to DetailMenuSetting; it starts at -1 and becomes 0 once the
     * brightness dialog has been opened.
     */
    private int mCurrentLight = -1;

    /**
     * Lets a list screen supply more ids. The handler passed here is moreIdHandler, which reads a
     * long array under "more_id_key" from the message data.
     */
    public static interface NewsIdListLoader {
        public void getMoreNewsIdList(Handler endHandle);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.detail);

        final Intent intent = getIntent();
        mLauncherKey = intent.getStringExtra("detail_launcher_key");
        // -1 acts as the "no id" sentinel checked just below.
        mId = intent.getLongExtra("id", -1);

        if (mId == -1) {
            finish();
        } else {

            final long[] idList = intent.getLongArrayExtra("id_list");

            // Copies the array into the list and records where mId sits. If the id occurs more
            // than once the last match wins; if it is absent, the position stays 0.
            for (int i = 0; i < idList.length; i++) {
                if (mId == idList[i]) {
                    mCurrentPosition = i;
                }
                mIdArrayList.add(idList[i]);
            }

            // 返回按钮监听
            final View backButton = findViewById(R.id.detail_back);
            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            // 评论按钮监听
            mCommentButton = (TextView) findViewById(R.id.comment);
            // Opens CommentActivity with the current id and the item's originalWeiboId. A click
            // before the current item has loaded does nothing.
            mCommentButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (mCurrentItem != null) {
                        String channelName = News
                                .getCurrentChannel(NewsDetailActivity.this);
                        // The event name carries the channel, e.g. channel "sports" gives
                        // "sports_detail_click_comment".
                        String eventName = channelName + "_detail_click_comment";

                        MobClickCombiner.onEvent(NewsDetailActivity.this,
                                eventName);
                        Bundle bundle = new Bundle();
                        bundle.putLong("id", mId); // for comment
                        bundle.putLong("weibo_id", mCurrentItem.originalWeiboId);
                        final Intent i = new Intent(NewsDetailActivity.this,
                                CommentActivity.class);
                        i.putExtras(bundle);
                        startActivity(i);
                    }
                }

            });

            // 收藏
            favoriteButton = (ImageView) findViewById(R.id.favorite_imageview);
            // Flips one of two favorite flags depending on the launcher key, shows a toast, writes
            // the flag to TableNews and redraws the icon.
            favoriteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MobClickCombiner.onEvent(NewsDetailActivity.this,
                            "favorite button");
                    boolean isLocal = false;

                    if (mCurrentItem != null) {
                        if (mLauncherKey.equals("local")
                                || mLauncherKey
                                        .equals("search_local")
                                || mLauncherKey
                                        .equals("favourite_local")) {
                            isLocal = true;
                        }
                        if (isLocal) {
                            // 1 - x turns 0 into 1 and 1 into 0.
                            mCurrentItem.isLocalFavorite = 1 - mCurrentItem.isLocalFavorite;
                        } else {
                            mCurrentItem.isFavorite = 1 - mCurrentItem.isFavorite;
                        }
                        String info;
                        // The toast reports the new state: the success text when the item is now a
                        // favorite, the fail text when it was just removed.
                        if ((isLocal && mCurrentItem.isLocalFavorite == 1)
                                || (!isLocal && mCurrentItem.isFavorite == 1)) {
                            info = getString(R.string.info_success_favorite);
                        } else {
                            info = getString(R.string.info_fail_favorite);
                        }
                        Toast.makeText(mContext, info, Toast.LENGTH_SHORT)
                                .show();

                        // update database
                        TableNews db = new TableNews(getApplicationContext());
                        if (isLocal) {
                            db.setFavoriteById(mCurrentItem.originId,
                                    mCurrentItem.isLocalFavorite, true);
                        } else {
                            db.setFavoriteById(mCurrentItem.originId,
                                    mCurrentItem.isFavorite, false);
                        }

                        updateFavoriteButton();
                    }
                }
            });

            // Dims a pressed image button to alpha 76 and restores 255 on any other action.
            // Returning false lets the click listener still fire. It is attached to the share,
            // link and arrow buttons but not to favorite.
            final View.OnTouchListener touchListenr = new View.OnTouchListener() {

                @SuppressWarnings("deprecation")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final ImageView button = (ImageView) v;

                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        button.setAlpha(76);
                        break;

                    default:
                        button.setAlpha(255);
                        break;
                    }
                    return false;
                }

            };

            // 分享
            final ImageView shareButton = (ImageView) findViewById(R.id.share_imageview);
            // Offers the share_way list. Choice 0 saves the text with News.saveWeiboContent and
            // opens WeiboShowActivity; choice 1 sends plain text through the system chooser.
            shareButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mCurrentItem != null) {
                        final AlertDialog.Builder list = new AlertDialog.Builder(
                                NewsDetailActivity.this);
                        list.setTitle(R.string.news_share);
                        list.setItems(R.array.share_way,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int which) {
                                        dialog.dismiss();

                                        MobClickCombiner.onEvent(mContext,
                                                "share button");

                                        if (0 == which) {
                                            String message;
                                            // The share text is the prefix, the title, a newline,
                                            // then siteUrl when it is non-empty or url otherwise.
                                            if (mCurrentItem.siteUrl != null
                                                    && mCurrentItem.siteUrl
                                                            .length() > 0) {
                                                message = getString(R.string.info_share_prefix)
                                                        + mCurrentItem.title
                                                        + "\n"
                                                        + mCurrentItem.siteUrl;
                                            } else {
                                                message = getString(R.string.info_share_prefix)
                                                        + mCurrentItem.title
                                                        + "\n"
                                                        + mCurrentItem.url;
                                            }

                                            News.saveWeiboContent(
                                                    NewsDetailActivity.this,
                                                    message);
                                            final Intent intent = new Intent(
                                                    NewsDetailActivity.this,
                                                    WeiboShowActivity.class);
                                            startActivity(intent);
                                        }
                                        if (1 == which) {
                                            final Intent it = new Intent(
                                                    Intent.ACTION_SEND);
                                            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            String message;
                                            if (mCurrentItem.siteUrl != null
                                                    && mCurrentItem.siteUrl
                                                            .length() > 0) {
                                                message = getString(R.string.info_share_prefix)
                                                        + mCurrentItem.title
                                                        + "\n"
                                                        + mCurrentItem.siteUrl;
                                            } else {
                                                message = getString(R.string.info_share_prefix)
                                                        + mCurrentItem.title
                                                        + "\n"
                                                        + mCurrentItem.url;
                                            }
                                            it.putExtra(Intent.EXTRA_TEXT,
                                                    message);
                                            it.setType("text/plain");
                                            // The chooser wraps the ACTION_SEND intent. Both
                                            // intents carry FLAG_ACTIVITY_NEW_TASK.
                                            final Intent newIt = Intent
                                                    .createChooser(
                                                            it,
                                                            getResources()
                                                                    .getString(
                                                                            R.string.share));
                                            newIt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(newIt);
                                        }
                                    }

                                });
                        list.setNegativeButton(R.string.cancel, null);
                        list.show();
                    }
                }

            });
            shareButton.setOnTouchListener(touchListenr);

            // 原文链接
            final ImageView linkButton = (ImageView) findViewById(R.id.link_imageview);
            linkButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mCurrentItem != null) {
                        MobClickCombiner.onEvent(mContext, "link button");
                        // Shows the link_detail options for the item's url in a list dialog.
                        Detail.showListDlg(R.array.link_detail,
                                R.string.choice_link, mCurrentItem.url,
                                NewsDetailActivity.this);
                    }
                }
            });
            linkButton.setOnTouchListener(touchListenr);

            // 上一条
            mPreviousButton = (ImageView) findViewById(R.id.detail_previous);
            mPreviousButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MobClickCombiner.onEvent(mContext, "previous button");
                    if (mFlingGallery != null) {
                        mFlingGallery.movePrevious();
                    }
                }
            });
            mPreviousButton.setOnTouchListener(touchListenr);

            // 下一条
            mNextButton = (ImageView) findViewById(R.id.detail_next);
            mNextButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MobClickCombiner.onEvent(mContext, "next button");
                    if (mFlingGallery != null) {
                        mFlingGallery.moveNext();
                    }
                }
            });
            mNextButton.setOnTouchListener(touchListenr);

            // Sets the starting arrow state. Position 0 disables the left arrow and the last index
            // disables the right one, so a single-id list disables both.
            if (mCurrentPosition == 0) {
                mPreviousButton
                        .setImageResource(R.drawable.arrow_left_icon_disable);
                mPreviousButton.setEnabled(false);
            }
            if (mCurrentPosition == mIdArrayList.size() - 1) {
                mNextButton
                        .setImageResource(R.drawable.arrow_right_icon_disable);
                mNextButton.setEnabled(false);
            }

            // gallery
            mFlingGallery = (FlingGallery) findViewById(R.id.gallery_layout);
            mFlingGallery.setAdapter(new ArrayAdapter<Long>(this,
                    android.R.layout.simple_list_item_1, mIdArrayList) {
                @Override
                public View getView(final int position, View convertView,
                        final ViewGroup parent) {

                    NewsDetailContentView view = new NewsDetailContentView(
                            mContext, mIdArrayList.get(position),
                            new DetailContentListeneImp(), position,
                            mFlingGallery);
                    return view.getView();
                }
            }, mCurrentPosition, NewsDetailActivity.this,
                    NewsDetailActivity.this);

            // The count reads 0 until the current page reports its comment number.
            mCommentButton.setText(String.format(getString(R.string.comment), 0));
            // If the starting id is the last one, e.g. id 9 in [5, 8, 9], more ids are requested
            // at once.
            for (int i = 0; i < mIdArrayList.size(); i++) {
                if (mIdArrayList.get(i) == mId
                        && i == mIdArrayList.size() - 1) {
                    getMoreIdList(); // 加载更多的列表
                }
            }

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.detail_menu, menu);
        return true;
    }

    /**
     * Handles only the brightness and font entries through the DetailMenuSetting singleton and
     * returns true for them; any other item returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case R.id.adjust_light:
            DetailMenuSetting.getInstance(this, mCurrentLight, this)
                    .adjustLightDlg();
            // Later getInstance calls now receive 0 instead of the initial -1.
            mCurrentLight = 0;
            result = true;
            break;
        case R.id.adjust_font:
            DetailMenuSetting.getInstance(this, mCurrentLight, this)
                    .adjustFontSize();
            result = true;
            break;
        default:
            break;
        }

        return result;
    }

    @Override
    public void changeFontSize(int size) {
        if (mFlingGallery != null) {
            mFlingGallery.refreshTextSize(size);
        }
    }

    /**
     * Sets mId and the arrow states for the given index; reaching the last position, or having an
     * empty list, asks the launching screen for more ids.
     */
    private void goListLocation(int index) {
        if (mIdArrayList.size() > 0) {
            // An index outside the list changes nothing.
            if (index >= 0 && index < mIdArrayList.size()) {
                mId = mIdArrayList.get(index);
                if (index > 0) {
                    mPreviousButton.setImageResource(R.drawable.arrow_left_icon);
                    mPreviousButton.setEnabled(true);
                } else {
                    mPreviousButton
                            .setImageResource(R.drawable.arrow_left_icon_disable);
                    mPreviousButton.setEnabled(false);
                }

                if (index < mIdArrayList.size() - 1) {
                    mNextButton.setImageResource(R.drawable.arrow_right_icon);
                    mNextButton.setEnabled(true);
                } else {
                    mNextButton
                            .setImageResource(R.drawable.arrow_right_icon_disable);
                    mNextButton.setEnabled(false);
                    // Reaching the last index triggers a request for more ids.
                    getMoreIdList();
                }
            }
        } else {
            getMoreIdList();
        }
    }

    /**
     * The source is picked by launcher key: the search keys use SearchResultActivity's static
     * instance, "recent" uses RecentActivity and "local" uses LocalActivity. Any other key, such
     * as "favourite_local", asks nothing, and a null instance is skipped. The reply arrives later
     * on moreIdHandler.
     */
    private void getMoreIdList() {
        if ("search_local".equals(mLauncherKey)
                || "search_recent".equals(mLauncherKey)) {
            SearchResultActivity searchResult = SearchResultActivity.mSearchResultActivity;
            if (searchResult != null) {
                searchResult.getMoreNewsIdList(moreIdHandler);
            }

        } else if ("recent".equals(mLauncherKey)) {
            RecentActivity recent = RecentActivity.mRecentActivity;
            if (recent != null)
                recent.getMoreNewsIdList(moreIdHandler);
        } else if ("local".equals(mLauncherKey)) {
            LocalActivity local = LocalActivity.mLocalActivity;
            if (local != null)
                local.getMoreNewsIdList(moreIdHandler);
        }
    }

    /**
     * Returns the index of mId in the array, -1 for a null array and -2 when the id is absent. For
     * example, mId 8 in [5, 8, 9] gives 1.
     */
    private int getCurIdInArrayPosition(long[] longArray) {
        if (longArray != null) {
            for (int i = 0; i < longArray.length; i++) {
                if (mId == longArray[i]) {
                    return i;
                }
            }
        } else {
            return -1;
        }
        return -2;
    }

    /**
     * Built with the no-argument Handler constructor, so it uses the Looper of the thread that
     * creates the activity, and replies are handled there.
     */
    Handler moreIdHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            try {
                long[] idLongArray = msg.getData().getLongArray(
                        "more_id_key");

                int position = getCurIdInArrayPosition(idLongArray);
                // The list is only replaced when the current id is found in it; an index of -1 or
                // -2 leaves the list unchanged. Any exception is ignored.
                if (position >= 0) {
                    mIdArrayList.clear();
                    for (int i = 0; i < idLongArray.length; i++) {
                        mIdArrayList.add(idLongArray[i]);
                    }

                    // The gallery is rebuilt at the current id's index in the new array.
                    mFlingGallery
                            .setAdapter(
                                    new ArrayAdapter<Long>(
                                            NewsDetailActivity.this,
                                            android.R.layout.simple_list_item_1,
                                            mIdArrayList) {
                                        @Override
                                        public View getView(final int position,
                                                View convertView,
                                                final ViewGroup parent) {
                                            NewsDetailContentView view = new NewsDetailContentView(
                                                    mContext,
                                                    mIdArrayList.get(position),
                                                    new DetailContentListeneImp(),
                                                    position, mFlingGallery);
                                            return view.getView();
                                        }
                                    }, position,
                                    NewsDetailActivity.this,
                                    NewsDetailActivity.this);

                    // goListLocation disabled the next arrow at the old end, so it is enabled
                    // again after the list is replaced.
                    mNextButton.setImageResource(R.drawable.arrow_right_icon);
                    mNextButton.setEnabled(true);
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Uses the same local-key rule as the favorite click. mCurrentItem must be non-null; both
     * callers check this.
     */
    private void updateFavoriteButton() {
        boolean isLocal = false;
        if (mLauncherKey.equals("local")
                || mLauncherKey.equals("search_local")
                || mLauncherKey.equals("favourite_local")) {
            isLocal = true;
        }
        if ((isLocal && mCurrentItem.isLocalFavorite == 1)
                || (!isLocal && mCurrentItem.isFavorite == 1)) {
            favoriteButton.setImageResource(R.drawable.favorite_on);
        } else {
            favoriteButton.setImageResource(R.drawable.favorite_off);
        }
    }

    @Override
    public void moveOffsetX(int offsetX) {

    }

    @Override
    public void moveToNext() {
        MobClickCombiner.onEvent(this, "next gesture");
    }

    @Override
    public void moveToLast() {
        MobClickCombiner.onEvent(this, "previous gesture");
    }

    /**
     * Finds mId by linear search and preloads the ids on either side. For [5, 8, 9] with mId 8 it
     * preloads 5 and 9; at the first index there is no previous id and at the last there is no
     * next id.
     */
    private void cacheNextAndPrevious() {
        int curPposition = -1;
        long previousId = -1;
        long nextId = -1;

        if (mIdArrayList.size() != 0) {
            for (int i = 0; i < mIdArrayList.size(); i++) {
                if (mId == mIdArrayList.get(i)) {
                    curPposition = i;
                    break;
                }
            }

        }

        if (curPposition >= 0 && mIdArrayList.size() - 1 > curPposition) {
            nextId = mIdArrayList.get(curPposition + 1);
        }

        if (curPposition > 0 && mIdArrayList.size() - 1 >= curPposition) {
            previousId = mIdArrayList.get(curPposition - 1);
        }

        if (previousId >= 0) {
            preloadContent(previousId);
        }

        if (nextId > 0) {
            preloadContent(nextId);
        }
    }

    /**
     * Its callback ignores the result, so a preload changes nothing on screen directly.
     */
    private class BackLoadListener implements NewsDetailHandler.NewsDetailListener {
        @Override
        public void refreshDetail(boolean success, final int commentCount,
                final NewsItemInfo item) {
        }
    }

    /**
     * Starts a DetailThread for the id only when TableNews has no row for it or its body is empty,
     * and only when LoadNewsIdManager.addId returns true.
     */
    private void preloadContent(long id) {

        TableNews db = new TableNews(getApplicationContext());
        NewsItemInfo downItem = db.getNewsItemInfoById(id);

        if (downItem == null || StringUtils.isEmpty(downItem.body)) {
            if (LoadNewsIdManager.getManager().addId(id)) {
                DetailThread detailThread = new DetailThread(
                        new NewsDetailHandler(this, new BackLoadListener()),
                        id, "news", 1);
                detailThread.start();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobClickCombiner.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobClickCombiner.onPause(this);
    }

    /**
     * The order matters. mId must be set before cacheNextAndPrevious searches for it,
     * goListLocation may ask for more ids, the item is then marked read, and last the buttons and
     * comment count are refreshed for the new position. The position must be a valid index into
     * mIdArrayList, or get throws.
     */
    @Override
    public void moveToPosition(int position) {
        mCurrentPosition = position;
        mId = mIdArrayList.get(mCurrentPosition);
        goListLocation(mCurrentPosition);
        cacheNextAndPrevious();
        TableNews db = new TableNews(getApplicationContext());
        db.setReadById(mId, 1);

        updateItemAndCommentNumber();
    }

    @Override
    public void clickOnPosition(int position) {
        // won't listen click on view.
    }

    /**
     * Receives each page's loaded item and comment count, keyed by gallery position.
     */
    private class DetailContentListeneImp implements NewsDetailContentView.DetailContentListener {

        @Override
        public void finishLoadItem(NewsItemInfo item, int position) {
            // Positions can load out of order. Gaps are filled with null so the list can be
            // indexed by position; each gap slot is set when its own position loads. Comment
            // counts are handled the same way.
            if (position < mItemList.size()) {
                mItemList.set(position, item);
            } else {
                // E.g. size 1 and position 3: nulls are added at 1 and 2, then the item is placed
                // at 3.
                for (int i = mItemList.size(); i < position; i++) {
                    mItemList.add(null);
                }
                mItemList.add(item);
            }
            // Refreshes the display in case this position is the one on screen.
            updateItemAndCommentNumber();
        }

        @Override
        public void finishLoadCommentNumber(int commentNumber, int position) {
            if (position < mCommentList.size()) {
                mCommentList.set(position, commentNumber);
            } else {
                for (int i = mCommentList.size(); i < position; i++) {
                    mCommentList.add(null);
                }
                mCommentList.add(commentNumber);
            }
            updateItemAndCommentNumber();
        }

    }

    /**
     * Until the current position has loaded, mCurrentItem is null and the favorite, share, link
     * and comment buttons do nothing.
     */
    private void updateItemAndCommentNumber() {
        mCurrentItem = mCurrentPosition < mItemList.size() ? mItemList.get(mCurrentPosition) : null;
        if (mCurrentItem != null) {
            updateFavoriteButton();
        }

        // The text changes only when a count is stored for the current position; otherwise the
        // button keeps its previous text.
        if (mCurrentPosition < mCommentList.size() && mCommentList.get(mCurrentPosition) != null) {
            mCommentButton.setText(String.format(getString(R.string.comment),
                    mCommentList.get(mCurrentPosition)));
        }
    }
}
