/*
 * Shows three tabbed lists for the chosen city: diary posts, guide items and discount items, each
 * in its own pull-to-refresh list, and swaps the visible list when the tab bar changes. Diary
 * pages arrive through mHandler, which parses the JSON on a worker thread and then updates the
 * adapter on the UI thread. Guide and discount pages arrive through handleNewsList, with one
 * GuideListHandler per tab. Per-tab state sits in parallel arrays indexed by TAB_DIARY, TAB_GUIDE
 * and TAB_DISCOUNT, while guide threads and database queries take the tab index minus one as their
 * channel. After each diary page, a background pass can fetch missing detail bodies one at a time,
 * and detail screens that registered a handler receive the updated id lists.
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draratia.android.common.ui.tab.ScrollTabControl;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.StringUtils;
import com.draratia.android.news.News;
import com.draratia.android.news.R;
import com.draratia.android.news.adapter.DiaryAdapter;
import com.draratia.android.news.adapter.NewsGuideListAdapter;
import com.draratia.android.news.data.DiaryItemInfo;
import com.draratia.android.news.data.LoadDiaryIdManager;
import com.draratia.android.news.data.NewsItem;
import com.draratia.android.news.db.ArticleDBManager;
import com.draratia.android.news.db.NewsDBManager;
import com.draratia.android.news.handler.DiaryDetailHandler;
import com.draratia.android.news.handler.GuideListHandler;
import com.draratia.android.news.thread.ArticleThread;
import com.draratia.android.news.thread.DetailThread;
import com.draratia.android.news.thread.GuideListThread;
import com.draratia.android.news.view.NewsListView;
import com.draratia.android.news.view.PullListListener;
import com.draratia.android.news.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the tab-bar callback, the pull-list callbacks (pull, jump to top, scroll) and the
 * guide-list result callback. It also acts as the loader a diary detail screen asks for more ids.
 */
