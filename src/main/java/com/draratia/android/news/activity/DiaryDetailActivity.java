/*
 * Shows diary entries one per page in a FlingGallery, moving through an id list passed in the
 * launching intent under "id", "id_list" and "detail_launcher_key". The gallery adapter builds a
 * DiaryDetailContentView for each position. Each view reports its loaded item back through
 * DetailContentListeneImp into mItemList, and updateItem picks the current item from it for the
 * favorite, share and link buttons. When the gallery settles on a page, moveToPosition updates mId
 * and the arrow buttons, preloads the neighbouring bodies and marks the entry read. On reaching
 * the last id, getMoreIdList asks the launching screen for a longer list. moreIdHandler then
 * rebuilds the gallery at the current id's index.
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
import android.view.MenuInflater;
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
import com.draratia.android.news.data.DiaryItemInfo;
import com.draratia.android.news.data.LoadDiaryIdManager;
import com.draratia.android.news.db.ArticleDBManager;
import com.draratia.android.news.handler.DiaryDetailHandler;
import com.draratia.android.news.thread.DetailThread;
import com.draratia.android.news.view.DiaryDetailContentView;

import java.util.ArrayList;

public class DiaryDetailActivity extends Activity implements FlingGallery.GestureListener,DetailMenuSetting.FontSizeChangeListener{
    /**
     * Id of the diary on screen. The intent default of -1 means no id was given, and onCreate then
     * finishes at once.
     */
    private long mId;
    /**
     * Gallery index of the page on screen. It stays 0 if mId is not in the intent's id list.
     */
    private int mCurrentPosition;
    private ImageView mPreviousButton;
    private ImageView mNextButton;
    private TextView mCommentButton;
    private ImageView favoriteButton;
    private FlingGallery mFlingGallery;
    /**
     * Backs both gallery adapters. moreIdHandler clears and refills this same instance instead of
     * replacing it.
     */
    private ArrayList<Long> mIdArrayList = new ArrayList<Long>();
    /**
     * Selects which launching screen supplies more ids in getMoreIdList: "search_diary" or
     * "diary".
     */
    private String mLauncherKey = "";
    private Context mContext = this;
    /**
     * Loaded items indexed by gallery position. Slots whose page has not loaded yet hold null.
     */
    private final ArrayList<DiaryItemInfo> mItemList = new ArrayList<DiaryItemInfo>();
    private DiaryItemInfo mCurrentItem;
    /**
     * Holds -1 until the first brightness dialog, then 0. The value is passed to later
     * DetailMenuSetting.getInstance calls.
     */
    private int mCurrentLight = -1;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.detail);
        Intent intent = getIntent();
        mLauncherKey = intent.getStringExtra("detail_launcher_key");
        mId = intent.getLongExtra("id", -1);
        if ( mId == -1 ) {
            finish();
            return;
        }
        long[] idList = intent.getLongArrayExtra("id_list");
        // Finds the starting index of mId while copying the array into the list the adapter uses.
        for (int i = 0; i < idList.length; i++) {
            if (mId == idList[i]) {
                mCurrentPosition = i;
            }
            mIdArrayList.add(idList[i]);
        }
        View backButton = findViewById(R.id.detail_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        final TextView title =(TextView) findViewById(R.id.detail_title);
        title.setText(R.string.diary_detail);
        mCommentButton = (TextView)findViewById(R.id.comment);
        // Diary pages have no comment action, so the comment button is hidden.
        mCommentButton.setVisibility(View.GONE);
        favoriteButton = (ImageView)findViewById(R.id.favorite_imageview);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MobClickCombiner.onEvent(DiaryDetailActivity.this,"favorite button");
                if (null != mCurrentItem) {
                    // Toggles between 0 and 1: a favorite of 0 becomes 1 and a favorite of 1
                    // becomes 0. The toast reflects the new value before it is written.
                    mCurrentItem.favorite = 1 - mCurrentItem.favorite;
                    String info = null;
                    if (1 == mCurrentItem.favorite) {
                        info = getString(R.string.info_success_favorite);
                    } else {
                        info = getString(R.string.info_fail_favorite);
                    }
                    Toast.makeText(mContext, info, Toast.LENGTH_SHORT).show();
                    try {
                        ArticleDBManager articleDb = new ArticleDBManager(getApplicationContext());
                        articleDb.setFavoriteStatus(mCurrentItem.favorite, mCurrentItem.id);
                        // The icon changes only after the database write returns. An exception
                        // from the write skips it.
                        updateFavoriteButton();
                    } catch (Exception e) {
                        
                    }    
                }
            }
        });
        View.OnTouchListener touchListenr = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                ImageView button = (ImageView)v;
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The button is dimmed while pressed and restored on any other action.
                    // Returning false lets the click listener still fire.
                    button.setAlpha(0x4C);
                    break;
                default:
                    button.setAlpha(0xFF);
                }
                return false;
            }
        };
        ImageView shareButton = (ImageView)findViewById(R.id.share_imageview);
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (null != mCurrentItem) {
                    AlertDialog.Builder list = new AlertDialog.Builder(DiaryDetailActivity.this);
                    list.setTitle(R.string.news_share);
                    list.setItems(R.array.share_way, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            MobClickCombiner.onEvent(mContext, "share button");
                            // Choice 0 shares through Weibo: the text is saved in News and
                            // WeiboShowActivity reads it from there. Choice 1 sends plain text
                            // through the system chooser. Both prefer siteUrl over url when
                            // siteUrl is non-empty.
                            if (which == 0) {
                                final String text;
                                if (mCurrentItem.siteUrl != null && mCurrentItem.siteUrl.length()>0) {
                                    text = getString(R.string.info_share_prefix)+mCurrentItem.title + "\n"+mCurrentItem.siteUrl;
                                } else {
                                    text = getString(R.string.info_share_prefix)+mCurrentItem.title + "\n"+mCurrentItem.url;
                                }
                                News.saveWeiboContent(DiaryDetailActivity.this, text);
                                Intent intent = new Intent(DiaryDetailActivity.this, WeiboShowActivity.class);
                                startActivity(intent);
                            }
                            if (1 == which) {
                                Intent it = new Intent(android.content.Intent.ACTION_SEND);
                                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                final String text;
                                if (mCurrentItem.siteUrl != null && mCurrentItem.siteUrl.length()>0) {
                                    text = getString(R.string.info_share_prefix)+mCurrentItem.title + "\n"+mCurrentItem.siteUrl;
                                } else {
                                    text = getString(R.string.info_share_prefix)+mCurrentItem.title + "\n"+mCurrentItem.url;
                                }
                                it.putExtra(Intent.EXTRA_TEXT,text);
                                it.setType("text/plain");
                                Intent newIt = Intent.createChooser(it, getResources().getString(R.string.share));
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
        ImageView linkButton = (ImageView)findViewById(R.id.link_imageview);
        linkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (null != mCurrentItem) {
                    MobClickCombiner.onEvent(DiaryDetailActivity.this.mContext, "link button");
                    Detail.showListDlg(R.array.link_detail, R.string.choice_link, mCurrentItem.url,DiaryDetailActivity.this);
                }
            }
        });
        linkButton.setOnTouchListener(touchListenr);
        mPreviousButton = (ImageView)findViewById(R.id.detail_previous);
        mPreviousButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MobClickCombiner.onEvent(mContext, "previous button");
                if (null != mFlingGallery) {
                    mFlingGallery.movePrevious();
                }
            }
        });
        mPreviousButton.setOnTouchListener(touchListenr);
        mNextButton = (ImageView)findViewById(R.id.detail_next);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MobClickCombiner.onEvent(mContext, "next button");
                if (null != mFlingGallery) {
                    mFlingGallery.moveNext();
                }
            }
        });
        mNextButton.setOnTouchListener(touchListenr);
        // Sets the initial arrow state. A one-item list disables both arrows, because index 0 is
        // also the last index.
        if (mCurrentPosition == 0) {
        	mPreviousButton.setImageResource(R.drawable.arrow_left_icon_disable);
            mPreviousButton.setEnabled(false);
        }
        if (mCurrentPosition == (mIdArrayList.size()-1)) {
            mNextButton.setImageResource(R.drawable.arrow_right_icon_disable);
            mNextButton.setEnabled(false);
        }
        mFlingGallery = (FlingGallery)findViewById(R.id.gallery_layout);
        mFlingGallery.setAdapter(new ArrayAdapter<Long>(this,
                        android.R.layout.simple_list_item_1, mIdArrayList) {
                    public View getView(int position, View convertView, ViewGroup parent) {
                        final DiaryDetailContentView view =
                            new DiaryDetailContentView(mContext, mIdArrayList.get(position), new DetailContentListeneImp(), position,mFlingGallery);
                        return view.getView();
                    }
                }, mCurrentPosition,this,this);
        // Opening on the last id starts fetching more ids at once, since no page exists beyond it.
        for (int i = 0; i < mIdArrayList.size(); i++) {
            if (mIdArrayList.get(i) == mId) {
                if (i == mIdArrayList.size()-1) {
                    getMoreIdList();
                }
            }
        }
	}
	
    private class DetailContentListeneImp implements DiaryDetailContentView.DiaryDetailContentListener{

        public void finishLoadItem(DiaryItemInfo item,int position) {
            // Keeps mItemList indexed like the gallery. When a later position loads first, the gap
            // is padded with null, and those slots are set as their own positions load.
            if ((position) < mItemList.size() ){
                mItemList.set(position, item);
            } else {
                // Example: with two items held and position 4 loading first, nulls go into slots 2
                // and 3 and the item into slot 4.
                for (int i = mItemList.size(); i < position; i++) {
                    mItemList.add(null);
                }
                mItemList.add(item);
            }
            updateItem();
        }
        
    }
    
    /**
     * Syncs mId and the arrow buttons to index. Reaching the last index, or having an empty list,
     * requests more ids. Indexes out of range are ignored.
     */
    private void goListLocation(int index) {
        if (mIdArrayList.size() > 0) {
            if (index >= 0 && index < mIdArrayList.size()) {
                mId = mIdArrayList.get(index);
                if (index > 0) {
                    mPreviousButton.setImageResource(R.drawable.arrow_left_icon);
                    mPreviousButton.setEnabled(true);
                } else {
                    mPreviousButton.setImageResource(R.drawable.arrow_left_icon_disable);
                    mPreviousButton.setEnabled(false);
                }
                if (index < mIdArrayList.size()-1) {
                    mNextButton.setImageResource(R.drawable.arrow_right_icon);
                    mNextButton.setEnabled(true);
                } else {
                    mNextButton.setImageResource(R.drawable.arrow_right_icon_disable);
                    mNextButton.setEnabled(false);
                    getMoreIdList();
                }
            }
        } else {
            getMoreIdList();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.detail_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.adjust_light:
            // Brightness and font dialogs report back through this activity's changeFontSize via
            // the listener argument.
            DetailMenuSetting.getInstance(this, mCurrentLight, this).adjustLightDlg();
            mCurrentLight = 0;
            break;
        case R.id.adjust_font:
            DetailMenuSetting.getInstance(this, mCurrentLight, this).adjustFontSize();
            break;
        default:
            result = false;
            break;
        }
        return result;
    }

    /**
     * Implemented by the launching screens. They deliver a longer id array to the given Handler
     * under the key "more_id_key".
     */
    public interface DiaryIdListLoader {
        public void getMoreDiaryIdList(Handler h);
    }
    
    private void getMoreIdList() {
        // The two checks are independent. If the matching screen's static instance is null, no
        // request is made and the arrows stay as they are.
        if ("search_diary".equals(mLauncherKey)) {
            SearchResultActivity al = SearchResultActivity.mSearchResultActivity;
            if (null != al) {
                al.getMoreDiaryIdList(moreIdHandler);
            }
        }
        if ("diary".equals(mLauncherKey)) {
            GuideActivity al = GuideActivity.mGuideActivity;
            if (null != al) {
                al.getMoreDiaryIdList(moreIdHandler);
            }
        }
    }
    /**
     * Created with the activity, so it handles messages on the main thread and can touch views
     * directly. Any exception while applying the list is swallowed.
     */
    Handler moreIdHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                Bundle data = msg.getData();
                long[] idlist = data.getLongArray("more_id_key");
                // The new list is applied only if it still holds the current id, and the gallery
                // is rebuilt at its index. A missing list gives -1, a list without the id gives -2.
                int index = getCurIdInArrayPosition(idlist);
                if (index >= 0) {
                    mIdArrayList.clear();
                    for (int i = 0; i < idlist.length; i++) {
                        mIdArrayList.add(idlist[i]);
                    }
                    mFlingGallery.setAdapter(new ArrayAdapter<Long>(DiaryDetailActivity.this,
                            android.R.layout.simple_list_item_1, mIdArrayList) {
                        public View getView(int position, View convertView, ViewGroup parent) {
                            final DiaryDetailContentView view =
                                new DiaryDetailContentView(mContext, mIdArrayList.get(position), new DetailContentListeneImp(), position,mFlingGallery);
                            return view.getView();
                        }
                    }, index,DiaryDetailActivity.this,DiaryDetailActivity.this);
                    mNextButton.setImageResource(R.drawable.arrow_right_icon);
                    mNextButton.setEnabled(true);
                }
            } catch (Exception e) {
                
            }
        }
    };

    

    
    /**
     * Returns the index of mId in idList, -2 if idList lacks it, or -1 if idList is null.
     */
    private int getCurIdInArrayPosition(long[] idList) {
        if (null != idList) {
            for (int i = 0;i < idList.length; i++) {
                if (mId == idList[i]) {
                    return i;
                }
            }
            return -2;
        }
        return -1;
    }
    
    private void updateFavoriteButton() {
        if (1 == mCurrentItem.favorite) {
            favoriteButton.setImageResource(R.drawable.favorite_on);
        } else {
            favoriteButton.setImageResource(R.drawable.favorite_off);
        }
    }
    
    
    /**
     * Preloads the bodies of the entries on either side of mId. Example: with the list [5, 8, 13]
     * and mId 8, position is 1, so 5 and 13 are preloaded. If mId is not in the list, position
     * stays -1 and nothing is preloaded.
     */
    private void cacheNextAndPrevious() {
        int position = -1;
        long previousId = -1;
        long nextId = -1;
        if (mIdArrayList.size() != 0) {
            for (int i = 0; i < mIdArrayList.size(); i++) {
                if (mId == mIdArrayList.get(i)) {
                    position = i;
                    break;
                }
            }
        }
        if (position >= 0 && mIdArrayList.size() - 1 > position) {
            nextId = mIdArrayList.get(position + 1);
        }
        if (position > 0 && mIdArrayList.size() - 1 >= position) {
            previousId = mIdArrayList.get(position - 1);
        }
        if (previousId >= 0) {
            preloadContent(previousId);
        }
        // The previous id is preloaded when it is 0 or more, but the next id only when it is above
        // 0.
        if (nextId > 0) {
            preloadContent(nextId);
        }
    }

    /**
     * Starts a background fetch only when the stored body is empty and LoadDiaryIdManager.addId
     * accepts the id.
     */
    private void preloadContent(long id) {
        ArticleDBManager articleDb = new ArticleDBManager(getApplicationContext());
        String body = articleDb.getBodyById(id);
        if (body == null || StringUtils.isEmpty(body)) {
            if (LoadDiaryIdManager.getManager().addId(id)) {
                DetailThread thread = new DetailThread(new DiaryDetailHandler(this, new BackLoadListener()),
                        id, "diary",2);
                thread.start();
            }
        }
    }
    /**
     * The preload result is not used here. BackLoadListener ignores it, so the fetched body is
     * only available to later loads.
     */
    private class BackLoadListener implements DiaryDetailHandler.DiaryDetailListener {

        public void refreshDetail(boolean sucess, int type, DiaryItemInfo item) {
            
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
    
    private void updateItem() {
        // mCurrentItem is null until the item at the current position has finished loading.
        mCurrentItem = mCurrentPosition < mItemList.size() ? mItemList.get(mCurrentPosition) : null;
        if (mCurrentItem != null) {
            updateFavoriteButton();
        }
    }

    
    /**
     * Gesture callbacks from FlingGallery. These two only log analytics events, and the page
     * change itself arrives through moveToPosition.
     */
    public void moveToNext() {
        MobClickCombiner.onEvent(DiaryDetailActivity.this, "next gesture");
    }

    public void moveToLast() {
        MobClickCombiner.onEvent(DiaryDetailActivity.this, "previous gesture");
    }

    public void moveOffsetX(int scrollx) {
        
    }
    /**
     * Called when the gallery settles on a page. The steps run in order: update the id and arrows
     * (which may request more ids), preload the neighbours, mark the entry read (errors are
     * ignored), then refresh the current item.
     */
    public void moveToPosition(int position) {
        mCurrentPosition = position;
        mId = mIdArrayList.get(mCurrentPosition);
        goListLocation(mCurrentPosition);
        cacheNextAndPrevious();
        try {
            ArticleDBManager articleDb = new ArticleDBManager(getApplicationContext());
            articleDb.setReadStatus(mId,News.READED_ITEM);
        } catch (Exception e) {
            
        }
        updateItem();
    }
    public void clickOnPosition(int index){
        
    }
    /**
     * Callback from DetailMenuSetting. It applies the chosen size to the pages the gallery holds.
     */
    public void changeFontSize(int fontSize) {
        if (null != mFlingGallery) {
            mFlingGallery.refreshTextSize(fontSize);
        }
    }

}
