/*
 * Shows one category of saved favorites, chosen by an integer extra, in a single list and lets the
 * user open or unfavorite its entries. init, run from onCreate, fixes mCurrentTab, sets the title
 * and builds only that tab's adapter and listeners, so the other adapters stay null and every
 * later path branches on mCurrentTab. onResume then loads the data through refresh and sets which
 * list and whether the empty image are visible through refreshTabList. A tap launches a detail
 * activity with the tapped id plus the whole id list. A long press vibrates and opens a
 * confirmation dialog that clears the favorite, reloads the adapter and redraws the visibility.
 */
package com.draratia.android.news.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.news.News;
import com.draratia.android.news.R;
import com.draratia.android.news.adapter.DiaryFavoriteAdapter;
import com.draratia.android.news.adapter.NewsFavoriteAdapter;
import com.draratia.android.news.adapter.NewsGuideListAdapter;
import com.draratia.android.news.data.NewsItem;
import com.draratia.android.news.data.NewsItemInfo;
import com.draratia.android.news.db.NewsDBManager;
import com.draratia.android.news.db.TableNews;

/*
 * mEmptyImage
 * ---------------------
 * 
 * 
 * --------------------
 * |    listView      |
 * |                  |
 * |                  |
 * |                  |
 * |                  |
 * |                  |
 * |                  |
 * |                  |
 * |                  |
 * ---------------------
 * ^
 * |          
 *   mCurrentTab == [0,1] ---- > mRecentNewsList
 *   mCurrentTab == 2 --------> mDiaryList
 *   mCurrentTab == 3 --------> mDiscountList
 *   mCurrentTab == 4 --------> mGuideList
 */
public class FavoriteActivity extends Activity {
    
    /**
     * Intent extra key that init reads to pick the tab; Bundle.getInt returns 0 when the key is
     * absent, which selects TAB_NEWS.
     */
    public static final String BUNDLE_FAVORITE_TAB = "favorite_tab";
    /**
     * Tab codes 0 to 4; each one selects a title, an init method, a list view and a data source in
     * the switches below. A value outside this range matches no case, so no adapter is built and
     * refresh and refreshTabList change nothing.
     */
    public static final int TAB_NEWS = 0;
    public static final int TAB_LOCAL = 1;
    public static final int TAB_DIARY = 2;
    public static final int TAB_DISCOUNT = 3;
    public static final int TAB_GUIDE = 4;
    
    /**
     * Set once in init and never reassigned afterwards, so the activity shows a single tab for its
     * whole life.
     */
    private int mCurrentTab = TAB_NEWS;
    
    /**
     * Shared by TAB_NEWS and TAB_LOCAL; the two differ only by the boolean passed to the favorites
     * query and by the launcher key sent to the detail screen.
     */
    private NewsFavoriteAdapter mRecentNewsAdapter;
    private ListView mRecentNewsList;
    
    private DiaryFavoriteAdapter mDiaryAdapter;
    private ListView mDiaryList;
    
    /**
     * Discount and guide use the same adapter class over different favorite categories.
     */
    private NewsGuideListAdapter mDiscountAdapter;
    private ListView mDiscountList;
    
    private NewsGuideListAdapter mGuideAdapter;
    private ListView mGuideList;
    
    private ImageView mEmptyImage;
    
