/*
 * Feeds a news list in which header rows sit at the positions stored in mCategoryIndice and news
 * rows fill the rest. getVirtualViewItemIndex turns a list position into an item index by skipping
 * the headers above it. Read flags come from TableNews and are kept parallel to mItemList by
 * setItemList, addNewsItemInfo and clearList. In hot mode, rows show hotTime and, when the
 * auto-load-pic setting allows, a thumbnail. Thumbnails are bound through the inherited bindImage
 * and loaded by the two loader overrides, which use a per-item file named after originId.
 */
package com.draratia.android.news.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratia.android.common.app.IconAdapter;
import com.draratia.android.common.util.DigestUtils;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.news.GraphManager;
import com.draratia.android.news.News;
import com.draratia.android.news.R;
import com.draratia.android.news.data.NewsItemInfo;
import com.draratia.android.news.db.TableNews;

import java.util.ArrayList;
import java.util.List;

public class NewsAdapter extends IconAdapter<String, Long> {

  private boolean mLoadMore = true;
  private boolean mNeedRefresh = true;
  private boolean mIsLoading = false;
  /**
   * Hot mode switches the date shown to hotTime and allows thumbnails.
   */
  private boolean mIsHot = false;

  private int mCount = 0;

  private ArrayList<NewsItemInfo> mItemList = new ArrayList<NewsItemInfo>();
  private ArrayList<Integer> mItemReadList = new ArrayList<Integer>();
  private final GraphManager mGraphManager = new GraphManager();

  /**
   * List positions of the header rows. A negative entry means that header is absent, and entry i
   * takes its title from mCategoryNames.get(i).
   */
  private ArrayList<Integer> mCategoryIndice = new ArrayList<Integer>();
  private ArrayList<String> mCategoryNames = new ArrayList<String>();
  private final int mTopOffset = 0;
  private final Context mContext;
  private LayoutInflater mInflater;

  public NewsAdapter(Context context, boolean isHot) {
    super(true, R.drawable.list_default_pic, 0);
    mContext = context;
    mIsHot = isHot;
    mInflater = LayoutInflater.from(context);

    // default category names
    mCategoryNames.add(mContext.getString(R.string.today_news));
    mCategoryNames.add(mContext.getString(R.string.long_ago_news));
  }

  @Override
  public int getCount() {
    int count = 0;
    // Only non-negative header positions add a row, so an absent header neither takes a position
    // nor shifts items.
    for (int i = 0; i < mCategoryIndice.size(); i++) {
      if (mCategoryIndice.get(i).intValue() >= 0) {
        count++;
      }
    }
    return mItemList.size() + count;
  }

  @Override
  public Object getItem(int position) {
    Object o = null;
    if (position >= 0 && position < mItemList.size()) {
      o = mItemList.get(position);
    }
    return o;
  }

  @Override
  public long getItemId(int position) {
    long id = -1;
    if (position >= 0 && position < mItemList.size()) {
      id = mItemList.get(position).originId;
    }
    return id;
  }

  @Override
  public boolean isEnabled(int position) {
    // Header rows are disabled, so only news rows respond as items.
    return (checkCategoryIndex(position) < 0);
  }

  public static final int ITEM_TYPES_COUNT = 2;
  public static final int ITEM_TYPE_NORMAL = 0;
  public static final int ITEM_TYPE_CATEGORY = 1;

  @Override
  public int getViewTypeCount() {
    return ITEM_TYPES_COUNT;
  }

  @Override
  public int getItemViewType(int position) {
    // Two view types make the ListView hand back only a recycled view of the same type. That lets
    // getView trust the ViewHolder in the tag to have the fields for this row type.
    return (checkCategoryIndex(position) >= 0 ? ITEM_TYPE_CATEGORY : ITEM_TYPE_NORMAL);
  }