public class GuideActivity extends Activity implements
        DiaryDetailActivity.DiaryIdListLoader, ScrollTabControl.ScrollTabControlListener,
        PullListListener, GuideListHandler.GuideListListener {

    /**
     * Tab indices also index every per-tab array below. A guide or discount tab index minus one is
     * the channel passed to GuideListThread and NewsDBManager, so TAB_GUIDE maps to channel 0 and
     * TAB_DISCOUNT to channel 1.
     */
    public static final int TAB_DIARY = 0;
    public static final int TAB_GUIDE = 1;
    public static final int TAB_DISCOUNT = 2;

    private ScrollTabControl mUpTab;
    private NewsListView mDiaryList;
    private PullToRefreshListView mDiaryPullList;
    /**
     * Item clicks and id-list building treat rows whose getId is -1 as non-diary rows and skip
     * them.
     */
    private DiaryAdapter mDiaryAdapter;
    private Button mCityButton;
    private ImageButton mSearchButton;
    private ImageButton mFavoriteButton;
    private TextView mTitle;
    /** 列表第一项是否可见 */
    private boolean mIsFirstVisible = false;
    /** 是否是下拉刷新 */
    private boolean[] mIsPullRefresh = {false,false,false};
    /** 是否是重置offset并要求取数据 */
    private boolean[] mIsInitUpdate = {true,true,true};
    /** 是否是第一次读取数据 */
    private boolean mIsFirstLoad = false;
    /** 初始化标志 */
    private boolean mIsInit = true;
    /**
     * 是否正在批量读取详细
     */
    private boolean[] mIsBackLoading = {false,false,false};
    /** 是否正在读取数据 */
    private boolean[] mIsLoading = {false,false,false};
    /** 列表是否还有更多数据 */
    private boolean[] mHasMore = {true,true,true};
    /**当前页的偏移*/
    private int[] mCurrentOffset = {0,0,0};

    /** 当前选中页 */
    private int mCurrentTab = TAB_DIARY;

    /**
     * onCreate fills only slots TAB_GUIDE and TAB_DISCOUNT here and in mGuideList. Slot 0 stays
     * null because the diary tab uses mDiaryPullList and mDiaryList, so code indexing these arrays
     * must not pass TAB_DIARY.
     */
    private PullToRefreshListView[] mGuidePullList = new PullToRefreshListView[3];

    private NewsListView[] mGuideList = new NewsListView[3];
    /** ListView的适配器 */
    private NewsGuideListAdapter[] mGuideListAdapter = new NewsGuideListAdapter[3];
    /** 往详情页发送消息的Handler */
    private Handler mDiaryDetailHandler = null;
    /** 保存下一页，需要加载的帖子ID */
    private ArrayList<Long> mNeedLoadDiaryId = new ArrayList<Long>();
    /** ListView的顶部View */
    private View[] mHeadView = new View[3];
    /** ListView的底部View */
    private View[] mFootView = new View[3];
    /** ListView的底部View显示文字内容 */
    private TextView[] mFootText = new TextView[3];

    /**
     * onCreate creates a handler for all three slots, including slot 0. handleNewsList reads the
     * loaded list from the handler at channel plus one.
     */
    private GuideListHandler [] mGuideListHandler = new GuideListHandler[3];

    /**
     * Set by loadMoreList. After each successful guide or discount page it is sent that tab's full
     * id list under id_list.
     */
    private Handler mLoadMoreHandler;
    /**
     * Assigned at the end of onCreate, so other classes can reach the running instance through
     * this static field.
     */
    public static GuideActivity mGuideActivity;

    //友盟事件
    private String[] mUmengEventName = {"diary_tab", "guide_tab", "discount_tab"};


    /**
     * Wires the header buttons, the diary list and the two guide lists. It then either opens city
     * selection on first use or starts the first diary load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobClickCombiner.onEvent(this,"guide_tab");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.guide);
        mUpTab = (ScrollTabControl)findViewById(R.id.uptab_gridview);
        mUpTab.setTabContent(getResources().getStringArray(R.array.guide_uptab),R.drawable.recent_tab, 18,
                getResources().getColor(R.color.recent_tab_unselect),  getResources().getColor(R.color.recent_tab_select),this);
        mCityButton = (Button) findViewById(R.id.change_city_button);
        mCityButton.setText(News.getGuideCity(this));
        // Opens city selection with flag 1, the same extra that showChooseCityList sends. onResume
        // reloads every tab when News.sNeedRefreshRecentForGuide or mIsFirstLoad is set.
        mCityButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(GuideActivity.this,ManualChoiceCityActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("flag",1);
                i.putExtras(bundle);
                startActivity(i);
            }
        });

        mSearchButton = (ImageButton)findViewById(R.id.search);
        mSearchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search works only on the diary tab; on the other tabs a tap does nothing, and
                // scrollTabControl hides the button's parent there.
                if(mCurrentTab == TAB_DIARY){
                    MobClickCombiner.onEvent(GuideActivity.this, "diary_search");
                    Bundle bundle = new Bundle();
                    bundle.putString("flag","search_diary");
                    Intent intent = new Intent(GuideActivity.this, SearchActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });

        mFavoriteButton = (ImageButton)findViewById(R.id.favorite);
        mFavoriteButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                Intent intent = new Intent(GuideActivity.this, FavoriteActivity.class);
                // Maps the current tab to the matching FavoriteActivity tab so favorites open on
                // the same kind of content.
                if(mCurrentTab == TAB_DIARY ){
                    bundle.putInt("favorite_tab", FavoriteActivity.TAB_DIARY);

                }else if(mCurrentTab == TAB_DISCOUNT){
                    bundle.putInt("favorite_tab", FavoriteActivity.TAB_DISCOUNT);
                }else if (mCurrentTab == TAB_GUIDE){
                    bundle.putInt("favorite_tab", FavoriteActivity.TAB_GUIDE);
                }
                intent.putExtras(bundle);
                startActivity(intent);
            }

        });

        mTitle = (TextView)findViewById(R.id.favorite_title);
        // Touching the title scrolls the visible list to its top. Returning false leaves the touch
        // unconsumed.
        mTitle.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (mCurrentTab){
                    case TAB_DIARY:
                        mDiaryList.setSelection(0);
                        break;
                    default:
                        mGuideList[mCurrentTab].setSelection(0);
                        break;
                }

                return false;
            }
        });

        mDiaryPullList =(PullToRefreshListView)findViewById(R.id.diary_list);
        mDiaryPullList.setPullRefresh(this,TAB_DIARY);
        mDiaryList = mDiaryPullList.getAdapterView();
        mDiaryList.setOnItemClickListener(new OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the non-selectable header added below, so adapter rows sit at
                // position minus one. Position 1 maps to row 0 and position getCount to the last
                // row.
                if (position <= mDiaryAdapter.getCount() && position >= 1) {
                    final long itemId = mDiaryAdapter.getId(position - 1);
                    if(-1 != itemId) {
                        try {
                            ArticleDBManager manager = new ArticleDBManager(getApplicationContext());
                            manager.setReadStatus(itemId, News.READED_ITEM);
                            int len = mDiaryAdapter.getCount();
                            // The array is sized by getListCount, while the loop walks all
                            // getCount rows and copies only ids other than -1 into consecutive
                            // slots.
                            long[] idList = new long[mDiaryAdapter.getListCount()];
                            int index = 0;
                            for (int i = 0; i < len; i++) {
                                long diaryId = mDiaryAdapter.getId(i);
                                if (-1 != diaryId) {
                                    idList[index] = diaryId;
                                    index++;
                                }
                            }
                            News.saveCurrentChannel(GuideActivity.this, "local");
                            // The detail screen gets the tapped id plus every loaded diary id so
                            // it can page through them. getMoreDiaryIdList is the hook for asking
                            // this activity for more.
                            Intent intent = new Intent(getApplicationContext(), DiaryDetailActivity.class);
                            intent.putExtra("id", itemId);
                            intent.putExtra("id_list", idList);
                            intent.putExtra("detail_launcher_key", "diary");  //判断是从哪个详细launch
                            startActivity(intent);
                        }catch (Exception e){

                        }
                    }else{
                        // A row with id -1 at the last position requests the next page unless one
                        // is already loading. Passing false keeps the current scroll position.
                        if(position == mDiaryAdapter.getCount() && !mIsLoading[TAB_DIARY]){
                            refreshDiary(false);
                        }
                    }
                }
            }
        });
        MobClickCombiner.onEvent(this, mUmengEventName[TAB_DIARY]);
        mHeadView[TAB_DIARY] = LayoutInflater.from(this).inflate(R.layout.list_head_refresh, null);
        // The header is added before setAdapter and marked not selectable, which is why click
        // positions start at 1.
        mDiaryList.addHeaderView(mHeadView[TAB_DIARY], null, false);
        mDiaryList.setFlingGallery(mHeadView[TAB_DIARY], this, TAB_DIARY);
        mDiaryAdapter = new DiaryAdapter(this);
        mDiaryList.setAdapter(mDiaryAdapter);

        // Builds the guide and discount lists the same way, differing only in layout id. Each gets
        // a refresh header, a tap-to-load footer and its own adapter.
        for(int i = 1 ; i <= 2 ; i++){
            if(i == TAB_DISCOUNT){
                mGuidePullList[i] = (PullToRefreshListView)findViewById(R.id.discount_list);
                mGuideList[i]  = mGuidePullList[i].getAdapterView();
            }

            if(i == TAB_GUIDE){
                mGuidePullList[i] = (PullToRefreshListView)findViewById(R.id.guide_list);
                mGuideList[i]  = mGuidePullList[i].getAdapterView();
            }

            mHeadView[i] = LayoutInflater.from(this).inflate(R.layout.list_head_refresh, null);
            mFootView[i] = LinearLayout.inflate(this, R.layout.load_more_row, null);
            mFootText[i] = (TextView) mFootView[i].findViewById(R.id.load_more);
            mFootText[i].setText(getString(R.string.click_to_load_more));
            mGuideList[i].addHeaderView(mHeadView[i],null,false);
            mGuideList[i].addFooterView(mFootView[i]);
            mGuidePullList[i].setPullRefresh(this, i);
            mGuideList[i].setFlingGallery(mHeadView[i], this, i);
            mGuideListAdapter[i] = new NewsGuideListAdapter(this,false);
            mGuideList[i].setAdapter(mGuideListAdapter[i]);

            // Captured as final so each listener refers to its own tab rather than the loop
            // variable.
            final int index = i;
            mFootView[i].setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    refreshGuide(index, false);
                }
            });

            mGuideList[index].setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int pos, long id) {
                    // Uses the same header offset as the diary list. The footer sits past getCount
                    // and falls outside this range.
                    if (pos <= mGuideListAdapter[index].getCount() && pos >= 1) {
                        NewsItem item = (NewsItem)mGuideListAdapter[index].getItem(pos-1);
                        Intent intent = new Intent(GuideActivity.this,GuideDetailActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putLong("id", item.id);

                        // Channel constant and display name differ per tab, but the detail
                        // launcher key is house for both.
                        switch(index){
                            case TAB_GUIDE:
                                bundle.putInt("channel", News.NEWS_GUIDE);
                                bundle.putString("channel_name", "导购");
                                break;
                            case TAB_DISCOUNT:
                                bundle.putInt("channel", News.NEWS_DISCOUNT);
                                bundle.putString("channel_name", "打折");
                                break;
                        }
                        bundle.putBoolean("favorate",false);
                        intent.putExtra("detail_launcher_key", "house");  //判断是从哪个详细launch;

                        //传给详情页的ID列表
                        long[] idList = new long[mGuideListAdapter[index].getCount()];
                        for (int i = 0; i < idList.length; i++) {
                            // Copies every row from 0 to getCount minus one with no -1 filter,
                            // unlike the diary id list.
                            idList[i] = mGuideListAdapter[index].getItemId(i);
                        }
                        bundle.putLongArray("id_list", idList);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            });
        }

        for(int i = 0 ; i <= 2 ; i++){
            mGuideListHandler[i] = new GuideListHandler(this, this);
        }


        // On first use no city has been chosen yet, so city selection opens and sets mIsFirstLoad;
        // the next onResume then resets every tab and reloads for the chosen city.
        setListVisiable();
        if(!News.getInitGuideCity(this)){
            showChooseCityList();
        }
        else {
            initListValue(TAB_DIARY,true);
        }
        mGuideActivity = this;
    }


    /**
     * When the city flag or mIsFirstLoad asks for a reload, all tabs are marked for
     * re-initialisation and the current tab reloads. Otherwise, after the first resume, only the
     * current list's read marks are refreshed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobClickCombiner.onResume(this);
        if(News.sNeedRefreshRecentForGuide || mIsFirstLoad ) {
            mIsFirstLoad = false;
            News.sNeedRefreshRecentForGuide = false;
            // Marking every tab, not just the current one, makes each later tab switch refetch
            // from offset 0 for the new city.
            for(int i = 0 ; i < mIsInitUpdate.length ; i++){
                mIsInitUpdate[i] = true;
            }
            mCityButton.setText(News.getGuideCity(this));
            switch (mCurrentTab){
                case TAB_DIARY:
                    mDiaryAdapter.setIsLoading(true);
                    mDiaryAdapter.update();
                    break;
                default:
                    break;
            }

            initListValue(mCurrentTab, true);
        }else{
            // mIsInit is true only on the first resume after onCreate, so this refresh is skipped
            // then.
            if(!mIsInit){
                switch (mCurrentTab){
                    case TAB_DIARY:
                        if (mDiaryAdapter != null) {
                            mDiaryAdapter.update();
                            mDiaryAdapter.notifyDataSetChanged();
                        }
                        break;
                    default:
                        if (mGuideListAdapter[mCurrentTab] != null) {
                            mGuideListAdapter[mCurrentTab].refreshReadStatus();
                        }
                        break;
                }
            }
        }
        // Scrolls back to the top if the list was already at its top and nothing is loading.
        if(mIsFirstVisible && !mIsLoading[mCurrentTab]){
            goFirstList(mCurrentTab);
        }
        mIsInit = false;

        // Loads any tab whose mIsInitUpdate is still true. If nothing is pending or a load is
        // running, initListValue only updates the tab bar and title.
        initListValue(mCurrentTab, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobClickCombiner.onPause(this);
    }

    /**
     * Returns false without calling the superclass, so this activity handles no key itself.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void scrollTabControl(int i) {
        // Ignores a tap on the tab already selected. Otherwise it switches lists and loads the new
        // tab only if that tab is still flagged for initialisation.
        if(i != mCurrentTab){
            mCurrentTab = i;
            if(mCurrentTab == TAB_DIARY){
                ((View) mSearchButton.getParent()).setVisibility(View.VISIBLE); // the button with its word
            }else{
                ((View) mSearchButton.getParent()).setVisibility(View.GONE);
            }
            MobClickCombiner.onEvent(this, mUmengEventName[i]);
            setListVisiable();
            initListValue(mCurrentTab, false);
        }

    }

    @Override
    public void getMoreDiaryIdList(Handler handler){
        mDiaryDetailHandler = handler;
        if(!mIsLoading[TAB_DIARY]){
            refreshDiary(false);
        }
    }
    /**
     * Runs after each detail fetch started by the backup pass. While backup loading stays enabled,
     * it starts a new scan for the next id still missing a body; the success flag is not
     * consulted.
     */
    private class SaveDiaryHandler implements DiaryDetailHandler.DiaryDetailListener {

        @Override
        public void refreshDetail(boolean success, int diaryCommentNumber,
                                  DiaryItemInfo diaryItemInfo) {
            if(News.getBackupLoadDetail(GuideActivity.this)){
                startBackupLoading(TAB_DIARY);
            }
        }

    }
    /**
     * 逐个查询待加载的帖子是否已有详细数据，
     * 遇到没有的则读取一条，读取完成后再继续。
     * */
    private void startBackupLoading(final int flag) {
        // Created on the thread that calls startBackupLoading, so it uses that thread's looper. It
        // turns each posted id into a DetailThread request with a fresh DiaryDetailHandler.
        final Handler diaryHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                long id = msg.getData().getLong("id");
                DetailThread diaryThread = new DetailThread(new DiaryDetailHandler(GuideActivity.this,new SaveDiaryHandler()),id,
                        "diary",2);
                diaryThread.start();
            }
        };
        Thread thread = new Thread(new Runnable(){

            @Override
            public void run() {
                switch(flag){
                    case TAB_DIARY:
                        // Held over the scan and the clear, so ids a page adds meanwhile wait for the next pass.
                        synchronized (mNeedLoadDiaryId) {
                            // Example: ids 5, 6 and 7 where only 6 lacks a body and addId returns
                            // true for it. Id 5 is passed over, 6 is posted and the scan returns.
                            // Once 6's body is stored, the rescan through SaveDiaryHandler finds
                            // every body present and clears both id sets.
                            int size = mNeedLoadDiaryId.size();
                            for(int i = 0 ; i <  size ; i++){
                                long id = mNeedLoadDiaryId.get(i);
                                boolean hasId = LoadDiaryIdManager.getManager().addId(id);
                                try{
                                    ArticleDBManager manager = new ArticleDBManager(getApplicationContext());
                                    String body = manager.getBodyById(id);
                                    // An id is fetched only when its stored body is null or empty
                                    // and addId returned true for it; all other ids are passed
                                    // over.
                                    if(body == null || StringUtils.isEmpty(body)){
                                        if(hasId){
                                            Bundle bundle = new Bundle();
                                            bundle.putLong("id",id);
                                            Message msg = new Message();
                                            msg.setData(bundle);
                                            diaryHandler.sendMessage(msg);
                                            // 仍在批量读取中，详细读取完成后由SaveDiaryHandler继续
                                            return;
                                        }
                                    }
                                }catch(Exception e){

                                }
                            }
                            // Reached only when the scan finds nothing to fetch, so the queue and
                            // the manager's ids are emptied together.
                            mNeedLoadDiaryId.clear();
                            LoadDiaryIdManager.getManager().removeIdAll();
                        }
                        break;
                }
                // Skipped when the scan returns early, so the flag stays true and mHandler starts
                // no second pass while a fetch is running.
                mIsBackLoading[flag] = false;
            }
        });
        thread.start();
    }

    /**
     * Builds the diary id list the same way the item click does. It returns null on the guide and
     * discount tabs, and the caller checks for that before sending.
     */
    private long[] sendMsgToDetail(){
        long [] idList = null;
        switch (mCurrentTab) {
            case TAB_DIARY:
                int index = 0;
                idList = new long[mDiaryAdapter.getListCount()];
                for (int i = 0; i < mDiaryAdapter.getCount(); i++) {
                    long diaryId = mDiaryAdapter.getId(i);
                    if (-1 != diaryId) {
                        idList[index] = diaryId;
                        index++;
                    }
                }
                break;
        }
        return idList;
    }

    /**
     * Receives ArticleThread results. Any what other than HANDLER_ERROR is treated as a page, with
     * the JSON text under data and the requested city under city.
     */
    private final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // On failure the loading flag and spinner are cleared so a later scroll or tap can
            // retry. The offset is left unchanged.
            if(msg.what == News.HANDLER_ERROR){
                Toast.makeText(GuideActivity.this,R.string.error_load, Toast.LENGTH_SHORT).show();
                mDiaryAdapter.setIsLoading(false);
                mDiaryPullList.onRefreshComplete();
                mIsLoading[TAB_DIARY] = false;
                mDiaryAdapter.notifyDataSetChanged();
                if(mIsPullRefresh[TAB_DIARY]){
                    mDiaryList.setSelection(0);
                    mIsPullRefresh[TAB_DIARY] = false;
                    mDiaryPullList.onRefreshComplete();
                }
            }else{
                Bundle bundle = msg.getData();
                final String content = bundle.getString("data");
                final String city = bundle.getString("city");
                // JSON is parsed off the UI thread. All view updates and the clearing of
                // mIsLoading run afterwards through runOnUiThread in the finally block, so they
                // happen even when parsing throws.
                Thread thread = new Thread(){
                    public void run() {
                        try{
                            JSONObject jsonObj = new JSONObject(content);
                            if(jsonObj != null){
                                String message = jsonObj.getString("message");
                                if(message.equals("success")){
                                    JSONArray jsonData = jsonObj.getJSONArray("data");
                                    // A page shorter than News.MORE_PAGE_COUNT is taken as the
                                    // last one and hides the load-more row; a full page keeps it
                                    // shown.
                                    if(jsonData.length() < News.MORE_PAGE_COUNT){
                                        mHasMore[TAB_DIARY] = false;
                                        mDiaryAdapter.setShowMore(false);
                                    }else{
                                        mHasMore[TAB_DIARY] = true;
                                        mDiaryAdapter.setShowMore(true);
                                    }
                                    for(int i = 0 ; i < jsonData.length() ; i++){
                                        JSONObject data = jsonData.getJSONObject(i);
                                        String id = data.getString("id");
                                        String title = data.getString("title");
                                        String digest =data.getString("digest");
                                        String date = data.getString("date");
                                        // Each address is followed by a space. A missing or null
                                        // addresses field gives an empty string.
                                        String addresses = "";
                                        if(!data.isNull("addresses")){
                                            JSONArray jsonAddresses = data.getJSONArray("addresses");
                                            StringBuffer buf = new StringBuffer();
                                            for(int j = 0 ; j < jsonAddresses.length() ; j++){
                                                JSONObject address = jsonAddresses.getJSONObject(j);
                                                buf.append(address.getString("address") + " ");
                                            }
                                            addresses = buf.toString();
                                        }
                                        mDiaryAdapter.add(id,title,digest,addresses,date,city);
                                        // Each id also joins the backup queue, under the same lock
                                        // that startBackupLoading's scan holds.
                                        synchronized (mNeedLoadDiaryId) {
                                            mNeedLoadDiaryId.add(Long.parseLong(id));
                                        }
                                    }
                                    // Advances by the number of items actually received: with
                                    // offset 20 and a page of 20, the next request starts at 40.
                                    // It does not advance when message is not success or parsing
                                    // throws.
                                    mCurrentOffset[TAB_DIARY] += jsonData.length();
                                }
                            }
                        }catch(Exception e){

                        }finally {
                            runOnUiThread(new Runnable(){

                                @Override
                                public void run() {
                                    // Starts a backup pass only if none is running. The flag is
                                    // set here on the UI thread and cleared by the pass when its
                                    // scan finds nothing left.
                                    if(News.getBackupLoadDetail(GuideActivity.this)){
                                        if(!mIsBackLoading[TAB_DIARY]){
                                            mIsBackLoading[TAB_DIARY] = true;
                                            startBackupLoading(TAB_DIARY);
                                        }
                                    }
                                    mDiaryAdapter.setIsLoading(false);
                                    // setLimit receives the updated offset, which is the count of
                                    // items fetched since the last reset to 0.
                                    mDiaryAdapter.setLimit(mCurrentOffset[TAB_DIARY]);
                                    mDiaryAdapter.update();
                                    mDiaryAdapter.notifyDataSetChanged();
                                    if(mIsPullRefresh[TAB_DIARY]){
                                        mDiaryList.setSelection(0);
                                        mIsPullRefresh[TAB_DIARY] = false;
                                    }
                                    // A detail screen that asked through getMoreDiaryIdList
                                    // receives the refreshed list. The handler is not cleared, so
                                    // later pages are sent to it as well.
                                    if (mDiaryDetailHandler != null) {
                                        long[] idList = sendMsgToDetail();
                                        if(idList != null) {
                                            Message msg = new Message();
                                            Bundle data = new Bundle();
                                            data.putLongArray("more_id_key", idList);
                                            msg.setData(data);
                                            mDiaryDetailHandler.sendMessage(msg);
                                        }
                                    }

                                    mDiaryPullList.onRefreshComplete();
                                    // Cleared last, after the adapter and detail updates, which
                                    // keeps new diary requests blocked until then.
                                    mIsLoading[TAB_DIARY] = false;
                                };

                            });
                        }
                    };
                };
                thread.start();
            }
        }
    };

    //GuidActivity初始化调用方法
    private void initListValue(int index, boolean is_first){
        switch(index){
            case TAB_DIARY:
                if(mDiaryList != null) {
                    if(mIsInitUpdate[index] && !mIsLoading[index]){
                        mCurrentOffset[index] = 0;
                        mIsInitUpdate[index] = false;
                        mDiaryAdapter.setLimit(20);
                        refreshDiary(is_first);
                    }
                }
                if(!News.isCityContainsGuide(News.getGuideCity(this))){
                    if(mUpTab.getVisibility()!= View.GONE){
                        mUpTab.setVisibility(View.GONE);
                    }
                    mTitle.setText(R.string.title_diary);
                }else {
                    if( mUpTab.getVisibility() == View.GONE){
                        mUpTab.setVisibility(View.VISIBLE);
                    }
                    mTitle.setText(R.string.title_guide);
                }
                break;
            default:
                // A city without guide content cannot show these tabs, so the current tab falls
                // back to the diary list and loads it as the diary case does.
                if(!News.isCityContainsGuide(News.getGuideCity(this))){

                    mCurrentTab = TAB_DIARY;
                    setListVisiable();

                    if(mDiaryList != null) {
                        if(mIsInitUpdate[TAB_DIARY] && !mIsLoading[TAB_DIARY]){
                            mCurrentOffset[TAB_DIARY] = 0;
                            mIsInitUpdate[TAB_DIARY] = false;
                            mDiaryAdapter.setLimit(20);
                            refreshDiary(is_first);
                        }
                    }
                    if(mUpTab.getVisibility()!= View.GONE){
                        mUpTab.setVisibility(View.GONE);
                    }
                    mTitle.setText(R.string.title_diary);
                    break;
                }else{
                    if( mUpTab.getVisibility() == View.GONE){
                        mUpTab.setVisibility(View.VISIBLE);
                    }
                    mTitle.setText(R.string.title_guide);
                    // Shows rows cached in NewsDBManager for channel index minus one right away,
                    // then requests page one from the network with isHeader true.
                    if(mIsInitUpdate[index] && !mIsLoading[index]){
                        mCurrentOffset[index] = 0;
                        mIsInitUpdate[index] = false;
                        NewsDBManager manager = new NewsDBManager(this.getApplicationContext());
                        List<NewsItem> list = manager.getRecentList(index - 1 , News.getGuideCity(this));
                        mGuideListAdapter[index].setListItem(list);
                        mGuideList[index].setSelection(0);
                        // If the cache is non-empty while the tab bar is hidden, the bar and this
                        // tab's list appear at once instead of waiting for the network.
                        if(mGuideListAdapter[mCurrentTab].getCount() > 0  && mUpTab.getVisibility() == View.GONE){
                            mUpTab.setVisibility(View.VISIBLE);
                            mDiaryPullList.setVisibility(View.GONE);
                            mGuidePullList[TAB_DISCOUNT].setVisibility(View.GONE);
                            mGuidePullList[TAB_GUIDE].setVisibility(View.GONE);
                            mGuidePullList[mCurrentTab].setVisibility(View.VISIBLE);
                            mTitle.setText(R.string.title_guide);
                        }
                        refreshGuide(index, true);
                    }
                    break;
                }
        }
    }
    /**
     * 设置ListView可视化
     */
    private void setListVisiable(){
        switch(mCurrentTab){
            case TAB_DIARY:
                mDiaryPullList.setVisibility(View.VISIBLE);
                mDiaryList.requestFocus();
                mGuidePullList[TAB_DISCOUNT].setVisibility(View.GONE);
                mGuidePullList[TAB_GUIDE].setVisibility(View.GONE);
                break;
            case TAB_GUIDE:
                mDiaryPullList.setVisibility(View.GONE);
                mGuidePullList[TAB_DISCOUNT].setVisibility(View.GONE);
                mGuidePullList[TAB_GUIDE].setVisibility(View.VISIBLE);
                mGuidePullList[TAB_GUIDE].requestFocus();
                break;
            case TAB_DISCOUNT:
                mDiaryPullList.setVisibility(View.GONE);
                mGuidePullList[TAB_DISCOUNT].setVisibility(View.VISIBLE);
                mGuidePullList[TAB_DISCOUNT].requestFocus();
                mGuidePullList[TAB_GUIDE].setVisibility(View.GONE);
                break;
            default:
                break;

        }
     }

    /**
     * 跳转到手动选择地址的页面
     */
    private void showChooseCityList(){
        mIsFirstLoad = true;
        Intent i = new Intent(this,ManualChoiceCityActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("flag",1);
        i.putExtras(bundle);
        startActivity(i);
        News.saveInitGuideCity(this, true);
    }


    /**
     * Fetches one page of 20 diary items starting at the current offset. mIsLoading[TAB_DIARY] stays true
     * until mHandler finishes, which blocks repeated requests from scrolling or taps.
     */
    private void refreshDiary(boolean is_header){
        mIsLoading[TAB_DIARY] = true;
        mDiaryAdapter.setIsLoading(true);
        mDiaryAdapter.notifyDataSetChanged();
        // The request starts at mCurrentOffset[TAB_DIARY], so callers wanting page one reset the
        // offset before calling.
        if(is_header) {
            mDiaryList.setSelection(0);
        }
        ArticleThread thread = new ArticleThread( mHandler,News.getGuideCity(this),
                mCurrentOffset[TAB_DIARY], News.MORE_PAGE_COUNT , this);
        thread.start();
    }

    /**
     * Sets mIsLoading but does not check it; onScroll and initListValue check before calling. The
     * footer shows the loading text until handleNewsList resets it, and the thread receives the
     * channel index minus one.
     */
    private void refreshGuide(int index, boolean isHeader){
        mIsLoading[index] = true;
        mFootText[index].setText(R.string.loading_more);
        GuideListThread thread = new GuideListThread(mGuideListHandler[index], this,News.getGuideCity(this), index - 1
                , News.MORE_PAGE_COUNT, mCurrentOffset[index],isHeader);
        thread.start();
    }

    //上下拉接口
    @Override
    public void pullToRefresh(int index) {
        // The diary tab goes through initListValue with its init flag set, which resets the offset
        // and reloads unless a load is running. The other tabs reset their offset and reload page
        // one directly.
        mIsPullRefresh[index] = true;
        if(index == TAB_DIARY){
            mIsInitUpdate[index] = true;
            initListValue(index,false);
        }else{
            mCurrentOffset[index] = 0;
            refreshGuide(index,true);
        }
    }

    //跳到第一项
    @Override
    public void goFirstList(int index) {
        switch(index){
            case TAB_DIARY:
                mDiaryList.setSelection(0);
                break;
            default:
                mGuideList[index].setSelection(0);
                break;
        }

    }

    //列表读取结果返回
    @Override
    public void handleNewsList(boolean success, int chanel, boolean is_refresh,boolean isEnd) {
        // chanel is a channel index, so chanel plus one is the tab; a result for channel 0 updates
        // the TAB_GUIDE state.
        if(success){
            mGuideListAdapter[chanel + 1].setListItem(mGuideListHandler[chanel + 1].getList());
            // The handler's list holds every page loaded since the last refresh.
            mCurrentOffset[chanel + 1] = mGuideListAdapter[chanel+1].getCount();
            // isEnd hides the footer and stops onScroll from asking this tab for more.
            mHasMore[chanel + 1] = !isEnd;
            mFootText[chanel + 1].setVisibility(isEnd ? View.GONE : View.VISIBLE);
            // The registered load-more handler gets this tab's whole id list, built the same way
            // as the guide item click builds it.
            if(mLoadMoreHandler != null) {
                Message msg = new Message();
                Bundle bundle = new Bundle();
                long[] idList = new long[mGuideListAdapter[chanel + 1].getCount()];
                for (int i = 0; i < idList.length; i++) {
                    idList[i] = mGuideListAdapter[chanel + 1].getItemId(i);
                }
                bundle.putLongArray("id_list", idList);
                msg.setData(bundle);
                mLoadMoreHandler.sendMessage(msg);
            }
            // A non-empty result while on a guide or discount tab brings back the hidden tab bar
            // and shows that tab's list.
            if(mCurrentOffset[chanel+1] > 0 && mUpTab.getVisibility()== View.GONE
                    && mCurrentTab != TAB_DIARY){
                mUpTab.setVisibility(View.VISIBLE);
                mDiaryPullList.setVisibility(View.GONE);
                mGuidePullList[TAB_DISCOUNT].setVisibility(View.GONE);
                mGuidePullList[TAB_GUIDE].setVisibility(View.GONE);
                mGuidePullList[mCurrentTab].setVisibility(View.VISIBLE);
                mTitle.setText(R.string.title_guide);
            }
            // An empty result while the tab bar is visible hides the bar and falls back to the
            // diary list, reloading it from the top; mCurrentTab is not changed here.
            if(mCurrentOffset[chanel+1] == 0 && mUpTab.getVisibility()== View.VISIBLE){
                mUpTab.setVisibility(View.GONE);
                mDiaryPullList.setVisibility(View.VISIBLE);
                mGuidePullList[TAB_DISCOUNT].setVisibility(View.GONE);
                mGuidePullList[TAB_GUIDE].setVisibility(View.GONE);
                mTitle.setText(R.string.title_diary);
                refreshDiary(true);
            }
        }else{
            Toast.makeText(this,R.string.error_load, Toast.LENGTH_SHORT).show();
        }
        // Pull and header refreshes scroll back to the top. onRefreshComplete also runs below for
        // every result, success or not.
        if(is_refresh || mIsPullRefresh[chanel + 1]){
            mIsPullRefresh[chanel + 1] = false;
            mGuidePullList[chanel+1].onRefreshComplete();
            mGuideList[chanel + 1].setSelection(0);
        }
        mFootText[chanel + 1].setText(R.string.click_to_load_more);
        mGuidePullList[chanel+1].onRefreshComplete();
        // Cleared on success and failure alike so the next scroll or tap can load again.
        mIsLoading[chanel + 1] = false;
    }

    /**
     * flag is a channel index, so this loads the next page of tab flag plus one. The handler is
     * kept and receives every later id list from handleNewsList.
     */
    public void loadMoreList(Handler handler, int flag){
        mLoadMoreHandler = handler;
        refreshGuide(flag+1, false);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // mIsFirstVisible records whether the top row is showing, which onResume uses to keep the
        // list pinned to its top.
        if(firstVisibleItem == 0){
            mIsFirstVisible = true;
        }else{
            mIsFirstVisible = false;
        }
        if(mCurrentTab == TAB_DIARY){
            boolean isAutoLoad = News.getAutoLoad(this);
            if(isAutoLoad){
                if(totalItemCount > 0
                        && totalItemCount == firstVisibleItem + visibleItemCount){
                    if(true == mHasMore[TAB_DIARY] && !mIsLoading[TAB_DIARY]){
                        refreshDiary(false);
                    }
                }
            }
        }else{
            boolean isAutoLoad = News.getAutoLoad(this);
            if(isAutoLoad){
                if(totalItemCount > 0
                        && totalItemCount == firstVisibleItem + visibleItemCount){
                    if(true == mHasMore[mCurrentTab]&& !mIsLoading[mCurrentTab]){
                        refreshGuide(mCurrentTab, false);
                    }
                }
            }
        }
    }
}
