/*
 * Shows recent news as one list per channel tab, switching a single list view between per-tab
 * adapters and keeping each tab's page offset, loading flags and scroll position in parallel
 * arrays indexed by the tab position. On start, a background thread reads up to COUNT cached items
 * per channel from TableNews, fills the adapters, and then update(true) requests the first network
 * page. Each network response reaches mNewsHandler as JSON. An InnerThread parses and stores it,
 * and an InnerHandler adds the items to the adapter, places the "today"/"earlier" section headers
 * and sets the load-more footer. Parsed ids are queued in mNeedLoadIdList for background body
 * downloads, which startBackupLoading runs one at a time. SaveDetailHandler starts the next pass
 * after each download.
 */
package com.draratia.android.news.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draratia.android.common.app.IconActivity;
import com.draratia.android.common.ui.tab.ScrollTabControl;
import com.draratia.android.common.util.AppAlert;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.StringUtils;
import com.draratia.android.news.News;
import com.draratia.android.news.R;
import com.draratia.android.news.adapter.NewsAdapter;
import com.draratia.android.news.data.LoadNewsIdManager;
import com.draratia.android.news.data.NewsItemInfo;
import com.draratia.android.news.db.TableNews;
import com.draratia.android.news.handler.NewsDetailHandler;
import com.draratia.android.news.network.ThreadHandler;
import com.draratia.android.news.thread.ChannelNewsThread;
import com.draratia.android.news.thread.DetailThread;
import com.draratia.android.news.view.NewsListView;
import com.draratia.android.news.view.PullListListener;
import com.draratia.android.news.view.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecentActivity extends IconActivity implements
		ScrollTabControl.ScrollTabControlListener, NewsDetailActivity.NewsIdListLoader,
		PullListListener {

	private TextView mLoadMore;
	private NewsListView mRecentList;
	private PullToRefreshListView mPullList;
	private View mLoadMoreView;
	/**
	 * One adapter per tab, indexed by tab position; index 0 is built with true and dates its items
	 * by hotTime instead of datetime.
	 */
	private NewsAdapter[] mChannelNewsAdapter;
	/**
	 * True while the first list row is visible; onResume then scrolls back to the top.
	 */
	private boolean mIsFirstVisible = false;
	/**
	 * Lets onResume skip the read-status refresh on the resume that follows onCreate.
	 */
	private boolean mIsInit = true;
	private ChannelNewsThread mChannelNewsThread;
	private String mLoadChannel;
	/**
	 * Per tab, the number of items parsed from the network, sent as the offset of the next page
	 * request; pullToRefresh resets it to 0.
	 */
	private int[] mOffsetForChannel;
	/**
	 * Per tab, true when the last page held no items, which stops automatic loading in onScroll.
	 */
	private boolean[] mIsEndList;
	/**
	 * Per tab, true once update has run for it; update starts a request only while this is false,
	 * so callers clear it to ask for a page.
	 */
	private boolean[] mInitUpdate;
	/**
	 * Per tab, true from the start of a request until InnerHandler handles its result; guards
	 * against overlapping requests.
	 */
	private boolean[] mIsLoading;
	/**
	 * True while a chain of background detail downloads runs, so InnerHandler does not start a
	 * second chain.
	 */
	private boolean mIsBackupLoading = false;
	/**
	 * Per tab, {first visible position, top offset in pixels}, restored by update on a tab switch;
	 * {1, 0} is the first row after the header at position 0.
	 */
	private int[][] mListY;
	/**
	 * Tells update to put the current tab's adapter on the list view.
	 */
	private boolean mNeedChangeList = true;
	/**
	 * Set when a page fails; onScroll then does not request more until a scroll that does not
	 * reach the bottom clears it.
	 */
	private boolean mErrorNet = false;
	private boolean mTabChange = false;
	/**
	 * Page size for both network requests and the cache query.
	 */
	private final int COUNT = 20;
	private boolean mNeedShowOfflineDone = false;
	/**
	 * Per tab: mNewsHandler clears it and InnerThread sets it for each parsed item, so after a
	 * load it is true only if the page had items; the load-more paths also set it before calling
	 * update.
	 */
	private final boolean mNeedLoadMore[] = { false, false, false, false,
			false, false };
	/**
	 * True only during the update call made by pullToRefresh.
	 */
	private boolean mButtonRefresh = false;
	/**
	 * Count of loads in flight, changed only through getShowProgressBar.
	 */
	private int mShowProgressBar = 0;
	/**
	 * Index of the selected tab, used for every per-tab array.
	 */
	private int mNewsFlag = 0;
	/**
	 * Ids parsed from pages that wait for a body download; every access locks the list itself,
	 * because InnerThread and the backup thread both use it.
	 */
	private final ArrayList<Long> mNeedLoadIdList = new ArrayList<Long>();
	/**
	 * Splash counter value at which feedbackTip shows its dialog.
	 */
	private final int FEEDBACKTIME = 5;
	private final String BUNDLE_SUCCESS = "success";
	private final String BUNDLE_FLAG = "flag";
	/**
	 * Per tab, the first visible item; a refreshed list jumps to the top only when this is 0.
	 */
	private int[] mCurrentListSelection = { 0, 0, 0, 0, 0 };
	/**
	 * Analytics event name per tab, indexed like the tabs.
	 */
	private String[] mUmengEventName = { "hot_tab", "market_tab", "finance_tab",
			"police_tab", "land_tab" };
	private ImageButton mSearchButton;
	private ImageButton mFavoriteButton;
	private ScrollTabControl mUpTab;
	/**
	 * Static reference set in init to the most recently created instance.
	 */
	public static RecentActivity mRecentActivity;
	/**
	 * Receives each page response with the JSON under "handler_data" and the tab index under
	 * "flag".
	 */
	private final ThreadHandler mNewsHandler = new ThreadHandler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			String json = b.getString("handler_data");
			int flag = b.getInt("flag");

			// Resets these before parsing so that InnerThread, which flips them for each item,
			// leaves them showing whether this page had any items.
			mNeedLoadMore[flag] = false;
			mErrorNet = false;
			mIsEndList[flag] = true;
			// Parsing and database inserts run on a separate thread; a fresh InnerHandler per
			// response keeps each page's item list apart.
			InnerThread innerThread = new InnerThread(new InnerHandler(), flag,
					json, b);
			innerThread.start();
		}

	};

	/**
	 * Applies one parsed page to its tab's adapter and list state. InnerThread stores the item
	 * list with refreshItemList before it sends the message that handleMessage reads.
	 */
	private class InnerHandler extends android.os.Handler {

		/**
		 * Items of this handler's page, possibly partial when parsing failed.
		 */
		private ArrayList<NewsItemInfo> mItemList = null;

		public void refreshItemList(ArrayList<NewsItemInfo> il) {
			mItemList = il;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			boolean success = msg.getData().getBoolean(BUNDLE_SUCCESS);
			int flag = msg.getData().getInt(BUNDLE_FLAG);

			// Balances the +1 that update added when the request started.
			getShowProgressBar(-1, false);
			mChannelNewsAdapter[flag].setLoading(false);
			mIsLoading[flag] = false;
			mPullList.onRefreshComplete();

			// Failed page: none of the parsed items are added, and the adapter's need-refresh flag
			// stays set, so the next successful page still clears the list.
			if (!success) {
				Toast.makeText(RecentActivity.this, R.string.error_load,
						Toast.LENGTH_SHORT).show();
				mErrorNet = true;
				// A failed pull-to-refresh still moves the list, or the saved position of a tab
				// not on screen, back to the top.
				if (mChannelNewsAdapter[flag].getNeedRefresh()) {
					if (flag == mNewsFlag) {
						mRecentList.setSelection(0);
					} else {
						mListY[flag][0] = 1;
						mListY[flag][1] = 0;
					}
				}

			} else { // success
				// After a pull-to-refresh the old rows are dropped here before the new page is
				// added.
				boolean needRefresh = false;

				if (mChannelNewsAdapter[flag].getNeedRefresh()) {
					needRefresh = true;
					mChannelNewsAdapter[flag].clearList();
					mChannelNewsAdapter[flag].setNeedRefresh(false);
				}

				if (mErrorNet == false) {
					// The page had items, so more may exist: the footer is shown for the visible
					// tab; an empty page hides it.
					if (mNeedLoadMore[flag]) {
						mChannelNewsAdapter[flag].setLoadMore(true);
						mNeedLoadMore[flag] = false;
						if (flag == mNewsFlag) {
							if (mChannelNewsAdapter[flag].getLoadMore())
								mLoadMore.setVisibility(View.VISIBLE);
						}
					} else {
						mChannelNewsAdapter[flag].setLoadMore(false);
						if (flag == mNewsFlag) {
							mLoadMore.setVisibility(View.GONE);
						}
					}

					if (flag <= mChannelNewsAdapter.length) {
						// update the "today" / "earlier" section indices with the new items
						int[] showList = mChannelNewsAdapter[flag]
								.getCategoryIndice();
						boolean[] hasNews = { false, false };
						// mOffsetForChannel already counts this whole page, so offset - size + i
						// is item i's index among all items fetched for the tab.
						for (int i = 0; i < mItemList.size(); i++) {
							String datetime = mItemList.get(i).datetime;
							if (flag == 0) {
								datetime = mItemList.get(i).hotTime;
							}
							// Any "today" item puts the today header at position 0.
							if (News.isToday(datetime)) {
								showList[0] = 0;
								hasNews[0] = true;
							} else {
								// Only the first older item places the "earlier" header, shifted
								// by one when a today header sits above; e.g. offset 20 after a
								// 20-item page whose first 5 items are today gives 20 - 20 + 5 + 1
								// = 6.
								if (showList[1] == -1) {
									if (showList[0] == 0) {
										showList[1] = mOffsetForChannel[flag]
												- mItemList.size() + i + 1;
									} else {
										showList[1] = mOffsetForChannel[flag]
												- mItemList.size() + i;
									}
								}
								hasNews[1] = true;
							}

							mChannelNewsAdapter[flag].addNewsItemInfo(mItemList
									.get(i));
						}
						// On a refreshed list a kind with no items in this page is -1; a section
						// header set by an earlier page stays while its items do.
						if (needRefresh && hasNews[0] == false) {
							showList[0] = -1;
						}
						if (needRefresh && hasNews[1] == false) {
							showList[1] = -1;
						}
						mChannelNewsAdapter[flag].setCategoryIndice(showList);
					}

					// Starts the background body downloads once, if the setting allows it; the
					// chain then sustains itself through SaveDetailHandler.
					if (!mIsBackupLoading && News.getBackupLoadDetail(RecentActivity.this)) {
						mIsBackupLoading = true;
						startBackupLoading();
					}
				}

				mChannelNewsAdapter[flag].notifyDataSetChanged();
				// After a refresh the list returns to the top only if the user was already at the
				// first item.
				if (needRefresh) {
					if (mCurrentListSelection[flag] == 0) {
						if (flag == mNewsFlag) {
							mRecentList.setSelection(0);
						} else {
							mListY[flag][0] = 1;
							mListY[flag][1] = 0;
						}
					}
				}
				AppAlert.actionAlerts(RecentActivity.this,
						getString(R.string.confirm), getString(R.string.cancel));

				// An open detail screen that asked for more ids through getMoreNewsIdList gets the
				// current tab's full id list under "more_id_key".
				if (mDetailHandler != null) {
					long[] idList = sendMsgToDetail();
					if (idList != null) {
						Message msgToDetail = new Message();
						Bundle bundle = new Bundle();
						bundle.putLongArray("more_id_key", idList);
						msgToDetail.setData(bundle);
						mDetailHandler.sendMessage(msgToDetail);
					}
				}
			}

			// Runs on success and failure alike, replacing the loading text that update set.
			mLoadMore.setText(getString(R.string.click_to_load_more));
		}
	}

	/**
	 * Parses one JSON page into NewsItemInfo objects, stores each in TableNews and always reports
	 * back to its InnerHandler.
	 */
	private class InnerThread extends Thread {
		private final InnerHandler mHandler;
		private final String mContent;
		private final int mFlag;
		private final Bundle mBundle;

		public InnerThread(InnerHandler handler, int flag, String content,
				Bundle b) {
			mHandler = handler;
			mFlag = flag;
			mContent = content;
			mBundle = b;
		}

		@Override
		public void run() {
			boolean success = false;
			ArrayList<NewsItemInfo> itemList = new ArrayList<NewsItemInfo>();
			try {
				// The response must be an object whose "data" member is an array; anything else
				// throws and the page counts as failed.
				JSONObject json = new JSONObject(mContent);
				AppAlert.checkData(json);
				JSONArray array = json.getJSONArray("data");
				AppAlert.checkData(json);
				int length = array.length();
				String tmpCity = mBundle.getString("handler_city");
				String tmpChannel = mBundle.getString("handler_channel");
				for (int i = 0; i < length; i++) {
					NewsItemInfo item = new NewsItemInfo();
					JSONObject obj = array.getJSONObject(i);
					// JSONObject.get throws when the key is missing, so each item needs id,
					// datetime, digest, title and source, while the picture and hot_time keys are
					// optional through has().
					Object tmp = obj.get("id");
					if (tmp != null) {
						// The id is also queued for the background body download.
						item.originId = Long.parseLong(tmp.toString());
						synchronized (mNeedLoadIdList) {
							mNeedLoadIdList.add(Long.parseLong(tmp.toString()));
						}
					}
					tmp = obj.get("datetime");
					if (tmp != null) {
						item.datetime = tmp.toString();
					}
					tmp = obj.get("digest");
					if (tmp != null) {
						item.digest = tmp.toString();
					}
					tmp = obj.get("title");
					if (tmp != null) {
						item.title = tmp.toString();
					}
					tmp = obj.get("source");
					if (tmp != null) {
						item.source = tmp.toString();
					}
					if (obj.has("original_pic")) {
						item.originPic = obj.get("original_pic").toString();
					}
					if (obj.has("bmiddle_pic")) {
						item.bmiddlePic = obj.get("bmiddle_pic").toString();
					}
					if (obj.has("thumbnail_pic")) {
						item.thumbnailPic = obj.get("thumbnail_pic").toString();
					}
					if (obj.has("hot_time")) {
						item.hotTime = obj.get("hot_time").toString();
					}
					// isNull is true for a missing key or a JSON null, so the count is optional.
					if (!obj.isNull("comments_number")) {
						item.commentsNumber = obj.getInt("comments_number");
					}
					// Updated per item, so a page that fails halfway still advances the offset by
					// the items parsed before the error.
					mOffsetForChannel[mFlag]++;
					mNeedLoadMore[mFlag] = true;
					mIsEndList[mFlag] = false;
					TableNews tableNews = new TableNews(
							getApplicationContext());
					// Keeps the read mark of a row already stored under this id before the row is
					// written again.
					NewsItemInfo insertTmp = tableNews.getNewsItemInfoById(item.originId);
					if (insertTmp != null) {
						item.isRead = insertTmp.isRead;
					}
					tableNews.insertItem(item, tmpCity, tmpChannel);
					itemList.add(item);
				}
				success = true;
			} catch (Exception e) {
			} finally {
				// Always reports, with success false on any exception, so the loading flags set by
				// update are cleared either way.
				mHandler.refreshItemList(itemList);
				Bundle b = new Bundle();
				b.putBoolean(BUNDLE_SUCCESS, success);
				b.putInt(BUNDLE_FLAG, mFlag);
				Message msg = new Message();
				msg.setData(b);
				mHandler.sendMessage(msg);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The whole screen setup, including the list, runs from init through feedbackTip.
		init(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void init(Context context) {
		// Published before setup, so it refers to this instance even while the views are still
		// being built.
		mRecentActivity = this;
		MobClickCombiner.onEvent(this, "recent_tab");

		setContentView(R.layout.recent);

		mUpTab = (ScrollTabControl) findViewById(R.id.uptab_gridview);
		// Tab labels come from the same array that sets the channel count and the channel names
		// sent to the server.
		mUpTab.setTabContent(context.getResources().getStringArray(
				R.array.uptab_value), R.drawable.recent_tab, 18, getResources()
				.getColor(R.color.recent_tab_unselect),
				getResources().getColor(R.color.recent_tab_select), this);
		mSearchButton = (ImageButton) findViewById(R.id.search);
		mSearchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MobClickCombiner.onEvent(RecentActivity.this,
						"recent_search");
				Bundle b = new Bundle();
				// Tells SearchActivity that it was opened from this screen.
				b.putString("flag", "search_recent");
				Intent intent = new Intent(RecentActivity.this,
						SearchActivity.class);
				intent.putExtras(b);
				startActivity(intent);
			}
		});

		mFavoriteButton = (ImageButton) findViewById(R.id.favorite);
		mFavoriteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putInt("favorite_tab", FavoriteActivity.TAB_NEWS);
				Intent intent = new Intent(RecentActivity.this,
						FavoriteActivity.class);
				intent.putExtras(b);
				startActivity(intent);
			}
		});

		// Tab 0 starts selected, so its event is logged here; scrollTabControl logs later
		// switches.
		MobClickCombiner.onEvent(this, mUmengEventName[0]);

		// feedbackTip ends by calling initRecentList, which builds the lists.
		feedbackTip();
	}

	private void feedbackTip() {
		int splashTime = News.getSplashTime(this);
		// The dialog shows once: counts 0 to 4 are raised by one here, 5 shows the dialog and
		// saves 6, and from then on this method leaves the count alone.
		if (FEEDBACKTIME == splashTime) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.feed_back_info);

			builder.setTitle(R.string.tip);

			builder.setPositiveButton(R.string.feed_back_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							startActivity(new Intent(RecentActivity.this,
									FeedbackActivity.class));
						}
					});

			builder.setNegativeButton(R.string.feed_back_no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
			News.saveSplashTime(RecentActivity.this, splashTime + 1);
		} else {
			if (splashTime < FEEDBACKTIME) {
				News.saveSplashTime(RecentActivity.this, splashTime + 1);
			}
		}
		// Called on every path, whether or not the dialog is shown.
		initRecentList();
	}

	private void initRecentList() {
		// The channel count sizes every per-tab array, and the names select each channel's cache
		// rows and requests.
		final String[] channelName = getResources().getStringArray(
				R.array.uptab_value);
		final int channelNumber = channelName.length;
		mChannelNewsAdapter = new NewsAdapter[channelNumber];
		mOffsetForChannel = new int[channelNumber];
		mIsEndList = new boolean[channelNumber];
		mInitUpdate = new boolean[channelNumber];
		mIsLoading = new boolean[channelNumber];
		for (int i = 0; i < channelNumber; i++) {
			mIsEndList[i] = false;
			mInitUpdate[i] = false;
			mIsLoading[i] = false;
		}

		mListY = new int[channelNumber][2];
		for (int i = 0; i < channelNumber; i++) {
			// Channel 0 gets the adapter built with true, matching its use of hotTime.
			if (i == 0) {
				mChannelNewsAdapter[i] = new NewsAdapter(this, true);
			} else {
				mChannelNewsAdapter[i] = new NewsAdapter(this, false);
			}
			setLifeCycleMonitor(mChannelNewsAdapter[i]);
			mOffsetForChannel[i] = 0;
			mListY[i][0] = 1;
			mListY[i][1] = 0;

		}

		mPullList = (PullToRefreshListView) findViewById(R.id.recent_list);
		// The hidden header takes position 0, which is why click positions are shifted by one and
		// saved positions start at 1.
		mPullList.setPullRefresh(RecentActivity.this, 0);
		mRecentList = mPullList.getAdapterView();

//		add default head view
		mHeadView = LayoutInflater.from(RecentActivity.this).inflate(R.layout.list_head_refresh, null);
		mHeadView.setVisibility(View.GONE);
		mRecentList.addHeaderView(mHeadView, null, false);
		mRecentList.setFlingGallery(mHeadView, RecentActivity.this, 0);

		mLoadMoreView = LinearLayout.inflate(getApplicationContext(),
				R.layout.load_more_row, null);
		// Clearing mInitUpdate lets update start the next page unless one is already loading.
		mLoadMoreView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mInitUpdate[mNewsFlag] = false;
				if (mIsLoading[mNewsFlag] == false) {
					mNeedLoadMore[mNewsFlag] = true;
					update(false);
				}
			}
		});
		mLoadMore = ((TextView) mLoadMoreView.findViewById(R.id.load_more));
		mLoadMore.setText(getString(R.string.loading_more));
		mRecentList.addFooterView(mLoadMoreView);

		mRecentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				long[] idList;
				long currentId = 0;
				// position - 1 skips the list header
				int index = mChannelNewsAdapter[mNewsFlag]
						.getVirtualViewItemIndex(position - 1);
				// The adapter turns the row position into the index passed to getItem; a null item
				// ignores the click.
				NewsItemInfo item = (NewsItemInfo) mChannelNewsAdapter[mNewsFlag]
						.getItem(index);
				if (item != null) {
					currentId = item.originId;

					item.isRead = 1;
					// Ids of all current rows, which the detail screen receives; slots for null
					// items stay 0 at the end.
					idList = new long[mChannelNewsAdapter[mNewsFlag].getMCount()];
					int idListStart = 0;
					for (int i = 0; i < idList.length; i++) {
						NewsItemInfo itemInf = (NewsItemInfo) mChannelNewsAdapter[mNewsFlag]
								.getItem(i);
						if (itemInf != null) {
							idList[idListStart++] = itemInf.originId;
						}
					}
					// The English channel name is saved only when that array has an entry for the
					// tab.
					String[] channelNameEn = getResources().getStringArray(
							R.array.uptab_value_en);
					if (mNewsFlag < channelNameEn.length) {
						News.saveCurrentChannel(
								 RecentActivity.this,
								channelNameEn[mNewsFlag]);
					}
					TableNews tableNews = new TableNews(
									getApplicationContext());
					// Marks the row read both in memory and in the table, so the mark survives a
					// reload.
					tableNews.setReadById(currentId, 1);
					Intent intent = new Intent(RecentActivity.this,
							NewsDetailActivity.class);
					intent.putExtra("id", currentId);
					intent.putExtra("id_list", idList);
					intent.putExtra("detail_launcher_key", "recent");
					startActivity(intent);
				}
			}
		});
		
		TextView recentTitle = (TextView) findViewById(R.id.recent_title);
		recentTitle.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mRecentList.setSelection(0);
				// Returning false lets the title still handle the touch after the jump to the top.
				return false;
			}
		});
		mRecentList.setAdapter(mChannelNewsAdapter[0]);
		final ArrayList<ArrayList<NewsItemInfo>> listArrayList = new ArrayList<ArrayList<NewsItemInfo>>();
		// Reads the cache off the UI thread; the UI part runs only after every channel's list has
		// been added, so listArrayList is complete when read.
		Thread initThread = new Thread() {
			@Override
			public void run() {
				final TableNews tableNews = new TableNews(getApplicationContext());
				for (int i = 0; i < channelNumber; i++) {
					// The third argument is true only for channel 0.
					listArrayList.add(tableNews.getNewsItemInfoByChannel(channelName[i], 
							COUNT, (i == 0)));
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < channelNumber; i++) {
							// Section indices {today header, earlier header}, -1 for none; the
							// scan stops at the first older item.
							int[] showList = { -1, -1 };
							for (int j = 0; j < listArrayList.get(i).size(); j++) {
								String datetime = listArrayList.get(i).get(j).datetime;
								if (i == 0) {
									datetime = listArrayList.get(i).get(j).hotTime;
								}

								if (News.isToday(datetime)) {
									showList[0] = 0;
								} else {
									// With no today items the earlier header sits at j (0 here);
									// otherwise it is j + 1, e.g. 3 today items then an older one
									// gives {0, 4}.
									if (showList[0] == -1) {
										showList[1] = j;
									} else {
										showList[1] = j + 1;
									}
									break;
								}
							}

							mChannelNewsAdapter[i].setCategoryIndice(showList);
							mChannelNewsAdapter[i]
									.setItemList(listArrayList.get(i));
							mChannelNewsAdapter[i].notifyDataSetChanged();
						}
						// Cached rows are shown first; this then requests the first network page
						// of tab 0.
						update(true);
					}
				});
			}
		};
		initThread.start();
	}

	private void update(boolean isFirst) {
		boolean refresh = false;
		String[] channelName = getResources().getStringArray(R.array.uptab_value);

		// Set by tab switches and pull-to-refresh so the list view shows the selected tab's
		// adapter.
		if (mNeedChangeList) {
			mNeedChangeList = false;
			mRecentList.setAdapter(mChannelNewsAdapter[mNewsFlag]);
		}

		if (isFirst) {
			mRecentList.setSelection(0);
		}

		// Because mInitUpdate true forces false below and false already forces true here, a
		// request starts exactly when mInitUpdate is false for the tab.
		if (mButtonRefresh || mNeedLoadMore[mNewsFlag]
				|| mInitUpdate[mNewsFlag] == false) {
			refresh = true;
		}

		if (mInitUpdate[mNewsFlag]) {
			refresh = false;
		}

		// Restores where the user left this tab, from values onScroll saved.
		if (mTabChange) {
			mRecentList.setSelectionFromTop(mListY[mNewsFlag][0],
					mListY[mNewsFlag][1]);
			mTabChange = false;
		}

		if (refresh && mIsLoading[mNewsFlag] == false) {
			mIsLoading[mNewsFlag] = true;
			// Undone in InnerHandler when the result arrives.
			getShowProgressBar(1, false);
			mLoadChannel = channelName[mNewsFlag];
			mChannelNewsAdapter[mNewsFlag].setLoading(true);
			mLoadMore.setText(getString(R.string.loading_more));
			// Asks for COUNT items starting at the tab's offset; the answer comes back to
			// mNewsHandler with this tab index.
			mChannelNewsThread = new ChannelNewsThread(mNewsHandler,
					mLoadChannel, mOffsetForChannel[mNewsFlag], COUNT,
					mNewsFlag, RecentActivity.this);
			mChannelNewsThread.start();
		}

		// Later switches back to this tab reuse its adapter instead of reloading.
		mInitUpdate[mNewsFlag] = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		MobClickCombiner.onPause(this);
	}

	// Returns the pending load count when isGet, otherwise adds value to it and returns 0.
	private synchronized int getShowProgressBar(int value, boolean isGet) {
		if (isGet) {
			return mShowProgressBar;
		} else {
			mShowProgressBar = mShowProgressBar + value;
			return 0;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobClickCombiner.onResume(this);
		// Re-reads read marks, which may have changed in the detail screen, except on the first
		// resume.
		if (mIsInit == false && mChannelNewsAdapter != null
				&& mChannelNewsAdapter.length > mNewsFlag) {
			mChannelNewsAdapter[mNewsFlag].refreshReadStatus();
			mChannelNewsAdapter[mNewsFlag].notifyDataSetChanged();
		}
		// A list left at the top is kept at the top unless a load is running.
		if (mIsFirstVisible) {
			if (mIsLoading[mNewsFlag] != true) {
				goFirstList(mNewsFlag);
			}
		}
		mIsInit = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reports every key press as unhandled and skips the superclass handling.
		return false;
	}

	@Override
	public void scrollTabControl(int item) {
		// Reselecting the current tab does nothing.
		if (item != mNewsFlag) {
			MobClickCombiner.onEvent(this, mUmengEventName[item]);
			mNewsFlag = item;
			// These flags make update swap adapters and restore this tab's saved scroll position.
			mTabChange = true;
			mNeedChangeList = true;
			if (mChannelNewsAdapter[mNewsFlag].getLoadMore()) {
				mLoadMore.setVisibility(View.VISIBLE);
			} else {
				mLoadMore.setVisibility(View.GONE);
			}
			update(false);
		}
	}

	@Override
	public void pullToRefresh(int flag) {
		// Ignored while a load of this channel runs; that load completes the pull.
		if (mIsLoading[mNewsFlag]) {
			return;
		}
		// Resets the tab to its first page: offset 0, and the adapter will clear its rows when the
		// new page arrives.
		mInitUpdate[mNewsFlag] = false;
		mNeedChangeList = true;
		mIsEndList[mNewsFlag] = false;
		mOffsetForChannel[mNewsFlag] = 0;
		mButtonRefresh = true;
		if (mChannelNewsAdapter[mNewsFlag] != null) {
			mChannelNewsAdapter[mNewsFlag].setNeedRefresh(true);
		}
		update(false);
		// The forced-refresh flag applies only to the update call above.
		mButtonRefresh = false;
	}

	@Override
	public void goFirstList(int flag) {
		mRecentList.setSelection(0);
	}
	private View mHeadView;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (firstVisibleItem == 0) {
			mIsFirstVisible = true;
		} else {
			mIsFirstVisible = false;
		}
		mCurrentListSelection[mNewsFlag] = firstVisibleItem;
		// Saved on every scroll so a tab switch can return to the same row and pixel offset.
		mListY[mNewsFlag][0] = mRecentList.getFirstVisiblePosition();
		View v = mRecentList.getChildAt(0);
		mListY[mNewsFlag][1] = (v == null) ? 0 : v.getTop();

		boolean autoLoad = News.getAutoLoad(this);
		if (autoLoad) {
			// Auto-load fires when the last row is visible, e.g. total 22, first 15, visible 7;
			// empty lists, ended lists and running loads are skipped.
			if (totalItemCount > 0
					&& totalItemCount == firstVisibleItem + visibleItemCount
					&& mIsEndList[mNewsFlag] == false
					&& mIsLoading[mNewsFlag] == false) {
				mInitUpdate[mNewsFlag] = false;
				mNeedLoadMore[mNewsFlag] = true;
				// After a failure the flags are set but no request starts; the else branch clears
				// mErrorNet on a later scroll so the next arrival at the bottom retries.
				if (mErrorNet == false) {
					update(false);
				}
			} else {
				mErrorNet = false;
			}
		}
	}

	private Handler mDetailHandler = null;
	@Override
	public void getMoreNewsIdList(Handler handler) {
		try {
			// Stored so InnerHandler sends the detail screen the id list after each successful
			// page.
			mDetailHandler = handler;
			mInitUpdate[mNewsFlag] = false;
			if (mIsLoading[mNewsFlag] == false) {
				mNeedLoadMore[mNewsFlag] = true;
				update(false);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Builds the origin ids of the current tab's rows, with trailing zeros for null items; it
	 * always returns an array.
	 */
	private long[] sendMsgToDetail() {
		long[] idList;
		idList = new long[mChannelNewsAdapter[mNewsFlag].getMCount()];
		int idListStart = 0;
		for (int i = 0; i < idList.length; i++) {
			NewsItemInfo itemInf = (NewsItemInfo) mChannelNewsAdapter[mNewsFlag]
					.getItem(i);
			if (itemInf != null) {
				idList[idListStart++] = itemInf.originId;
			}
		}

		return idList;
	}

	/**
	 * After each detail download, successful or not, starts the next backup pass while the setting
	 * stays on, so bodies download one after another.
	 */
	private class SaveDetailHandler implements NewsDetailHandler.NewsDetailListener {
		@Override
		public void refreshDetail(boolean success, int commentsNumber,
				NewsItemInfo item) {
			if (News.getBackupLoadDetail(RecentActivity.this)) {
				startBackupLoading();
			}
		}
	}

	private void startBackupLoading() {
		// Created on the calling thread's looper; each message starts a DetailThread for one id.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle b = msg.getData();
				long id = b.getLong("id");
				DetailThread thread = new DetailThread(new NewsDetailHandler(
						RecentActivity.this, new SaveDetailHandler()), id, "news",
						1);
				thread.start();

				// Cleared when a pass finds nothing left to download.
				mNeedShowOfflineDone = true;
			}
		};

		Thread threadForBack = new Thread() {
			@Override
			public void run() {
				boolean needLoad = true;
				// Held over the scan and the clear, so ids a page adds meanwhile wait for the next pass.
				synchronized (mNeedLoadIdList) {
					int size = mNeedLoadIdList.size();
					for (int i = 0; i < size; i++) {
						long id = mNeedLoadIdList.get(i);
						// LoadNewsIdManager's answer decides whether an id without a stored body
						// is downloaded or skipped.
						needLoad = LoadNewsIdManager.getManager().addId(id);
						NewsItemInfo itemInf;
						TableNews tableNews = new TableNews(
								getApplicationContext());
						itemInf = tableNews.getNewsItemInfoById(id);

						// Rows that already have a body are passed over.
						if ((itemInf != null) && (!StringUtils.isEmpty(itemInf.body))) {
							// body already stored, nothing to download
						} else if (needLoad) {
							Bundle b = new Bundle();
							b.putLong("id", id);
							Message message = new Message();
							message.setData(b);
							handler.sendMessage(message);
							// At most one download per pass; the list is left as is, so the next
							// pass started from SaveDetailHandler scans it again from the start.
							return;
						}
					}

					// Reached only when the whole list was scanned without a download, which ends
					// the chain.
					mNeedLoadIdList.clear();
					LoadNewsIdManager.getManager().removeIdAll();
					// Lets the next successful page start a new chain.
					mIsBackupLoading = false;
					if (mNeedShowOfflineDone) {
						mNeedShowOfflineDone = false;
					}
				}
			}
		};
		threadForBack.start();
	}
}