  // return category title name index
  private int checkCategoryIndex(int position) {
    int index = -1;
    for (int i = 0; i < mCategoryIndice.size(); i++) {
      if (position == mCategoryIndice.get(i).intValue()) {
        index = i;
        break;
      }
    }
    return index;
  }


  @Override
  public boolean areAllItemsEnabled() {
    return false;
  }

  static class ViewHolder {
    TextView title;
    TextView category;
    ImageView read;
    TextView date;
    TextView digest;
    ImageView image;
    TextView commentNumber;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    int cIndex = checkCategoryIndex(position);
    ViewHolder holder;
    // Only the holder fields for the inflated layout are filled; the other fields stay null.
    if (convertView == null) {
      holder = new ViewHolder();
      if (cIndex >= 0) {
        convertView = mInflater.inflate(R.layout.news_time_row, null);
        holder.category = (TextView) convertView.findViewById(R.id.time);
      } else {
        convertView = mInflater.inflate(R.layout.recent_row, null);
        holder.title = (TextView) convertView.findViewById(R.id.recent_title);
        holder.read = (ImageView) convertView.findViewById(R.id.read_status);
        holder.date = (TextView) convertView.findViewById(R.id.recent_date);
        holder.digest = (TextView) convertView.findViewById(R.id.recent_digest);
        holder.image = (ImageView) convertView.findViewById(R.id.search_list_image);
        holder.commentNumber = (TextView) convertView.findViewById(R.id.comment_number);
      }
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    if (cIndex >= 0) {
      holder.category.setText(mCategoryNames.get(cIndex));
    } else {
      // Converts the list position to an index in mItemList by skipping the headers that come
      // before it.
      final int index = getVirtualViewItemIndex(position, getTopOffset(), mCategoryIndice);
      if (index < mItemList.size() && index >= 0) {
        NewsItemInfo item = mItemList.get(index);
        holder.title.setText(item.title);

        // A flag of 1 gets the read style with a grey title. Any other value gets the unread
        // style.
        if (mItemReadList.get(index).intValue() == 1) { // 1 mean read
          holder.read.setImageResource(R.drawable.unbullet_blue);
          holder.title.setTextColor(0xff999999);
        } else {
          holder.read.setImageResource(R.drawable.bullet_blue);
          holder.title.setTextColor(0xff003860);
        }

        String date = null;
        if (mIsHot) {
          date = item.hotTime;
        } else {
          date = item.datetime;
        }
        // get month and day
        if (date.length() >= 16) {
          date = date.substring(5, 16);
        }
        holder.date.setText(date);

        final String url = item.thumbnailPic;
        // The thumbnail is shown only in hot mode, with the auto-load setting on, and when the URL
        // is non-empty.
        if (mIsHot && News.getAutoLoadPic(mContext)) {
          if (mItemList.get(index).thumbnailPic != null && mItemList.get(index).thumbnailPic.length() > 0) {
            holder.image.setVisibility(View.VISIBLE);
            // The cache key is the MD5 hex of the URL. originId is passed through to
            // loadImageLocal and loadImageRemote to name the stored file.
            bindImage(DigestUtils.md5Hex(url), url, holder.image, item.originId);
          } else {
            holder.image.setVisibility(View.GONE);
            holder.image.setTag(null);
          }
        } else {
          holder.image.setVisibility(View.GONE);
          holder.image.setTag(null);
        }

        holder.commentNumber.setText(String.format(mContext.getString(R.string.list_comment_number),
            mItemList.get(index).commentsNumber));

        // The digest is cut to 26 instead of 36 when a thumbnail is shown. The visibility was set
        // just above for this row.
        int digestLength = holder.image.getVisibility() == View.VISIBLE ? 26 : 36;
        holder.digest.setText(News.interString(mItemList.get(index).digest, digestLength));
      }
    }

    return convertView;
  }

  public int getTopOffset() {
    return mTopOffset;
  }

