/*
 * Shows paged search results for either news or diary entries, chosen by the "flag" extra.
 * onCreate picks the matching adapter and asks for the first page through updateResult, which
 * starts a SearchThread whose reply goes to one of two ThreadHandler fields; each handler parses
 * the JSON, appends rows, advances offset by the page length and clears loading. Later pages are
 * requested by tapping the last row, by an idle scroll at the bottom when auto-load is on, or by a
 * detail screen through getMoreNewsIdList or getMoreDiaryIdList. Those two calls store the detail
 * screen's handler, and after each page the full id list is sent back to it. All of these paths
 * share offset, loading and mIsEnd.
 */
package com.draratia.android.news.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.draratia.android.common.thread.ThreadConstants;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.StringUtils;
import com.draratia.android.news.News;
import com.draratia.android.news.R;
import com.draratia.android.news.adapter.DiaryResultAdapter;
import com.draratia.android.news.adapter.EmptyAdapter;
import com.draratia.android.news.adapter.NewsResultAdapter;
import com.draratia.android.news.data.NewsItemInfo;
import com.draratia.android.news.db.TableNews;
import com.draratia.android.news.network.ThreadHandler;
import com.draratia.android.news.thread.SearchThread;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultActivity extends Activity implements
		NewsDetailActivity.NewsIdListLoader, DiaryDetailActivity.DiaryIdListLoader {

	/**
	 * Index of the next result to request. It grows by the number of rows in each returned page,
	 * for example to 40 after two full pages of 20. It is volatile because the news handler
	 * updates it from its own worker thread.
	 */
	private volatile int offset = 0;
	

	/**
	 * Page size passed as count to every SearchThread.
	 */
	private final int count = 20;
	private ListView listView;
	private String query;
	public static SearchResultActivity mSearchResultActivity;
	/**
	 * Intent extra key for the search text read in onCreate.
	 */
	public static final String KEY_QUERY = "query";

	/*
	 * Used to prevent loading twice if the user scrolls after bottom when the
	 * loading is still on the way.
	 */
	private volatile boolean loading = false;
	/**
	 * Set when a page comes back empty, which stops the scroll and last-row triggers from loading
	 * more.
	 */
	private boolean mIsEnd = false;

	// UI
	private ProgressBar mProgressBar;
	/**
	 * The adapters are built in the constructor because each takes the activity as its context.
	 * The list switches to emptyAdapter when a search yields no rows at all.
	 */
	private final EmptyAdapter emptyAdapter;
	private final NewsResultAdapter searchAdapter;
	private final DiaryResultAdapter mDiaryResulteAdapter;


	
	private Button backButton;
	/**
	 * Stays null until getMoreNewsIdList or getMoreDiaryIdList stores it. While it is set, each
	 * handled page sends the whole current id list to it under "more_id_key".
	 */
	private Handler mDetailHandler;

	/**
	 * Value of the "flag" extra. "search_recent" and "search_local" select news, and
	 * "search_diary" selects diary. Any other value leaves the list without an adapter, and
	 * updateResult then starts no thread.
	 */
	private String mSearchType;
	
	public SearchResultActivity() {
		super();
		emptyAdapter = new EmptyAdapter(SearchResultActivity.this);
		searchAdapter = new NewsResultAdapter(SearchResultActivity.this);
		mDiaryResulteAdapter = new DiaryResultAdapter(SearchResultActivity.this);

	}

	
	
	/**
	 * Parses a diary reply inside the handler itself, whereas the news handler hands its parsing
	 * to a new thread.
	 */
	private final ThreadHandler mDiarySearchHandler = new ThreadHandler() {   //日记搜索
		@Override
		public void
		    handleMessage(final android.os.Message msg) {

			// After the error toast the reply is still parsed. If parsing throws, the finally
			// block still resets the loading state.
			if (msg.what == ThreadConstants.WHAT_OTHER_ERROR) { // 数据下载错误，即有异常
				Toast.makeText(getApplicationContext(),
						R.string.error_load, Toast.LENGTH_SHORT).show();
			}
			String content = msg.getData().getString("handler_data");
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(content);
				if (jsonObj != null) {
					String message = jsonObj.getString("message");
					// Only a "success" message adds rows and moves offset. Any other message
					// changes nothing but the loading state.
					if (message.equals("success")) {
						JSONArray jsonData = jsonObj.getJSONArray("data");
						String id = null;
                        String title = null;
                        String date = null;
                        String digest = null;
                        int length = jsonData.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject data = jsonData.getJSONObject(i);
                            id = data.getString("id");
                            title = data.getString("title");
                            date = data.getString("date");
                            digest = data.getString("digest");
                            // Each address gets a trailing space, so "A" and "B" become "A B ". A
                            // missing or malformed addresses array leaves the field empty, and the
                            // row is still added.
                            String addresses = "";
                            try {
                                JSONArray jsonaddresses = data
                                        .getJSONArray("addresses");
                                StringBuffer buf = new StringBuffer();
                                for (int j = 0; j < jsonaddresses.length(); j++) {
                                    JSONObject address = jsonaddresses
                                            .getJSONObject(j);
                                    buf.append(address.getString("address") + " ");
                                }
                                addresses = buf.toString();
                            } catch (Exception e) {

                            }
                            // A non-numeric id throws here, which stops the rest of the page. Rows
                            // already added stay, and offset is not advanced.
                            mDiaryResulteAdapter.add(Integer.parseInt(id), 
                                    title, addresses, date, News.getGuideCity(SearchResultActivity.this),
                                    digest);
                        }

                        // An empty page marks the end, which stops the last-row and scroll
                        // triggers from asking for more.
                        if (length == 0) {
                            mDiaryResulteAdapter.setEndSign(true);
                            mIsEnd = true;
                        } else {
                            mDiaryResulteAdapter.setEndSign(false);
                            mIsEnd = false;
                        }
                        // Offset moves by the raw page length, and the new total is passed to the
                        // adapter's setLimit.
                        offset += length;
                        mDiaryResulteAdapter
                                .setLimit(offset);
                        // The adapter is still empty after this page, so the list shows the empty
                        // adapter and a no-result toast.
                        if (mDiaryResulteAdapter.getCount() == 0) {
                            listView.setAdapter(emptyAdapter);
                            listView
                                    .setVerticalScrollBarEnabled(false);
                            Toast.makeText(
                                    getApplicationContext(),
                                    getResources().getString(
                                            R.string.no_search_result),
                                    2000).show();

                        }
                        // Ids come from getRealCount and getId, so the detail screen receives
                        // every diary id loaded so far.
                        if (mDetailHandler != null) {
                            int count = mDiaryResulteAdapter.getRealCount();
                            long[] ids = new long[count];
                            for (int i = 0; i < count; i++) {
                                ids[i] = mDiaryResulteAdapter.getId(i);
                            }
                            Message msg1 = new Message();
                            Bundle data = new Bundle();
                            data.putLongArray("more_id_key", ids);
                            msg1.setData(data);
                            mDetailHandler.sendMessage(msg1);
                        }
                    }
				}
			} catch (Exception e) {

			} finally {
                // This block runs whether or not parsing succeeded. It hides the progress bar and
                // clears both loading flags, so a failed page does not block later requests.
                mProgressBar.setVisibility(View.GONE);
                mDiaryResulteAdapter.notifyDataSetChanged();
                loading = false;
                mDiaryResulteAdapter.setLoading(false);
                mDiaryResulteAdapter.notifyDataSetChanged();
			}
		}
	};
	
	private final ThreadHandler mNewsSearchHandler = new ThreadHandler() {  //新闻搜索
		@Override
		public void handleMessage(Message message) {
			final String content = message.getData().getString("handler_data");

			// JSON parsing and the database inserts run on this new thread. Every view and adapter
			// change is posted back through runOnUiThread.
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						JSONObject jsonObj = new JSONObject(content);
						JSONArray jsonData = jsonObj.getJSONArray("data");
						final ArrayList<NewsResultAdapter.SearchResultItem> items = new ArrayList<NewsResultAdapter.SearchResultItem>();
						for (int i = 0; i < jsonData.length(); i++) {
							JSONObject item = jsonData.getJSONObject(i);
							String idStr = item.getString("id");
							String titleStr = item.getString("title");
							String datetimeStr = item.getString("datetime");
							String digestStr = item.getString("digest");
							String sourceStr = item.getString("source");
							// Rows with an empty id or title are skipped but still count toward
							// offset. For example, a page of 20 with two blank ids adds 18 rows
							// and moves offset by 20.
							if(StringUtils.isEmpty(idStr) || StringUtils.isEmpty(titleStr))
								continue;
							NewsResultAdapter.SearchResultItem resultItem = new NewsResultAdapter.SearchResultItem();
							// A non-numeric id throws here before anything is posted to the UI.
							// None of the page's rows reach the adapter, and offset is unchanged.
							resultItem.id = new Integer(idStr);
							resultItem.title = titleStr;
							resultItem.datetime = datetimeStr;
							// The list shows the digest as processed by News.interString with 30,
							// while the database copy below keeps the full digest.
							resultItem.digest = News.interString(digestStr, 30);
							items.add(resultItem);
							// Each accepted result is also written through a new TableNews with
							// insertDetail, keyed by originId, together with its source.
							NewsItemInfo news = new NewsItemInfo();
							news.originId = Long.parseLong(idStr);
							news.datetime = datetimeStr;
							news.title = titleStr;
							news.digest = digestStr;
							news.source = sourceStr;
							TableNews db = new TableNews(
									getApplicationContext());
							db.insertDetail(news);
						}
						offset += jsonData.length();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A non-empty page keeps the show-more row, and an empty page
								// hides it and marks the end.
								if (items.size() > 0) {
                                    Iterator<NewsResultAdapter.SearchResultItem> iter = items
                                            .iterator();
                                    while (iter.hasNext()) {
                                        searchAdapter.addItem(iter.next());
                                    }
                                    searchAdapter.setShowMore(true);
                                } else {
                                    searchAdapter.setShowMore(false);
                                    mIsEnd = true;
                                }
                                if(searchAdapter.getCount() == 0) {
                                    listView.setAdapter(emptyAdapter);
                                    listView.setVerticalScrollBarEnabled(false);
                                    Toast.makeText(
                                            getApplicationContext(),
                                            getResources().getString(
                                                    R.string.no_search_result),
                                            2000).show();
                                } else {
                                    searchAdapter.notifyDataSetChanged();
                                }
								
								// This sends the detail screen the ids of all news items loaded so
								// far, collected with getItemCount and getItemId.
								if(mDetailHandler != null) {
									int count =searchAdapter.getItemCount();
									long [] ids = new long[count];
									for(int i = 0; i < count; i++)
										ids[i] = searchAdapter.getItemId(i);
									Message msg = new Message();
									Bundle data = new Bundle();
									data.putLongArray("more_id_key", ids);
									msg.setData(data);
									mDetailHandler.sendMessage(msg);
								}
														
							}
						});
					} catch (Exception e) {

					} finally {
						// Loading is cleared on the worker thread even when parsing fails. The UI
						// reset is posted after the row-adding runnable, so it runs after the rows
						// are added.
						loading = false;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mProgressBar.setVisibility(View.GONE);
								searchAdapter.setLoading(false);
								searchAdapter.notifyDataSetChanged();
							}
						});
					}
				}
			};
			thread.start();
		}

	};

	/**
	 * Reads the query and flag, wires the back button, title and list listeners, then requests the
	 * first page.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_result);
		mSearchResultActivity = this;
		MobClickCombiner.onEvent(this, "searh_result");
		// The launching intent must carry extras with KEY_QUERY and "flag".
		Bundle bundle = this.getIntent().getExtras();
		query = bundle.getString(KEY_QUERY);
		mSearchType = bundle.getString("flag");

		mProgressBar = (ProgressBar) findViewById(R.id.result_progress);
		backButton = (Button) findViewById(R.id.result_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		listView = (ListView) findViewById(R.id.result_listview);
		TextView titleView = (TextView) findViewById(R.id.search_result_title);
		// Touching the title jumps the list to its top. Returning false leaves the touch
		// unconsumed.
		titleView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				listView.setSelection(0);
				return false;
			}
		});
		boolean isRecent = mSearchType.equals("search_recent");
		boolean isLocal = mSearchType.equals("search_local");
		if(isRecent || isLocal) {
			titleView.setText(R.string.news_search);
			listView.setAdapter(searchAdapter);
			MobClickCombiner.onEvent(this, "news_search_result");
		} else if(mSearchType.equals("search_diary")) {
			titleView.setText(R.string.diary_search);
			listView.setAdapter(mDiaryResulteAdapter);
			MobClickCombiner.onEvent(this, "diary_search_result");
		}
		
		// A tap on position getCount() - 1 while mIsEnd is false asks for the next page instead of
		// opening a detail. Other taps open the matching detail screen.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int totalNumber = 0;
				boolean isRecent = mSearchType.equals("search_recent");
				boolean isLocal = mSearchType.equals("search_local");
				if(isRecent || isLocal) {
					totalNumber = searchAdapter.getCount();
				} else if(mSearchType.equals("search_diary")) {
					totalNumber = mDiaryResulteAdapter.getCount();
				}
				if (!mIsEnd && position == totalNumber - 1) {
					updateResult();
				} else if (isRecent || isLocal) {
					long itemid = searchAdapter.getItemId(position);
					// An id of -1 opens nothing. Otherwise the detail screen gets the tapped id,
					// the search type and every loaded id, so it can page through them.
					if (itemid != -1L) {
						Intent intent = new Intent(SearchResultActivity.this,
								NewsDetailActivity.class);
						intent.putExtra("id", itemid);
						intent.putExtra(
								"detail_launcher_key",
								mSearchType);
						int count = searchAdapter.getItemCount();
						long [] ids = new long[count];
						for(int i = 0; i < count; i++)
							ids[i] = searchAdapter.getItemId(i);
						intent.putExtra("id_list", ids);
						startActivity(intent);
					}
				} else if(mSearchType.equals("search_diary")) {
					long articleId = mDiaryResulteAdapter.getId(position);
					// Only positive diary ids open a detail screen.
					if (articleId > 0) {
						Intent intent = new Intent(
								SearchResultActivity.this,
								DiaryDetailActivity.class);
						intent.putExtra("id",
								articleId);
						intent.putExtra(
								"detail_launcher_key",
								mSearchType);
						long ids[] = mDiaryResulteAdapter.getIdListArray();
						intent.putExtra("id_list",ids);
						startActivity(intent);
					}
				}
			}
		});

		// lastItem is one past the last visible row. With 8 as the first visible row and 12 rows
		// visible, it is 20. When that equals the row count, the list is idle and mIsEnd is false,
		// the next page loads if News.getAutoLoad is true.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int lastItem = -1;

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastItem = firstVisibleItem + visibleItemCount;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int totalNumber = 0;
				boolean isRecent = mSearchType.equals("search_recent");
				boolean isLocal = mSearchType.equals("search_local");
				if(isRecent || isLocal) {
					totalNumber = searchAdapter.getCount();
				} else if(mSearchType.equals("search_diary")) {
					totalNumber = mDiaryResulteAdapter.getCount();
				}
				if (lastItem == totalNumber
						&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& !mIsEnd) {
					boolean autoLoad = News
							.getAutoLoad(SearchResultActivity.this);
					if (autoLoad)
						updateResult();
				}
			}
		});
		// The first page is requested as soon as the views are wired.
		updateResult();
	}

	/**
	 * Does nothing while a request is pending. Otherwise it shows progress, puts the adapter into
	 * its loading state and starts a SearchThread at the current offset. News searches use the
	 * current city and diary searches use the guide city.
	 */
	private void updateResult() {
		if (!loading) {
			boolean isRecent = mSearchType.equals("search_recent");
			boolean isLocal = mSearchType.equals("search_local");
			mProgressBar.setVisibility(View.VISIBLE);
			
			SearchThread searchThread = null;
			if(isRecent || isLocal) {
				searchAdapter.setLoading(true);
				searchAdapter.notifyDataSetChanged();
				searchThread = new SearchThread(
						mNewsSearchHandler, News.getCurrentCity(this),
						  query, offset, count, News.NEWS_SEARCH, isLocal);
			} else if(mSearchType.equals("search_diary")) {
				mDiaryResulteAdapter.setLoading(true);
				mDiaryResulteAdapter.notifyDataSetChanged();
				searchThread = new SearchThread(
						mDiarySearchHandler, News.getGuideCity(this), query,
						offset, count, News.DIARY_SEARCH, isLocal);
			}
			if(searchThread != null )
				searchThread.start();
			// This flag is cleared only by the reply handler that matches the request.
			loading = true;
		}
	}

	/**
	 * Reports resume and pause to MobClickCombiner.
	 */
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
	 * Called by the news detail screen to extend its id list. While a page is loading the call
	 * does nothing and the handler is not stored. An empty current city falls back to
	 * R.string.default_city. Unlike updateResult, it does not show progress or set the adapter's
	 * loading state.
	 */
	@Override
	public void getMoreNewsIdList(Handler handler) {
		if (!loading) {
			mDetailHandler = handler;
			String citys = News.getCurrentCity(this);
			if (citys == null || citys.equals("")) {
				citys = this.getString(R.string.default_city);
			}

			boolean isLocal = mSearchType.equals("search_local");
			SearchThread searchThread = new SearchThread(mNewsSearchHandler,
					citys, query, offset, count, News.NEWS_SEARCH, isLocal);
			searchThread.start();
			int count = searchAdapter.getItemCount();
			long[] ids = new long[count];
			for (int i = 0; i < count; i++)
				ids[i] = searchAdapter.getItemId(i);
			
			loading = true;
		}
	}



	/**
	 * Diary form of getMoreNewsIdList, using the guide city and the diary handler.
	 */
	@Override
	public void getMoreDiaryIdList(Handler handler) {
		if (!loading) {
			mDetailHandler = handler;
			String citys = News.getGuideCity(this);
			if (citys == null || citys.equals("")) {
				citys = this.getString(R.string.default_city);
			}

			boolean isLocal = mSearchType.equals("search_local");
			SearchThread searchThread = new SearchThread(mDiarySearchHandler,
					citys, query, offset, count, News.DIARY_SEARCH, isLocal);
			searchThread.start();
			int count = mDiaryResulteAdapter.getRealCount();
			long[] ids = new long[count];
			for (int i = 0; i < count; i++) {
				ids[i] = mDiaryResulteAdapter.getId(i);
			}
			loading = true;
		}
	
	}
}
