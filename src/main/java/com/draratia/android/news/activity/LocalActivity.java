/*
 * Shows a paged, pull-to-refresh list of local news for the city picked in settings, with a
 * database cache behind it. refreshLocal asks LocalNewsThread for one page at mCurrentOffset.
 * mNewsHandler parses the reply on a worker thread and stores each item in TableNews; while the
 * city is still current it also appends the item to mNewsItemList, queues its id for background
 * detail fetching, and then updates the adapter on the UI thread. mIsLoading keeps a single page
 * request in flight, and a page for a city that is no longer selected is cached but not shown. An
 * open NewsDetailActivity can ask for more ids through getMoreNewsIdList, and when enabled,
 * startBackupLoading and SaveDetailHandler chain together to fetch missing article bodies one at a
 * time.
 */
package com.draratia.android.news.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.draratia.android.common.thread.ThreadConstants;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.StringUtils;
import com.draratia.android.news.News;
import com.draratia.android.news.R;
import com.draratia.android.news.adapter.LocalAdapter;
import com.draratia.android.news.data.LoadNewsIdManager;
import com.draratia.android.news.data.NewsItemInfo;
import com.draratia.android.news.db.TableNews;
import com.draratia.android.news.handler.NewsDetailHandler;
import com.draratia.android.news.network.ThreadHandler;
import com.draratia.android.news.thread.DetailThread;
import com.draratia.android.news.thread.LocalNewsThread;
import com.draratia.android.news.view.NewsListView;
import com.draratia.android.news.view.PullListListener;
import com.draratia.android.news.view.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the detail screen's source of further ids and as the pull list's listener for refresh,
 * go-to-top and scroll events.
 */
public class LocalActivity extends Activity implements NewsDetailActivity.NewsIdListLoader, PullListListener {