  public int getVirtualViewItemIndex(int index) {
    return getVirtualViewItemIndex(index, getTopOffset(), mCategoryIndice);
  }

  /**
   * The offset grows for each non-negative header that comes before index. Example: headers [0, 4]
   * make position 6 map to item 4 and position 3 map to item 2.
   */
  public static int getVirtualViewItemIndex(int index, int top_offset, List<Integer> categoryIndice) {
    int offset = top_offset;
    for (int i = 0; i < categoryIndice.size(); i++) {
      if (categoryIndice.get(i).intValue() >= 0 && index > categoryIndice.get(i)) {
        offset++;
      }
    }
    return index - offset;
  }

  public int getMCount() {
    return mCount;
  }

  public void setItemList(ArrayList<NewsItemInfo> list) {

    mItemList.clear();
    mItemReadList.clear();
    // mCount mirrors the list size and is what getMCount reports. getCount uses mItemList
    // directly.
    mCount = list.size();

    TableNews db = new TableNews(mContext.getApplicationContext());

    for (int i = 0; i < mCount; i++) {
      mItemList.add(list.get(i));
      mItemReadList.add(db.getIsRead(list.get(i).originId));
    }
  }

  /**
   * Appends one item with its read flag and leaves the header positions unchanged.
   */
  public void addNewsItemInfo(NewsItemInfo item) {
    mCount++;
    mItemList.add(item);
    TableNews db = new TableNews(mContext.getApplicationContext());
    mItemReadList.add(db.getIsRead(item.originId));
  }

  public void refreshReadStatus() {

    TableNews db = new TableNews(mContext.getApplicationContext());

    // Relies on mItemReadList having one entry per item, which the methods that fill the lists
    // keep true.
    for (int i = 0; i < mItemList.size(); i++) {
      mItemReadList.set(i, db.getIsRead(mItemList.get(i).originId));
    }
  }

  /**
   * Replaces the header positions with the ones given, in the same order.
   */
  public void setCategoryIndice(int[] categoryIndice) {
    mCategoryIndice.clear();
    for (int i = 0; i < categoryIndice.length; i++) {
      mCategoryIndice.add(categoryIndice[i]);
    }
  }

  public int[] getCategoryIndice() {
    // The result always has two slots. Slots with no stored header position stay -1.
    int[] list = new int[2];
    for (int i = 0; i < list.length; i++) {
      list[i] = -1;
    }
    for (int i = 0; i < mCategoryIndice.size(); i++) {
      list[i] = mCategoryIndice.get(i);
    }
    return list;
  }

  public void setNeedRefresh(boolean needRefresh) {
    mNeedRefresh = needRefresh;
  }

  public boolean getNeedRefresh() {
    return mNeedRefresh;
  }

  public void setLoading(boolean isLoading) {
    mIsLoading = isLoading;
  }

  public boolean getLoading() {
    return mIsLoading;
  }

  public void setLoadMore(boolean loadMore) {
    mLoadMore = loadMore;
  }

  public boolean getLoadMore() {
    return mLoadMore;
  }

  public void clearList() {
    mCount = 0;
    mItemList.clear();
    mItemReadList.clear();
    // Clearing the header positions as well means getCount returns 0 right after this call.
    mCategoryIndice.clear();
  }

  @Override
  protected Bitmap loadImageLocal(String url, String remote_url, Long originId) {
    Bitmap originBitmap = null;
    try {
      originBitmap = mGraphManager.getSinglePic(originId + ".png");
    } catch (Exception e) {
      // ignore, returns null
    }

    return originBitmap;
  }

  @Override
  protected Bitmap loadImageRemote(String url, String remote_url, Long originId) {
    Bitmap originBitmap = null;
    try {
      byte[] imageData = NetworkUtils.downLoadImage(remote_url);
      originBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
      mGraphManager.saveSinglePic(originBitmap, originId + ".png");
    } catch (Exception err) {
      // do nothing
    }
    return originBitmap;
  }

}