    /**
     * Fetched lazily on the first long press and cancelled in onStop.
     */
    private Vibrator vibrator;
    /**
     * Vibration length in milliseconds for the news and diary long presses; the discount and guide
     * handlers pass a literal 100 instead.
     */
    private final int VIBRATOR_TIME = 40;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }
    
    @Override
    protected void onStop() {
        // Stops a vibration still running when the activity leaves the screen; the field is still
        // null if no long press has happened.
        if (vibrator != null) {
            vibrator.cancel();
        }
        super.onStop();
    }
    
    private void init() {
        MobClickCombiner.onEvent(this, "favorite_tab");
        // Must run before setContentView, because Android rejects window features requested after
        // the content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.favorite);
        mCurrentTab = getIntent().getExtras().getInt(BUNDLE_FAVORITE_TAB);
        
        mEmptyImage = (ImageView) findViewById(R.id.empty_view);
        
        TextView titleTV = (TextView) findViewById(R.id.favorite_title);
        // Title text and analytics event depend only on the tab; a value with no case leaves the
        // title unchanged and logs nothing extra.
        switch (mCurrentTab) {
        case TAB_NEWS:
            titleTV.setText(getString(R.string.title_favorite_nation));
            MobClickCombiner.onEvent(this, "recent_favor");
            break;
        case TAB_LOCAL:
            titleTV.setText(getString(R.string.title_favorite_local));
            MobClickCombiner.onEvent(this, "local_favor");
            break;
        case TAB_DIARY:
            titleTV.setText(getString(R.string.title_favorite_diary));
            MobClickCombiner.onEvent(this, "diary_favor");
            break;
        case TAB_DISCOUNT:
            titleTV.setText(getString(R.string.title_favorite_discount));
            MobClickCombiner.onEvent(this, "discount_favor");
            break;
        case TAB_GUIDE:
            titleTV.setText(getString(R.string.title_favorite_guide));
            MobClickCombiner.onEvent(this, "guide_favor");
            break;
        }
        
        //titleTV点击后，和系统的Activity的titleTV一样，点击后列表滚到顶部
        titleTV.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Jumps the visible list to its first row; returning false leaves the touch
                // unconsumed so other handling of the event still runs. The list fields are
                // assigned just below, before any touch can arrive.
                if(mCurrentTab == TAB_NEWS || TAB_LOCAL == mCurrentTab) {
                    mRecentNewsList.setSelection(0);
                }
                if(TAB_DIARY == mCurrentTab) {
                    mDiaryList.setSelection(0);
                }
                if(mCurrentTab == TAB_DISCOUNT) {
                    mDiscountList.setSelection(0);
                }
                if(mCurrentTab == TAB_GUIDE) {
                    mGuideList.setSelection(0);
                }
                return false;
            }
        });
        // All four lists are looked up whatever the tab, because refreshTabList toggles the
        // visibility of every one of them.
        mRecentNewsList = (ListView) findViewById(R.id.recent_news_favorite_list);
        mDiaryList = (ListView) findViewById(R.id.diary_favorite_list);
        mDiscountList = (ListView) findViewById(R.id.discount_favorite_list);
        mGuideList = (ListView) findViewById(R.id.guide_favorite_list);
        // Only the current tab's adapter is created here; refresh, refreshTabList and the dialogs
        // rely on that pairing and touch no other adapter.
        switch (mCurrentTab) {
        case TAB_NEWS:
            initNews();
            break;
        case TAB_LOCAL:
            initNews();
            break;
        case TAB_DIARY:
            initDiary();
            break;
        case TAB_DISCOUNT:
            initDiscount();
            break;
        case TAB_GUIDE:
            initGuide();
            break;
        }
    }
    
    private void initNews() {
        mRecentNewsAdapter = new NewsFavoriteAdapter(this);
        mRecentNewsList.setAdapter(mRecentNewsAdapter);
        mRecentNewsList.setOnItemClickListener(new OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MobClickCombiner.onEvent(FavoriteActivity.this, "click_favor_item");
                NewsItemInfo item = (NewsItemInfo) mRecentNewsAdapter.getItem(position);
                if (item != null) {
                      
                    // Collects the originId of every favorite in adapter order so the detail
                    // screen can move between them; with three favorites the array holds three
                    // ids, one of which is the tapped item's.
                    int count = mRecentNewsAdapter.getCount();
                    long[] idList = new long[count];
                    for (int i = 0; i < count; i++) {
                        idList[i] = ((NewsItemInfo)mRecentNewsAdapter.getItem(i)).originId;
                    }  
                    Intent i = new Intent(FavoriteActivity.this, NewsDetailActivity.class);
                    // The launcher key tells the detail screen which favorites list started it.
                    if(mCurrentTab == TAB_NEWS){
                        i.putExtra("detail_launcher_key", "favourite_recent");
                    }else if(mCurrentTab == TAB_LOCAL){
                        i.putExtra("detail_launcher_key", "favourite_local");
                    }
                    i.putExtra("id", item.originId);
                    i.putExtra("id_list", idList);
                    startActivity(i);
                }
            }
        });
        mRecentNewsList.setOnItemLongClickListener(new OnItemLongClickListener() {
            
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long-press path: vibrate, look up the row's originId and ask for confirmation;
                // returning true consumes the gesture so no click follows.
                if (vibrator == null) {
                    vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
                }
                vibrator.vibrate(VIBRATOR_TIME);
                NewsItemInfo i = (NewsItemInfo) mRecentNewsAdapter.getItem(position);
                if (i != null)
                    showDeleteItemDialog(i.originId);
                return true;
            }
        });
        
        // Sets the empty image from the adapter's initial count; refreshTabList repeats this check
        // after every reload.
        if (mRecentNewsAdapter.getCount() == 0) {
            mEmptyImage.setVisibility(View.VISIBLE);
        } else {
            mEmptyImage.setVisibility(View.GONE);
        }
    }
    
    private void initDiary() {
        mDiaryAdapter = new DiaryFavoriteAdapter(this);
        mDiaryList.setAdapter(mDiaryAdapter);
        mDiaryList.setOnItemClickListener(new OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An id of -1 is treated as no article, so neither the analytics event nor the
                // detail screen is triggered.
                long articleId = mDiaryAdapter.getItemId(position);
                if (articleId != -1) {
                    MobClickCombiner.onEvent(FavoriteActivity.this, "click_favor_item");
                    // The adapter supplies the id array for paging, rather than building it here
                    // as the news tab does.
                    long[] idList = mDiaryAdapter.getLongList();
                    Intent i = new Intent(FavoriteActivity.this, DiaryDetailActivity.class);
                    i.putExtra("detail_launcher_key", "favourite_diary");
                    i.putExtra("id", articleId);
                    i.putExtra("id_list", idList);
                    startActivity(i);
                }
            }
        });
        mDiaryList.setOnItemLongClickListener(new OnItemLongClickListener() {
            
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (vibrator == null) {
                    vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
                }
                vibrator.vibrate(VIBRATOR_TIME);
                // Same -1 guard as the click handler before deletion is offered.
                long articleId = mDiaryAdapter.getItemId(position);
                if (articleId != -1)
                    showDeleteItemDialog(articleId);
                return true;
            }
        });
    }
    
    private void initDiscount() {
        mDiscountAdapter = new NewsGuideListAdapter(this, true);
        mDiscountList.setAdapter(mDiscountAdapter);
        mDiscountList.setOnItemLongClickListener(new OnItemLongClickListener() {
            
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Position is bounds-checked before vibrating; the item id then goes to
                // showDeletingDialog, the NewsDBManager path, not to showDeleteItemDialog.
                if (position < mDiscountList.getCount() && position >= 0) {
                    if (vibrator == null) {
                        vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
                    }
                    vibrator.vibrate(100);
                    showDeletingDialog(mDiscountAdapter.getItemId(position));
                }
                return true;
            }
        });
        mDiscountList.setOnItemClickListener(new OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < mDiscountAdapter.getCount() && position >= 0) {
                    MobClickCombiner.onEvent(FavoriteActivity.this, "click_favor_item");
                    // Detail arguments travel in a Bundle: the item id, the channel constant, a
                    // channel label and the adapter's full id list, plus a true flag under the key
                    // favorate.
                    NewsItem item = (NewsItem) mDiscountAdapter.getItem(position);
                    Intent i = new Intent(FavoriteActivity.this, GuideDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("favorate", true);
                    bundle.putLong("id", item.id);
                    bundle.putInt("channel", News.NEWS_DISCOUNT);
                    // This label literal is the same string refresh passes to getFavoriteItemList
                    // for TAB_DISCOUNT, keeping the label and the query category aligned.
                    bundle.putString("channel_name", "打折");
                    i.putExtra("detail_launcher_key", "favourite_house_discount");
                    bundle.putLongArray("id_list", mDiscountAdapter.getItemList());
                    i.putExtras(bundle);
                    startActivity(i);
                }
            }
        });
    }
    
    private void initGuide() {
        mGuideAdapter = new NewsGuideListAdapter(this, true);
        mGuideList.setAdapter(mGuideAdapter);
        mGuideList.setOnItemLongClickListener(new OnItemLongClickListener() {
            
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Same flow as the discount tab, using the guide list, adapter and channel.
                if (position < mGuideList.getCount() && position >= 0) {
                    if (vibrator == null) {
                        vibrator = (Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
                    }
                    vibrator.vibrate(100);
                    showDeletingDialog(mGuideAdapter.getItemId(position));
                }
                return true;
            }
        });
        mGuideList.setOnItemClickListener(new OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < mGuideAdapter.getCount() && position >= 0) {
                    MobClickCombiner.onEvent(FavoriteActivity.this, "click_favor_item");
                    NewsItem item = (NewsItem) mGuideAdapter.getItem(position);
                    Intent i = new Intent(FavoriteActivity.this, GuideDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("favorate", true);
                    bundle.putLong("id", item.id);
                    bundle.putInt("channel", News.NEWS_GUIDE);
                    // Same literal refresh uses as the category for TAB_GUIDE.
                    bundle.putString("channel_name", "导购");
                    i.putExtra("detail_launcher_key", "favourite_house_guide");
                    bundle.putLongArray("id_list", mGuideAdapter.getItemList());
                    i.putExtras(bundle);
                    startActivity(i);
                }
            }
        });
        
    }
    
    /**
     * Reloads the current tab's favorites from storage, creating fresh TableNews and NewsDBManager
     * helpers on each call. Every branch calls notifyDataSetChanged after replacing the data so
     * the ListView redraws its rows.
     */
    public void refresh() {
        TableNews tableNews = new TableNews(getApplicationContext());
        NewsDBManager tableHouse = new NewsDBManager(getApplicationContext());
        switch (mCurrentTab) {
        case TAB_NEWS:
            // false selects the TAB_NEWS favorites and true the TAB_LOCAL ones, the same flag
            // cancelNewsItemFavorite passes when clearing an item.
            mRecentNewsAdapter.refreshList(tableNews.getFavoriteItemList(false));
            mRecentNewsAdapter.notifyDataSetChanged();
            break;
        case TAB_LOCAL:
            mRecentNewsAdapter.refreshList(tableNews.getFavoriteItemList(true));
            mRecentNewsAdapter.notifyDataSetChanged();
            break;
        case TAB_DIARY:
            mDiaryAdapter.update();
            mDiaryAdapter.notifyDataSetChanged();
            break;
        case TAB_DISCOUNT:
            mDiscountAdapter.setListItem(tableHouse.getFavoriteItemList("打折"));
            mDiscountAdapter.notifyDataSetChanged();
            break;
        case TAB_GUIDE:
            mGuideAdapter.setListItem(tableHouse.getFavoriteItemList("导购"));
            mGuideAdapter.notifyDataSetChanged();
            break;
        }
    }
    
    /**
     * Confirmation for news, local and diary entries; the id is an originId on the news tabs and
     * an article id on the diary tab.
     */
    private void showDeleteItemDialog(final long id) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.confirm_to_delete);
        b.setMessage(R.string.confirm_to_delete_favorite);
        b.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each branch clears the flag, then reloads its adapter before refreshTabList
                // runs, so the empty-image check sees the new count; removing the last favorite
                // therefore shows the empty image.
                dialog.dismiss();
                if (mCurrentTab == TAB_NEWS) {
                    cancelNewsItemFavorite(id, false);
                    TableNews tableNews = new TableNews(getApplicationContext());
                    mRecentNewsAdapter.refreshList(tableNews.getFavoriteItemList(false));
                    mRecentNewsAdapter.notifyDataSetChanged();
                }
                if (mCurrentTab == TAB_LOCAL) {
                    cancelNewsItemFavorite(id, true);
                    TableNews tableNews = new TableNews(getApplicationContext());
                    mRecentNewsAdapter.refreshList(tableNews.getFavoriteItemList(true));
                    mRecentNewsAdapter.notifyDataSetChanged();
                }
                if (mCurrentTab == TAB_DIARY) {
                    cancelDiaryItemFavorite(id);
                    mDiaryAdapter.update();
                    mDiaryAdapter.notifyDataSetChanged();
                }
                refreshTabList();
            }
        });
        // A null listener on the negative button simply lets the dialog close with no change.
        b.setNegativeButton(R.string.cancel, null);
        b.show();
        
    }
    
    private void cancelDiaryItemFavorite(long articleId) {
        // Writes straight to the diary table of news.db, setting favorite to 0 on the row whose id
        // matches; an id with no row updates nothing. The database is closed right after the
        // single update.
        SQLiteDatabase db = this.openOrCreateDatabase("news.db", Context.MODE_PRIVATE, null);
        ContentValues values = new ContentValues();
        values.put("favorite", 0);
        db.update("diary", values, "id=?", new String[] {
                articleId + ""
        });
        db.close();
    }
    
    /**
     * Writes a favorite value of 0 through TableNews; city_local is passed through unchanged and
     * matches the flag refresh gives getFavoriteItemList.
     */
    private void cancelNewsItemFavorite(long id, boolean city_local) {
        TableNews tableNews = new TableNews(getApplicationContext());
        tableNews.setFavoriteById(id, 0, city_local);
    }
    
    /**
     * Shows only the current tab's list and hides the other three, then shows the empty image
     * exactly when that tab's adapter has no rows; for TAB_GUIDE with zero favorites, the guide
     * list and the image are both visible.
     */
    private void refreshTabList() {
        if (mCurrentTab == TAB_NEWS || TAB_LOCAL == mCurrentTab) {
            mRecentNewsList.setVisibility(View.VISIBLE);
            mDiaryList.setVisibility(View.GONE);
            mDiscountList.setVisibility(View.GONE);
            mGuideList.setVisibility(View.GONE);
            if (mRecentNewsAdapter.getCount() == 0) {
                mEmptyImage.setVisibility(View.VISIBLE);
            } else {
                mEmptyImage.setVisibility(View.GONE);
            }
        } else if (TAB_DIARY == mCurrentTab) {
            mRecentNewsList.setVisibility(View.GONE);
            mDiaryList.setVisibility(View.VISIBLE);
            mDiscountList.setVisibility(View.GONE);
            mGuideList.setVisibility(View.GONE);
            if (mDiaryAdapter.getCount() == 0) {
                mEmptyImage.setVisibility(View.VISIBLE);
            } else {
                mEmptyImage.setVisibility(View.GONE);
            }
        } else if (TAB_DISCOUNT == mCurrentTab) {
            mRecentNewsList.setVisibility(View.GONE);
            mDiaryList.setVisibility(View.GONE);
            mDiscountList.setVisibility(View.VISIBLE);
            mGuideList.setVisibility(View.GONE);
            if (mDiscountAdapter.getCount() == 0) {
                mEmptyImage.setVisibility(View.VISIBLE);
            } else {
                mEmptyImage.setVisibility(View.GONE);
            }
        } else if (TAB_GUIDE == mCurrentTab) {
            mRecentNewsList.setVisibility(View.GONE);
            mDiaryList.setVisibility(View.GONE);
            mDiscountList.setVisibility(View.GONE);
            mGuideList.setVisibility(View.VISIBLE);
            if (mGuideAdapter.getCount() == 0) {
                mEmptyImage.setVisibility(View.VISIBLE);
            } else {
                mEmptyImage.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Deletion confirmation for discount and guide entries; on confirm it calls
     * NewsDBManager.setFavoriteById with the id, then refresh reloads the tab before
     * refreshTabList, so the empty check uses fresh data.
     */
    private void showDeletingDialog(final long originId) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.confirm_to_delete);
        b.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                NewsDBManager db = new NewsDBManager(getApplicationContext());
                db.setFavoriteById(originId);
                refresh();
                refreshTabList();
                
            }
        });
        b.setNegativeButton(R.string.cancel, null);
        b.show();
    }
    
    /**
     * Runs after onCreate and on every return to the foreground, so the list is reloaded from
     * storage each time the screen becomes visible, including after coming back from a detail
     * screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobClickCombiner.onResume(this);
        refresh();
        refreshTabList();
    }
    
    @Override
    public void onPause() {
        // Pairs with the analytics call made in onResume.
        super.onPause();
        MobClickCombiner.onPause(this);
    }
}