    /**
     * Assigned the most recently created instance in onCreate and not cleared anywhere in this
     * class.
     */
    public static LocalActivity mLocalActivity;
    private NewsListView mLocalList;
    private LocalAdapter mLocalAdapter;
    /**
     * True while the first list row is visible, as last reported by onScroll; onResume then
     * scrolls back to the top.
     */
    private boolean mIsFirstVisible = false;
    /**
     * Set when the city chooser opens on first launch, so the next onResume loads the list for the
     * city chosen there.
     */
    private boolean mFirstLoad = false;
    /**
     * True only until the first onResume, which skips the read-status refresh because onCreate has
     * just started a load.
     */
    private boolean mIsInit = true;
    /**
     * True from the start of a background detail chain until a scan finds nothing left to fetch;
     * it keeps a second chain from starting.
     */
    private boolean mIsBackLoading = false;
    /**
     * Set by refreshLocal and cleared once the reply or an error is handled; every path that could
     * start another page request checks it first.
     */
    private boolean mIsLoading = false;
    /**
     * Cleared when a page comes back empty, which stops scroll-triggered loading until
     * initListValue sets it again.
     */
    private boolean mHasMore = true;
    /**
     * Asks the next reply for the current city to scroll the list to the top; that reply then
     * resets it.
     */
    private boolean mPullList = false;
    private View mHeadView;
    private Button mCityButton;
    private PullToRefreshListView mLocalPullList;
    private ImageButton mSearchButton;
    private ImageButton mFavoriteButton;
    /**
     * Count of items already received for the current city; it is sent as the page offset and
     * reset to 0 by initListValue.
     */
    private int mCurrentOffset = 0;
    /**
     * Handler of an open detail screen, passed in through getMoreNewsIdList; each later page for
     * the current city sends it the full id list.
     */
    private Handler mNewsDetailHandler = null;
    // 后台抓取详情
    private ArrayList<Long> mNeedLoadNewsId = new ArrayList<Long>();
    /**
     * Items fetched from the network for the current city; the parsing thread fills it and the UI
     * thread hands it to the adapter.
     */
    private ArrayList<NewsItemInfo> mNewsItemList = new ArrayList<NewsItemInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobClickCombiner.onEvent(this, " local_tab");
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.local);

        mSearchButton = (ImageButton) findViewById(R.id.search);
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MobClickCombiner.onEvent(LocalActivity.this, "local_search");
                Bundle bundle = new Bundle();
                bundle.putString("flag", "search_local");
                Intent intent = new Intent(LocalActivity.this, SearchActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }

        });

        mFavoriteButton = (ImageButton) findViewById(R.id.favorite);
        mFavoriteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("favorite_tab", FavoriteActivity.TAB_LOCAL);
                Intent intent = new Intent(LocalActivity.this, FavoriteActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }

        });
        mCityButton = (Button) findViewById(R.id.city_button);
        mCityButton.setText(News.getCurrentCity(this));

        mCityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LocalActivity.this, ManualChoiceCityActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("flag", 0);
                i.putExtras(bundle);
                startActivity(i);
            }
        });
        /* 标题 */
        TextView titleView = (TextView) findViewById(R.id.favorite_title);
        // Touching the title jumps to the first row; returning false lets the touch go on to other
        // handling.
        titleView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                mLocalList.setSelection(0);
                return false;
            }
        });
        mLocalPullList = (PullToRefreshListView) this.findViewById(R.id.local_list);
        mLocalPullList.setPullRefresh(this, 0);
        mLocalList = mLocalPullList.getAdapterView();

        mLocalList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions include the header row added below, so position - 1 is the adapter
                // index; a null item means the row holds no news.
                NewsItemInfo clickItem = (NewsItemInfo) mLocalAdapter.getItem(position - 1);
                if (clickItem != null) {
                    long currentId = clickItem.originId;
                    clickItem.isRead = 1;

                    // Builds the ids of all non-null rows, in list order, so the detail screen can
                    // page through them; the array is sized by getListCount.
                    int count = mLocalAdapter.getCount();
                    long[] idList = new long[mLocalAdapter.getListCount()];
                    int j = 0;
                    NewsItemInfo item = null;
                    for (int i = 0; i < count; i++) {
                        item = (NewsItemInfo) mLocalAdapter.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        idList[j++] = item.originId;
                    }
                    // Marks the item read both in memory and in the database, so the row shows as
                    // read when onResume refreshes read status.
                    News.saveCurrentChannel(LocalActivity.this, "local");
                    TableNews db = new TableNews(getApplicationContext());
                    db.setReadById(currentId, 1);

                    Intent intent = new Intent(getApplicationContext(), NewsDetailActivity.class);
                    intent.putExtra("id", currentId);
                    intent.putExtra("id_list", idList);
                    intent.putExtra("detail_launcher_key", "local");
                    startActivity(intent);
                } else {
                    // When position equals getCount, the tap hit the last adapter row (index
                    // getCount - 1), which yields no item; that tap loads the next page unless one
                    // is already loading.
                    if (position == mLocalAdapter.getCount()) {
                        if (!mIsLoading) {
                            refreshLocal(false);
                        }
                    }
                }
            }
        });
        mHeadView = LayoutInflater.from(this).inflate(R.layout.list_head_refresh, null);
        // The header is added as non-selectable, which is why item clicks subtract one from the
        // position.
        mLocalList.addHeaderView(mHeadView, null, false);
        mLocalList.setFlingGallery(mHeadView, this, 0);

        mLocalAdapter = new LocalAdapter(this);
        mLocalList.setAdapter(mLocalAdapter);
        mLocalActivity = this;

        // On first launch the city chooser opens instead of a load, and mFirstLoad defers the load
        // to onResume.
        if (News.getInitCity(this) == false) {
            showChooseCityList();
        } else {
            initListValue(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobClickCombiner.onResume(this);
        // A global refresh flag or a pending first load rebuilds the list from offset 0 for the
        // current city; the city label is refreshed because the city may have changed.
        if (News.sNeedRefreshRecentForLocal || mFirstLoad) {
            mFirstLoad = false;
            News.sNeedRefreshRecentForLocal = false;
            mCityButton.setText(News.getCurrentCity(this));
            initListValue(true);
        } else {
            // On later resumes only the read marks are reloaded, so rows opened in the detail
            // screen show as read.
            if (!mIsInit) {
                if (mLocalAdapter != null) {
                    mLocalAdapter.refreshReadStatus();
                    mLocalAdapter.notifyDataSetChanged();
                }
            }

        }

        // Keeps the list pinned to the top if the user left it there, unless a load is running.
        if (mIsFirstVisible && !mIsLoading) {
            goFirstList(0);
        }
        mIsInit = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        MobClickCombiner.onPause(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Reports every key as unhandled and skips the superclass handling, so this activity
        // itself reacts to no key, Back included.
        return false;
    }

    /**
     * Receives LocalNewsThread results; an error message resets the loading state, and any other
     * message carries a page to parse.
     */
    private final ThreadHandler mNewsHandler = new ThreadHandler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == ThreadConstants.WHAT_OTHER_ERROR) {
                Toast.makeText(LocalActivity.this, R.string.error_load, Toast.LENGTH_SHORT).show();
                mIsLoading = false;
                mLocalPullList.onRefreshComplete();
                mLocalAdapter.setLoading(false);
                mLocalAdapter.notifyDataSetChanged();
            } else {
                // handler_city is the city the page was requested for; comparing it with the
                // current city below separates a live reply from a stale one.
                Bundle bundle = msg.getData();
                final String city = bundle.getString("handler_city");
                final String content = bundle.getString("handler_data");
                // Parsing and database writes run on a new thread so the handler's thread is not
                // blocked; UI changes go back through runOnUiThread.
                Thread thread = new Thread() {

                    @Override
                    public void run() {
                        try {
                            // JSONObject.get throws when a key is absent, so a missing id,
                            // datetime, digest, title or source fails the whole page through the
                            // catch below; items handled before that point stay inserted and
                            // listed.
                            JSONArray jsonData = new JSONObject(content).getJSONArray("data");
                            JSONObject d;
                            for (int i = 0; i < jsonData.length(); i++) {
                                NewsItemInfo info = new NewsItemInfo();
                                d = jsonData.getJSONObject(i);

                                Object o = d.get("id");
                                if (o != null) {
                                    // Long.parseLong throws on a non-numeric id, which also ends
                                    // the page.
                                    info.originId = Long.parseLong(o.toString());
                                }

                                o = d.get("datetime");
                                if (o != null) {
                                    info.datetime = o.toString();
                                }

                                // Reading "comments_number" is guarded against JSON null.
                                if (!d.isNull("comments_number")) {
                                    info.commentsNumber = d.getInt("comments_number");
                                }

                                o = d.get("digest");
                                if (o != null) {
                                    info.digest = o.toString();
                                }

                                o = d.get("title");
                                if (o != null) {
                                    info.title = o.toString();
                                }

                                o = d.get("source");
                                if (o != null) {
                                    info.source = o.toString();
                                }

                                // The picture fields and hot_time are optional and are read only
                                // when present.
                                if (d.has("original_pic")) {
                                    info.originPic = d.get("original_pic").toString();
                                }
                                if (d.has("bmiddle_pic")) {
                                    info.bmiddlePic = d.get("bmiddle_pic").toString();
                                }
                                if (d.has("thumbnail_pic")) {
                                    info.thumbnailPic = d.get("thumbnail_pic").toString();
                                }
                                
                                if (d.has("hot_time")) {
                                    info.hotTime = d.get("hot_time").toString();
                                }

                                // The stored read flag is copied before insertItem, so fetching an
                                // item again keeps it marked as read.
                                TableNews db = new TableNews(getApplicationContext());
                                NewsItemInfo tmp = db.getNewsItemInfoById(info.originId);
                                if (tmp != null) {
                                    info.isRead = tmp.isRead;
                                }
                                db.insertItem(info, city, "");

                                // Only items for the city still selected join the visible list and
                                // the background queue; all others are only cached.
                                if (News.getCurrentCity(LocalActivity.this).equals(city)) {
                                    mNewsItemList.add(info);
                                    synchronized (mNeedLoadNewsId) {
                                        mNeedLoadNewsId.add(info.originId);
                                    }
                                }

                            }
                            // The offset moves by the number of items received, only while the
                            // city is still current. An empty page ends paging: mHasMore goes
                            // false, which stops auto-load in onScroll.
                            if (News.getCurrentCity(LocalActivity.this).equals(city)) {
                                mCurrentOffset += jsonData.length();
                                if (jsonData.length() == 0) {
                                    mLocalAdapter.setLoadMore(false);
                                    mHasMore = false;
                                }
                            }

                            LocalActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Starts a background detail chain if the setting is on and no
                                    // chain is running.
                                    if (News.getBackupLoadDetail(LocalActivity.this) && !mIsBackLoading) {
                                        mIsBackLoading = true;
                                        startBackupLoading();
                                    }
                                    if (News.getCurrentCity(LocalActivity.this).equals(city)) {
                                        mLocalAdapter.setLoading(false);
                                        mLocalAdapter.setItemList(mNewsItemList);
                                        mLocalAdapter.notifyDataSetChanged();
                                        // A pull or a cached first screen wants the fresh list
                                        // shown from the top.
                                        if (mPullList) {
                                            mLocalList.setSelection(0);
                                            mPullList = false;
                                        }
                                        // A waiting detail screen receives the full id list, now
                                        // including this page, under more_id_key.
                                        if (mNewsDetailHandler != null) {

                                            long[] idList = sendMsgToDetail();
                                            if (idList != null) {
                                                Message msgs = new Message();
                                                Bundle bundle = new Bundle();
                                                bundle.putLongArray("more_id_key", idList);
                                                msgs.setData(bundle);
                                                mNewsDetailHandler.sendMessage(msgs);
                                            }
                                        }
                                        // A stale reply leaves the flag to the load of the new
                                        // city, which onResume has started.
                                        mIsLoading = false;
                                    }
                                    // Runs for stale replies as well, so the pull indicator is
                                    // always completed.
                                    mLocalPullList.onRefreshComplete();
                                }
                            });

                        } catch (Exception e) {
                            // A parsing failure clears mIsLoading whatever the city, unlike the
                            // success path.
                            LocalActivity.this.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mIsLoading = false;
                                    mLocalPullList.onRefreshComplete();
                                    Toast.makeText(LocalActivity.this, R.string.error_load, Toast.LENGTH_SHORT)
                                            .show();
                                }
                            });

                        }
                    }

                };
                thread.start();
            }
        }
    };

    @Override
    public void getMoreNewsIdList(Handler handler) {
        mNewsDetailHandler = handler;
        if (!mIsLoading) {
            refreshLocal(false);
        }
    }

    private void startBackupLoading() {
        // The Handler binds to the looper of the calling thread; the call from mNewsHandler comes
        // from the UI thread, so DetailThread starts there.
        final Handler newsHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                long id = msg.getData().getLong("id");
                // Fetches a single article; its result reaches SaveDetailHandler, which runs the
                // scan again.
                DetailThread thread = new DetailThread(new NewsDetailHandler(LocalActivity.this,
                        new SaveDetailHandler()), id, "news", 1);
                thread.start();
            }
        };
        Thread thread = new Thread() {

            @Override
            public void run() {
                // Held over the scan and the clear, so ids a page adds meanwhile wait for the next pass.
                synchronized (mNeedLoadNewsId) {
                    int size = mNeedLoadNewsId.size();
                    // Stops at the first id that has no stored body and that
                    // LoadNewsIdManager.addId accepts, so each pass fetches at most one article;
                    // for example with queue [a, b, c] where a has a body, b is fetched and the
                    // queue is left as it is for the next pass, which starts again from a.
                    for (int i = 0; i < size; i++) {
                        long id = mNeedLoadNewsId.get(i).longValue();
                        boolean isLoading = LoadNewsIdManager.getManager().addId(id);
                        TableNews db = new TableNews(getApplicationContext());
                        NewsItemInfo downItem = db.getNewsItemInfoById(id);
                        if ((downItem == null || StringUtils.isEmpty(downItem.body)) && isLoading) {
                            Bundle bundle = new Bundle();
                            bundle.putLong("id", id);
                            Message msg = new Message();
                            msg.setData(bundle);
                            newsHandler.sendMessage(msg);
                            return;
                        }
                    }
                    // Reached only when no id qualifies: the queue and the manager's ids are
                    // emptied and a new chain may start.
                    mNeedLoadNewsId.clear();
                    LoadNewsIdManager.getManager().removeIdAll();
                    mIsBackLoading = false;
                }
            }
        };
        thread.start();
    }

    /**
     * Builds the same ordered id list as an item click, skipping null rows, for a waiting detail
     * screen.
     */
    private long[] sendMsgToDetail() {
        int count = mLocalAdapter.getListCount();
        long[] idList = new long[count];
        int j = 0;
        for (int i = 0; i < mLocalAdapter.getCount(); i++) {
            NewsItemInfo item = (NewsItemInfo) mLocalAdapter.getItem(i);
            if (item == null) {
                continue;
            }
            idList[j++] = item.originId;
        }
        return idList;
    }

    private void refreshLocal(boolean isFirst) {
        // Marks a load as running and shows the adapter's loading state before the request thread
        // starts.
        mIsLoading = true;
        mLocalAdapter.setLoading(true);
        mLocalAdapter.notifyDataSetChanged();
        if (isFirst) {
            mLocalList.setSelection(0);
        }
        // Requests News.MORE_PAGE_COUNT items starting at mCurrentOffset; after pages of 20 and 20
        // arrive, the offset is 40.
        LocalNewsThread localThread = new LocalNewsThread(mNewsHandler, News.getCurrentCity(this), mCurrentOffset, News.MORE_PAGE_COUNT);
        localThread.start();
    }

    private void initListValue(boolean isInit) {
        // Resets paging so the next request starts at offset 0 and scroll loading is allowed
        // again.
        mCurrentOffset = 0;
        mHasMore = true;
        mLocalAdapter.setLoadMore(true);
        if (isInit) {
            TableNews db = new TableNews(getApplicationContext());
            String city = News.getCurrentCity(this);
            // Shows up to 20 cached rows right away while the network page loads; the reply then
            // replaces them with mNewsItemList.
            ArrayList<NewsItemInfo> list = db.getNewsItemInfoByCity(city, 20);
            mNewsItemList.clear();
            mLocalAdapter.setItemList(list);

            // With cached rows on screen, the reply scrolls to the top once the fresh list
            // replaces them.
            if (mLocalAdapter.getListCount() > 0) {
                mPullList = true;
            }

        }
        refreshLocal(isInit);
    }

    /**
     * Marks the city as set right after opening the chooser, so later launches go straight to
     * loading.
     */
    private void showChooseCityList() {
        mFirstLoad = true;
        Intent i = new Intent(this, ManualChoiceCityActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("flag", 0);
        i.putExtras(bundle);
        startActivity(i);
        News.saveInitCity(this, true);
    }

    @Override
    public void pullToRefresh(int pull_type) {
        if (!mIsLoading) {
            mPullList = true;
            mNewsItemList.clear();
            initListValue(false);
        }
    }

    @Override
    public void goFirstList(int goTop_type) {
        mLocalList.setSelection(0);
    }

    @Override
    public void onScroll(AbsListView view,
    int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem == 0) {
            mIsFirstVisible = true;
        } else {
            mIsFirstVisible = false;
        }
        boolean autoLoad = News.getAutoLoad(this);
        if (autoLoad && totalItemCount > 0 && totalItemCount == (firstVisibleItem + visibleItemCount)) {
            if (true == mHasMore && !mIsLoading) {
                refreshLocal(false);
            }
        }
    }
 /**
  * Continues the background chain after each article is handled, while the backup-loading setting
  * stays on.
  */
 private class SaveDetailHandler implements NewsDetailHandler.NewsDetailListener {

        @Override
        public void refreshDetail(boolean isExist, int commentsNumber, NewsItemInfo item) {
            if (News.getBackupLoadDetail(LocalActivity.this)) {
                startBackupLoading();
            }
        }
    }
}
