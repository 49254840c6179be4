/*
 * Shows one news item at a time in a three-panel horizontal pager, so the user can swipe or tap to
 * the previous or next id in a list passed in the launching intent. Each of three
 * MyCenterDetailView panels holds one item: mCurrentViewNumber marks the visible one, and the
 * other two are preloaded with the neighbouring ids so that a swipe reveals them. getDetail reads
 * an item from the local database and cuts out one page of a multi-page body, then either fills a
 * panel or starts a GuideDetailThread. That thread's result comes back through postNewsDetail,
 * which stores it and fills whichever panel shows that id. Drags move all three panels through
 * scrollTo offsets, and GuideDetailAnimation snaps them to the panel that processGesture chooses,
 * with shared fields such as mFlingDirection and mOnLoading carrying state between gesture
 * callbacks, loading and the handlers.
 */
package com.draratia.android.news.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draratia.android.common.util.BitmapUtils;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.news.GraphManager;
import com.draratia.android.news.News;
import com.draratia.android.news.R;
import com.draratia.android.news.data.DetailMenuSetting;
import com.draratia.android.news.data.NewsItem;
import com.draratia.android.news.db.NewsDBManager;
import com.draratia.android.news.handler.GuideDetailHandler;
import com.draratia.android.news.thread.GuideDetailThread;
import com.draratia.android.news.view.DetailTextView;
import com.draratia.android.news.view.MyScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives fetched details through postNewsDetail (as the GuideDetailHandler listener) and font
 * changes through changeFontSize (as the DetailMenuSetting listener).
 */
public class GuideDetailActivity extends Activity implements
        GuideDetailHandler.GuideDetailListener, DetailMenuSetting.FontSizeChangeListener {

	/**
	 * Reassigned by every fillData call, so it refers to the body of whichever panel was filled
	 * last, which need not be the visible one.
	 */
	DetailTextView mBodyTV;// 正文
	private ImageView mFavourite;// 收藏图片
	private ImageView mGoPrevious;// 上一篇图片
	private ImageView mGoNext;// 下一篇图片
	private ImageView mRefresh;// 刷新页面
	/**
	 * Passed to every GuideDetailThread; postNewsDetail reads its getTotalPage as the page count
	 * of the item just received.
	 */
	private GuideDetailHandler mHandler;// Handler用于从线程返回信息确定:DetailThread
	private int mChannel;// 详细页面的Channel信息
	private String mChannelName;// 详细页面的Channel名称
	/**
	 * The id shown in the visible panel; previous and next lookups return 0 unless it is in
	 * mIdList.
	 */
	private Long mCurrentId;// 当前的News的Id号
	/**
	 * Its order defines previous and next; mLoadMoreHandler replaces its whole content.
	 */
	private List<Long> mIdList;// Id列表，用户上一篇或下一篇的显示
	private TextView mBack;// 返回图片
	private ImageView mGoShare;// 分享的图片
	private int mScreenWidth;// 当前屏幕的宽度
    private int mScreenHeight; //当前屏幕的高度
	private GuideDetailAnimation mAnimation;
	LayoutInflater mInflater;// 填充器
	private TextView mPrePageButton;// 内页页面的上一页
	private TextView mNextPageButton;// 内页页面的下一页
	private TextView mPageInfoText;// 当前的页数
	/**
	 * Raised on the UI thread for each image download started in the ImageGetter and lowered in
	 * mShowPicHandler when a download ends.
	 */
	private int mPicCounter;// 正在下载的图片的数量
	private boolean mPicLoaded;// 有图片下载成功, 需要重新加载

	private static final int SHOW_PIC_SUCCESS = 1;// 显示一张图片成功
	private static final int SHOW_PIC_FAIL = 2;// 显示一张图片失败

	public final static String BUNDLE_DETAIL_TYPE = "detail_type";// 来自哪个子界面的Key
	public final static String BUNDLE_CHANNEL = "channel";// 来自哪个Channel信息Key
	public final static String BUNDLE_ID = "id";// 来自NewsIte对象的Id
	public final static String BUNDLE_ID_LIST = "id_list";// 来自NewItem对象Id的队列
	public final static String BUNDLE_CHANNEL_NAME = "channel_name";

	/**
	 * Stored multi-page bodies end each page with this marker; pageEnd and getDetail split on it.
	 */
	public final static String PAGE_SIGN = "<99fang_page_sign>";// 内页的分页标志
	public final static String ISFAVORATE = "favorate";

	private Interpolator mDecelerateInterpolater;
	private FrameLayout mCenterView;
	/**
	 * A ring of three panels; index arithmetic wraps so that the one before 0 is 2 and the one
	 * after 2 is 0.
	 */
	private MyCenterDetailView[] mCenterDetailView;
	private int mCurrentViewNumber = 0;
	/**
	 * Screen width in pixels; a neighbour panel sits exactly this far from the visible one.
	 */
	private int mGalleryWidth = 0;
	private boolean isFavorate = false;
	/**
	 * In milliseconds; it also sets the drag speed limit in onScroll.
	 */
	private int mAnimationDuration = 350;
	private boolean mIsTouched = false;
	private boolean mIsDragging = false;
	/**
	 * scrollX of the visible panel when a drag starts; onScroll adds the finger travel to it.
	 */
	private float mCurrentOffset = 0.0f;
	private long mScrollTimestamp = 0;
	/**
	 * 1 means go to the previous item, -1 to the next, 0 stay; getDetail uses it to pick the
	 * target panel and processGesture resets it to 0.
	 */
	private int mFlingDirection = 0;

	/**
	 * With 0.5, a drag beyond half the width turns the page on release.
	 */
	private float mSnapBorderRatio = 0.5f;
	private long mLastDownTime = 0;
	/**
	 * True from startLoadData until showData; while set, favourite, refresh and the arrow buttons
	 * do nothing.
	 */
	private boolean mOnLoading = false;
	private boolean mIdListOnloading = false;// 判断是否需要重新去添加更多的Id号
	private boolean mNeedLoadMore =true;// 判断是否需要loadMore
	private String mLauncherKey ="";// 在哪一个主页面中被启动的信息

	/**
	 * Each panel has its own inflated layout with a scroll view, a progress bar and a content
	 * container, plus currentPage and sumPage for paging inside one article.
	 */
	public class MyCenterDetailView {// 详细页面中数据填充的类

		/**
		 * Zero-based; the page row shows currentPage + 1.
		 */
		int currentPage = 0;// 当前的页
		/**
		 * -1 until a page count is known, which keeps the inner next-page button inactive.
		 */
		int sumPage = -1;// 一共的页数
		RelativeLayout mRelative;
		MyScrollView mCenterScrollView;
		int mViewNumber;
		ProgressBar mProgressBar;
		Context mContext;
		LinearLayout mCenterContentLayout;

		/**
		 * Uses mInflater, so panels can only be built after onCreate has set it.
		 */
		MyCenterDetailView(int number, Context context) {
			currentPage = 0;
			mViewNumber = number;
			mRelative = (RelativeLayout) mInflater.inflate(
					R.layout.news_detail_scroll, null);
			mCenterScrollView = (MyScrollView) mRelative
					.findViewById(R.id.center_scroll_view);
			mProgressBar = (ProgressBar) mRelative
					.findViewById(R.id.progress_bar);
			mCenterContentLayout = (LinearLayout) mRelative
					.findViewById(R.id.center_content_layout);
			mCenterScrollView.setGuideDetector(this);
			mContext = context;

		}

		/**
		 * gestureDetector runs first: a fling that turns the page clears mIsTouched and
		 * mIsDragging in processGesture, so the ACTION_UP branch is then skipped. Otherwise
		 * processScrollSnap must run before processGesture, because it sets the mFlingDirection
		 * that processGesture reads.
		 */
		public boolean onTouchEvent(MotionEvent event) {
			boolean consumed = false;

			consumed = gestureDetector.onTouchEvent(event);

			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (mIsTouched || mIsDragging) {

					processScrollSnap();
					processGesture();
				}
			}

			return consumed;
		}

		/**
		 * The scroll position is the panel's base offset relative to relativeViewNumber plus the
		 * drag amount. Example: width 480, visible panel 1, panel 0 is previous, base 480; a drag
		 * of 100 scrolls it to 580.
		 */
		public void setOffset(int xOffset, int yOffset, int relativeViewNumber) {

			int offsetX = getViewOffset(mViewNumber, relativeViewNumber)
					+ xOffset;

			// pre, current and next together cover 0, 1 and 2, so each of the three checks below
			// always matches for exactly one panel.
			int pre = mCurrentViewNumber - 1;
			int next = mCurrentViewNumber + 1;
			if (pre == -1)
				pre = 2;
			if (next > 2)
				next = 0;

			if (mViewNumber == pre)
				mRelative.scrollTo(offsetX, yOffset);
			if (mCurrentViewNumber == mViewNumber)
				mRelative.scrollTo(offsetX, yOffset);
			if (mViewNumber == next)
				mRelative.scrollTo(offsetX, yOffset);
		}

		public int getCurrentOffset() {
			return mRelative.getScrollX();
		}

		/**
		 * Ends the loading state started by startLoadData: hides the spinner, shows the content
		 * and clears the shared mOnLoading.
		 */
		private void showData() {

			mProgressBar.setVisibility(View.GONE);
			mCenterContentLayout.setVisibility(View.VISIBLE);

			mOnLoading = false;

		}

		/**
		 * Builds a fresh content layout from item on each call and replaces the panel's previous
		 * content. It then wires the inner page buttons for this panel and ends the loading state.
		 */
		@SuppressWarnings("deprecation")
		private void fillData(final NewsItem item) {
			final LinearLayout contentLayout = (LinearLayout) mInflater
					.inflate(R.layout.news_detail_content, null);
			TextView mTitleTV = (TextView) contentLayout
					.findViewById(R.id.title);

			mBodyTV = (DetailTextView) contentLayout.findViewById(R.id.body);
			mBodyTV.setFocusable(false);// 打字机文本框不获得焦点
			TextView mTimeTV = (TextView) contentLayout.findViewById(R.id.time);
			// 添加copyright方面的信息
			TextView mSourceTextTv = (TextView) contentLayout
					.findViewById(R.id.source_text);
			TextView mSourceUrlRv = (TextView) contentLayout
					.findViewById(R.id.source_from);
			if (item.source != null) {
				String sourceName = item.source;
				// Source names longer than 6 characters are cut to their first 6.
				if(sourceName.length()>6)
				sourceName = sourceName.substring(0,6);
				mSourceTextTv.setText(sourceName);
			}
			if (null != item.oriUrl) {
				mSourceUrlRv.setText(item.oriUrl);
			}
			if (item.title != null) {
				mTitleTV.setText(item.title);
			}
			if (item.body != null) {
				// Bold tags are removed before Html.fromHtml renders the body.
				item.body = item.body.replaceAll("<strong>", "");
				item.body = item.body.replaceAll("</strong>", "");

				// The stored font setting is a row index into fontSize, and column 2 is the body
				// size; setting 1 gives 17.
				final int font = Integer.valueOf(News.getFontSize(mContext));
				mBodyTV.setTextSize(fontSize[font][2]);
				mBodyTV.setText(Html.fromHtml(item.body, new Html.ImageGetter() {
					@Override
					public Drawable getDrawable(final String source) {
						Drawable d = null;
                        if (News.getAutoLoadPic(GuideDetailActivity.this)) {
                            final String sourceUrl = source;// 图片的连接地址
                            Bitmap bmp = null;
                            try {
                                bmp = mGraphManager.getGuideDetailPic(source,
                                        item.id);
                            } catch (Exception e) {
                            }
                            int right = 0;// 需要根据分辨率的变化而变化
                            // Width 480 gives 438 pixels; any other width loses 26, so 720 gives
                            // 694.
                            if (mScreenWidth == 480) {
                                right = mScreenWidth - 42;
                            } else {
                                right = mScreenWidth - 26;
                            }
                            if (bmp == null) {
                                final int imageWidth = right; // 正文框的长度
                                mPicCounter++;
                                // The decode is bounded by the text width and half the screen
                                // height. The bitmap is cached under its url and item id before
                                // the handler is told, so the reload finds it.
                                new Thread() {
                                    public void run() {
                                        try {
                                            byte[] bytearray = NetworkUtils
                                                    .downLoadImage(sourceUrl);
                                            Bitmap bp = BitmapUtils
                                                    .decodeBitmap(bytearray,
                                                            imageWidth, mScreenHeight/2);
                                            mGraphManager.saveGuideDetailPic(bp,
                                                    sourceUrl, item.id); // 缓存
                                            mShowPicHandler
                                                    .sendEmptyMessage(SHOW_PIC_SUCCESS);
                                        } catch (Exception e) {
                                            mShowPicHandler
                                                    .sendEmptyMessage(SHOW_PIC_FAIL);
                                        }
                                    }
                                }.start();
                            } else {
                                d = new BitmapDrawable(bmp);
                                // The height keeps the aspect ratio: a 400x300 bitmap with right
                                // 438 gets bottom 300*438/400 = 328, and the top is at 10.
                                d.setBounds(0, 10, right, bmp.getHeight() * right
                                        / bmp.getWidth());
                            }
                        }
						return d;
					}
				}, null));
			}
			if (item.datetime != null) {
				// A value shaped like yyyy-MM-dd HH:mm:ss keeps characters 5 to 15, which is MM-dd
				// HH:mm; shorter values are shown whole.
				if (item.datetime.length() > 16) {
					String noYearData = item.datetime.substring(5, 16);
					mTimeTV.setText(noYearData);
				} else {
					mTimeTV.setText(item.datetime);
				}
			}
			mCenterContentLayout.removeAllViews();
			mCenterContentLayout.addView(contentLayout,
					new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			// 每次添加控件时，将TextView返回初始状态,
			mCenterScrollView.scrollTo(0, 0);
			// 处理分页的部分
			LinearLayout pageLayout = (LinearLayout) contentLayout
					.findViewById(R.id.page_layout);
			// The inner page row is hidden for the discount channel and shown for the guide
			// channel.
			if (mChannel == News.NEWS_DISCOUNT) {
				pageLayout.setVisibility(View.GONE);
			}
			if (mChannel == News.NEWS_GUIDE) {
				pageLayout.setVisibility(View.VISIBLE);
			}
			mPrePageButton = (TextView) contentLayout
					.findViewById(R.id.inner_pre_page);

			mPrePageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only when a page before this one exists. getDetail then runs with whatever
					// mFlingDirection holds; at 0 it reloads the panel at mCurrentViewNumber.
					if ((currentPage + 1) > 1) {
						currentPage--;
						getDetail(mCurrentId, false);
					}
				}
			});
			mNextPageButton = (TextView) contentLayout
					.findViewById(R.id.inner_next_page);
			mNextPageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With sumPage 3 this allows pages 0 to 2; with sumPage -1 it never moves.
					if ((currentPage + 1) < sumPage) {
						currentPage++;
						getDetail(mCurrentId, false);
					}
				}
			});
			mPageInfoText = (TextView) contentLayout
					.findViewById(R.id.page_content);
			mPageInfoText.setText((currentPage + 1) + "/" + sumPage);
			showData();
		}
	}

	/**
	 * One row per font setting; only column 2 (13, 17, 21) is read in this class.
	 */
	private final int[][] fontSize = { { 22, 13, 13, 10 }, { 22, 13, 17, 13 },
			{ 22, 13, 21, 16 } };

	private int mCurrentLight = -1;// 亮度
    /**
     * Cache of body images keyed by image url and item id, shared by all panels and the download
     * threads.
     */
    private final GraphManager mGraphManager = new GraphManager();// 对于文本中图片的管理

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature is requested before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去标题
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去标题
		setContentView(R.layout.news_detail);
		Display display = getWindowManager().getDefaultDisplay();
		mScreenWidth = display.getWidth();
        mScreenHeight = display.getHeight();

		mRefresh = (ImageView) findViewById(R.id.refresh);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mIdList = new ArrayList<Long>();
		mAnimation = new GuideDetailAnimation();

		mDecelerateInterpolater = AnimationUtils.loadInterpolator(this,
				android.R.anim.decelerate_interpolator);

		mCenterView = (FrameLayout) findViewById(R.id.center_view);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mGalleryWidth = metrics.widthPixels;
		// The panels are stacked in one FrameLayout and told apart only by scroll offset. With
		// visible panel 0, panel 1 scrolls to -width (next) and panel 2 to +width (previous).
		mCenterDetailView = new MyCenterDetailView[3];
		mCenterDetailView[0] = new MyCenterDetailView(0, this);
		mCenterDetailView[1] = new MyCenterDetailView(1, this);
		mCenterDetailView[2] = new MyCenterDetailView(2, this);

		mCenterView.addView(mCenterDetailView[0].mRelative);
		mCenterView.addView(mCenterDetailView[1].mRelative);
		mCenterView.addView(mCenterDetailView[2].mRelative);

		mCenterDetailView[0].setOffset(0, 0, mCurrentViewNumber);
		mCenterDetailView[1].setOffset(0, 0, mCurrentViewNumber);
		mCenterDetailView[2].setOffset(0, 0, mCurrentViewNumber);

		mFavourite = (ImageView) findViewById(R.id.favourite);
		mGoNext = (ImageView) findViewById(R.id.next_page);
		mGoPrevious = (ImageView) findViewById(R.id.pre_page);

		mHandler = new GuideDetailHandler(this, this);

		mBack = (TextView) findViewById(R.id.back_imageview);
		mGoShare = (ImageView) findViewById(R.id.share);

		Intent i = getIntent();
		Bundle bundle = i.getExtras();

		// The extras must carry a long array under BUNDLE_ID_LIST, because it is copied without a
		// null check.
		isFavorate = bundle.getBoolean(ISFAVORATE);
		long id = bundle.getLong(BUNDLE_ID);
		mChannel = bundle.getInt(BUNDLE_CHANNEL);
		mChannelName = bundle.getString(BUNDLE_CHANNEL_NAME);
		mLauncherKey = i.getStringExtra("detail_launcher_key");
		if (bundle.containsKey(BUNDLE_DETAIL_TYPE)) {
			mNeedLoadMore = bundle.getBoolean(BUNDLE_DETAIL_TYPE);
		}
		long[] idList = bundle.getLongArray(BUNDLE_ID_LIST);
		for (int j = 0; j < idList.length; j++) {
			mIdList.add(idList[j]); // 复制 Id成员
		}

		mCurrentId = id;

		// getDetail picks its panel from mFlingDirection, so these calls fill the previous panel,
		// the next panel and then the visible one. The final value 0 leaves the idle state.
		mFlingDirection = 1;
		getDetail(id, false);
		mFlingDirection = -1;
		getDetail(id, false);
		mFlingDirection = 0;
		getDetail(id, false);

		mFavourite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mOnLoading) {
					MobClickCombiner.onEvent(GuideDetailActivity.this,
							"favorite button");
					NewsDBManager db = new NewsDBManager(
							getApplicationContext());
					Toast toast = null;

					// setFavoriteById returning 1 means the item is now a favourite; any other
					// value is shown as removed.
					if (db.setFavoriteById(mCurrentId) == 1) {
						MobClickCombiner.onEvent(GuideDetailActivity.this,
								"news_interaction",
								"addfavorite");
						mFavourite.setImageResource(R.drawable.favorite_on);
						toast = Toast.makeText(getApplicationContext(), "收藏成功",
								Toast.LENGTH_SHORT);
					} else {
						mFavourite.setImageResource(R.drawable.favorite_off);
						toast = Toast.makeText(getApplicationContext(), "取消收藏",
								Toast.LENGTH_SHORT);
					}
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2,
							toast.getYOffset() / 2);
					toast.show();
				}
			}
		});

		mGoShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				GuideDetailActivity.this.goShare();
			}
		});

		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GuideDetailActivity.this.finish();
			}
		});
		mGoNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobClickCombiner.onEvent(GuideDetailActivity.this,
						"next button");
				goNext();

			}
		});
		mGoPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobClickCombiner.onEvent(GuideDetailActivity.this,
						"previous button");
				goPrevious();

			}
		});
		mRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refresh goes through the isRefresh branch of getDetail, which always fetches
				// from the network.
				if (!mOnLoading)
					getDetail(mCurrentId, true);
			}
		});

	}

	private void goShare() {

		MobClickCombiner.onEvent(GuideDetailActivity.this, "share button");
		// The shared text comes from a string resource formatted with the stored title and
		// original url of the current item.
		Intent it = new Intent(Intent.ACTION_SEND);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		NewsDBManager db = new NewsDBManager(getApplicationContext());
		NewsItem item = db.getNewsItemById(mCurrentId);
		String message = getString(R.string.news_detail_share);
		message = String.format(message, item.title, item.oriUrl);
		it.putExtra(Intent.EXTRA_TEXT, message);
		it.setType("text/plain");
		Intent newIt = Intent.createChooser(it, getResources().getString(
				R.string.share));
		newIt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(newIt);
	}

	/**
	 * Does nothing at the first index. Otherwise it turns as a previous fling would, and
	 * processGesture itself checks whether a previous id exists.
	 */
	private void goPrevious() {
		if (!mOnLoading) {
			if (mIdList.indexOf(mCurrentId) == 0) {

			} else {
				mFlingDirection = 1;
				mHasMove = true;
				processGesture();
			}
		}
	}
	/**
	 * Blocks the end of the list only for a favourites list. Elsewhere processGesture clears the
	 * empty next panel and springs back.
	 */
	private void goNext() {
		if (!mOnLoading) {
			int now = mIdList.indexOf(mCurrentId);
			int end = mIdList.size() - 1;
			if (isFavorate && (now == end)) {

			} else {
				mFlingDirection = -1;
				mHasMove = true;
				processGesture();
			}
		}
	}

	private void startLoadData(int viewNumber) {
		mOnLoading = true;
		// The spinner and mOnLoading stay set until fillData calls showData or postNewsDetail
		// reports a failure.
		mCenterDetailView[viewNumber].mProgressBar
				.setVisibility(View.VISIBLE);
		mCenterDetailView[viewNumber].mCenterContentLayout
				.setVisibility(View.INVISIBLE);
	}
	
	public boolean hasBody(NewsItem item) {
		return (item != null && item.body != null && item.body.length() > 0);
	}

	/**
	 * Marks the target panel from mFlingDirection and mCurrentViewNumber. It fills it from the
	 * database when the body (or the wanted page) is stored, and otherwise fetches it from the
	 * network or reports the error.
	 */
	private void getDetail(long id, boolean isRefresh) { 
		refreshButtonStatus(mCurrentId);
		if (!isRefresh) {
			NewsDBManager dbm = new NewsDBManager(getApplicationContext());
			int viewNumber;
			long idToGet;
			NewsItem currentItem = dbm.getNewsItemById(id);
			NewsItem preItem = dbm.getNewsItemById(getPreviousId(id));
			NewsItem nextItem = dbm.getNewsItemById(getNextId(id));
			NewsItem item;
			boolean isNetworkAvailable = NetworkUtils
					.isNetworkAvailable(GuideDetailActivity.this);

			// Example: visible panel 0 and direction 1 put the previous id into panel 2 and reset
			// its page to 0. An id of 0 means there is no neighbour, so the panel is left
			// untouched.
			if (mFlingDirection > 0) {
				item = preItem;
				viewNumber = getPrevViewNumber(mCurrentViewNumber);
				mCenterDetailView[viewNumber].currentPage = 0;
				idToGet = getPreviousId(id);
				if (idToGet == 0)
					return;
			} else if (mFlingDirection < 0) {
				item = nextItem;
				viewNumber = getNextViewNumber(mCurrentViewNumber);
				mCenterDetailView[viewNumber].currentPage = 0;
				idToGet = getNextId(id);
				if (idToGet == 0)
					return;
			} else {
				item = currentItem;
				viewNumber = mCurrentViewNumber;
				idToGet = mCurrentId;
			}

			// 先读数据 在network 正常 或不正常都该去读
			boolean needLoadItem = false; // 如果数据有问题如无正文等则新加载
			// Marks mCurrentId as read on every call, whichever panel is being loaded.
			dbm.setReadById(mCurrentId, 1);
			// 如果数据是完整的
			if (hasBody(item)) { // 情况很复杂
				// A multi-page body holds the pages fetched so far, each followed by PAGE_SIGN (as
				// NewsDBManager.insertDetail(item, true) stores them); e.g. "p0<sign>p1<sign>" with
				// currentPage 1 yields "p1".
				if (item.body.contains(PAGE_SIGN)) { // 有多页
					// The page count comes from the database, as stored by postNewsDetail.
					mCenterDetailView[viewNumber].sumPage = dbm
							.getPageNumber(item.id);
					int page = mCenterDetailView[viewNumber].currentPage;
					int endIndex = pageEnd(item.body, page);
					// A page without its closing sign is not cached yet and must be fetched.
					if (endIndex == -1) {
						needLoadItem = true;
					}

					if (!needLoadItem) {
						int beginIndex = page == 0 ? 0
								: pageEnd(item.body, page - 1) + PAGE_SIGN.length();
						item.body = item.body.substring(beginIndex, endIndex);
						final int viewIndex = viewNumber;
						final NewsItem detailItem = item;
						// fillData runs on a later pass of the UI thread, after getDetail and its
						// caller have returned.
						mCenterDetailView[viewNumber].mCenterScrollView
								.postDelayed(new Runnable() {
									@Override
									public void run() {
										mCenterDetailView[viewIndex]
												.fillData(detailItem);
									}
								}, 1);
					}
				} else { // 只有1页
					mCenterDetailView[viewNumber].sumPage = 1;
					final int viewIndex = viewNumber;
					final NewsItem detailItem = item;
					mCenterDetailView[viewNumber].mCenterScrollView
							.postDelayed(new Runnable() {
								@Override
								public void run() {
									mCenterDetailView[viewIndex]
											.fillData(detailItem);
								}
							}, 1);
				}
			} else { 
				needLoadItem = true; // 如果当前的Item没有内容，则需要加载Item
			}
			// 加载新的item
			if (needLoadItem) {
				// The guide channel asks for this panel's current page; the discount channel
				// always asks for a single page 0.
				if (isNetworkAvailable) {// 正常情况
					startLoadData(viewNumber); // 显示刷新样式
					if (mChannel == News.NEWS_DISCOUNT) {
						new GuideDetailThread(mHandler, idToGet, isRefresh,
								false, 0).start();
					}
					if (mChannel == News.NEWS_GUIDE) {
						new GuideDetailThread(mHandler, idToGet, isRefresh,
								true, mCenterDetailView[viewNumber].currentPage)
								.start();
					}
				} else if (viewNumber == mCurrentViewNumber) {// 网络异常
					// 如没有数据则弹出错误框
					showErrorPrompt();
				} else {
					// A neighbour being preloaded is left empty, not showing an older item.
					mCenterDetailView[viewNumber].mCenterContentLayout.removeAllViews();
				}
			}// load new Item
		} else {
			// Refresh always targets the current id, whatever mFlingDirection holds.
			if (mChannel == News.NEWS_DISCOUNT) {
				new GuideDetailThread(mHandler, this.mCurrentId, isRefresh,
						false, 0).start();
			}
			if (mChannel == News.NEWS_GUIDE) {
				// The page is appended to the cache again when it arrives, so the cache keeps only
				// the pages before it (later ones are fetched again when shown).
				int page = mCenterDetailView[mCurrentViewNumber].currentPage;
				NewsDBManager dbm = new NewsDBManager(getApplicationContext());
				NewsItem stored = dbm.getNewsItemById(mCurrentId);
				if (hasBody(stored) && pageEnd(stored.body, page) != -1) {
					// Page 0 leaves an empty body; page 2 keeps everything up to and including the
					// marker after page 1.
					stored.body = page == 0 ? "" : stored.body.substring(0,
							pageEnd(stored.body, page - 1) + PAGE_SIGN.length());
					stored.channel = mChannelName;
					dbm.insertDetail(stored, false);
				}
				new GuideDetailThread(mHandler, mCurrentId, isRefresh, true,
						page).start();
			}
		}
	}

	/**
	 * Where the given page of a stored body ends: the index of the sign after it, or -1 when the
	 * body does not hold that page.
	 */
	private static int pageEnd(String body, int page) {
		// Example: for body "a" + sign + "b" + sign, page 0 returns the first sign's index, page 1
		// the second's, and page 2 returns -1.
		int end = body.indexOf(PAGE_SIGN);
		for (int i = 0; i < page && end != -1; i++) {
			end = body.indexOf(PAGE_SIGN, end + PAGE_SIGN.length());
		}
		return end;
	}

	/**
	 * Confirming the dialog closes the whole activity.
	 */
	private void showErrorPrompt() {
		new AlertDialog.Builder(this).setTitle(R.string.tip).setMessage(R.string.error_load)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						GuideDetailActivity.this.finish();
					}
				}).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.detail_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.adjust_light:
			DetailMenuSetting.getInstance(GuideDetailActivity.this,
					mCurrentLight, this).adjustLightDlg();
			// After the first brightness dialog, 0 is passed to DetailMenuSetting in place of -1.
			mCurrentLight = 0;
			break;
		case R.id.adjust_font:
			DetailMenuSetting.getInstance(GuideDetailActivity.this,
					mCurrentLight, this).adjustFontSize();
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	/**
	 * The favourite icon comes from the stored flag of id. The arrows follow the neighbours of
	 * mCurrentId, where 0 means none, and getNextId may start a load of more ids as a side effect.
	 */
	private void refreshButtonStatus(long id) {

		NewsDBManager ndbm = new NewsDBManager(getApplicationContext());
		NewsItem item = ndbm.getNewsItemById(id);
		int isFavorite = 0;

		if (item != null && item.isFavorite > 0)
			isFavorite = 1;

		// 先判断收藏按钮的显示
		if (isFavorite == 1) {
			mFavourite.setImageResource(R.drawable.favorite_on);
		} else {
			mFavourite.setImageResource(R.drawable.favorite_off);
		}
		mFavourite.postInvalidate();

		// 先处理上一篇
		long previousId = getPreviousId(mCurrentId);
		if (previousId != 0) {
			mGoPrevious.setEnabled(true);
			mGoPrevious.setImageResource(R.drawable.arrow_left_icon);
		} else {
			mGoPrevious.setEnabled(false);
			mGoPrevious.setImageResource(R.drawable.arrow_left_icon_disable);
		}
		// 再处理下一篇
		long nextId = getNextId(mCurrentId);
		if (nextId != 0) {
			mGoNext.setEnabled(true);
			mGoNext.setImageResource(R.drawable.arrow_right_icon);
		} else {
			mGoNext.setEnabled(false);
			mGoNext.setImageResource(R.drawable.arrow_right_icon_disable);
		}

	}

	@Override
	public void postNewsDetail(boolean success, boolean isRefresh,
			NewsItem Item) {
		// Each received item is stored and then shown in every panel whose expected id matches it:
		// the current one or either neighbour.
		if (success && Item != null) {
			if (!isRefresh) {
				Item.channel = mChannelName;
			} else {
				int isFavourite = Item.isFavorite;
				int isRead = Item.isRead;
				Item.channel = mChannelName;
				Item.isFavorite = isFavourite;
				Item.isRead = isRead;

			}
			// 解析刚读到的数据
			NewsDBManager dbm = new NewsDBManager(this);
			switch (mChannel) {
			case News.NEWS_GUIDE: // 本地详细页面的设置
				// Guide items are stored with the append flag, which builds the multi-page body
				// page by page; discount items are stored without it.
				dbm.insertDetail(Item, true);
				dbm.setPageNumberById(Item.id, mHandler.getTotalPage());
				break;

			case News.NEWS_DISCOUNT:
				dbm.insertDetail(Item, false);
				dbm.setPageNumberById(Item.id, mHandler.getTotalPage());
				break;

			default:

				break;
			}

			// 填充数据部分
			if (mCurrentId == Item.id) { // 如果当前没变
				dbm.setReadById(Item.id, 1);// 默认将当前news设为已读
				Item.isRead = 1;
				mCenterDetailView[mCurrentViewNumber]
						.sumPage = mHandler.getTotalPage();
				mCenterDetailView[mCurrentViewNumber].fillData(Item);
			}
			if (getPreviousId(mCurrentId) == Item.id) {
				mCenterDetailView[getPrevViewNumber(mCurrentViewNumber)].sumPage = mHandler.getTotalPage();
				mCenterDetailView[getPrevViewNumber(mCurrentViewNumber)]
						.fillData(Item);
			}
			if (getNextId(mCurrentId) == Item.id) {
				mCenterDetailView[getNextViewNumber(mCurrentViewNumber)].sumPage = mHandler.getTotalPage();
				mCenterDetailView[getNextViewNumber(mCurrentViewNumber)]
						.fillData(Item);
			}
		} else {
			// A failed fetch hides the visible panel's spinner and shows the closing error dialog,
			// even when the request was for a neighbour.
			mCenterDetailView[mCurrentViewNumber].showData();
			// 如没有数据则弹出错误框
			showErrorPrompt();
		}
	}

	/**
	 * Returns 0 when id is absent or last. When fewer than 5 ids remain from its position (size
	 * 20, position 16 gives 4), it asks GuideActivity for more, and mIdListOnloading stops repeat
	 * requests until mLoadMoreHandler answers.
	 */
	private long getNextId(long id) {

		long result = 0;
		if (mIdList.contains(id)) {
			int position = mIdList.indexOf(id); // 获得id在list的哪个位置
			// 判断是否剩余标题
			if (mIdList.size() - position < 5 && !mIdListOnloading&&mNeedLoadMore&&mLauncherKey.equals("house")) {
				// 通知activity添加更多的id号
				mIdListOnloading = true;
				GuideActivity activity = GuideActivity.mGuideActivity;
				if (mChannel == News.NEWS_DISCOUNT
						&& activity != null) {
					activity.loadMoreList(mLoadMoreHandler,
							News.NEWS_DISCOUNT);
				} else if (mChannel == News.NEWS_GUIDE && activity != null) {
					activity.loadMoreList(mLoadMoreHandler,
							News.NEWS_GUIDE);
				}
			}

			if (position + 1 < mIdList.size()) {
				result = mIdList.get(position + 1);
			}
		}

		return result;
	}

	/**
	 * Needs a non-empty list; get(0) throws on an empty one.
	 */
	private long getFirstId() {
		return mIdList.get(0);
	}

	private long getEndId() {
		return mIdList.get(mIdList.size() - 1);
	}

	/**
	 * Returns 0 when id is absent or first; a duplicate id is looked up at its first position.
	 */
	private long getPreviousId(long id) {
		long result = 0;
		if (mIdList.contains(id)) {
			int position = mIdList.indexOf(id);

			if (position - 1 >= 0) {
				result = mIdList.get(position - 1);
			}
		}

		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private static int countImgTagNum(String s) {
		// Counts case-sensitive occurrences of the literal "<img".
		int count = 0;
		Pattern p = Pattern.compile("<img");
		Matcher m = p.matcher(s);
		while (m.find()) {
			count++;
		}
		return count;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobClickCombiner.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobClickCombiner.onResume(this);
	}

	@Override
	public void changeFontSize(int size) {
		// Only the body of the visible panel is resized here.
		final int fontWidth = fontSize[size][2];
		DetailTextView body = (DetailTextView) mCenterDetailView[mCurrentViewNumber]
				.mCenterContentLayout.findViewById(R.id.body);
		if (body != null)
			body.setTextSize(fontWidth);
	}

	/**
	 * 0 gives 2, 1 gives 0, 2 gives 1.
	 */
	private int getPrevViewNumber(int relativeViewNumber) {
		int viewNumber = 0;
		viewNumber = (relativeViewNumber == 0) ? 2 : relativeViewNumber - 1;
		return viewNumber;
	}

	/**
	 * 2 gives 0, 0 gives 1, 1 gives 2.
	 */
	private int getNextViewNumber(int relativeViewNumber) {
		int viewNumber = 0;
		viewNumber = (relativeViewNumber == 2) ? 0 : relativeViewNumber + 1;
		return viewNumber;
	}

	/**
	 * Relative to the visible panel: the previous one sits at +width, the next at -width and the
	 * visible one at 0. With width 480, panel 2 seen from 0 gets 480.
	 */
	private int getViewOffset(int viewNumber, int relativeViewNumber) {

		int offsetWidth = mGalleryWidth;
		if (viewNumber == getPrevViewNumber(relativeViewNumber)) {
			offsetWidth = mGalleryWidth;
		} else if (viewNumber == getNextViewNumber(relativeViewNumber)) {
			offsetWidth = mGalleryWidth * (-1);
		} else {
			offsetWidth = 0;
		}

		return offsetWidth;
	}

	/**
	 * With width 480, rollOffset is 240. An offset of -240 or less chooses the previous item, 240
	 * or more the next, and anything between keeps the direction already set (0 after onDown).
	 */
	private void processScrollSnap() {
		
		float rollEdgeWidth = mGalleryWidth * mSnapBorderRatio;
		int rollOffset = (mGalleryWidth - (int) rollEdgeWidth);

		int currentOffset = mCenterDetailView[mCurrentViewNumber]
				.getCurrentOffset();

		if (currentOffset <= (rollOffset * (-1)))
			mFlingDirection = 1;
		if (currentOffset >= rollOffset)
			mFlingDirection = -1;
	}

	/**
	 * Turns only when a neighbour id exists, then animates from the current offsets to the chosen
	 * panel, which is the old one when it springs back.
	 */
	public void processGesture() {

		int newViewNumber;
		mIsTouched = false;
		mIsDragging = false;

		long previousId;
		long nextId;
		// 先滑动 后判断
		if (mFlingDirection > 0) {// Previous
			newViewNumber = getPrevViewNumber(mCurrentViewNumber);
			// The view turns only when there is a neighbour; at the end of the list the view
			// beyond it is cleared instead and the current one springs back.
			previousId = getPreviousId(mCurrentId);
			if (previousId != 0) {
				mCurrentViewNumber = newViewNumber;
				mCurrentId = previousId;
				// mFlingDirection is still set, so getDetail fills the panel one further in the
				// same direction with the new neighbour. The panel now shown was already filled as
				// a preload.
				getDetail(previousId, false);
			} else {
				mCenterDetailView[newViewNumber].mCenterContentLayout
						.removeAllViews();
			}
		}
		if (mFlingDirection < 0) {// Next
			newViewNumber = getNextViewNumber(mCurrentViewNumber);
			nextId = getNextId(mCurrentId);
			if (nextId != 0) {
				mCurrentViewNumber = newViewNumber;
				mCurrentId = nextId;
				getDetail(nextId, false);
			} else {
				mCenterDetailView[newViewNumber].mCenterContentLayout
						.removeAllViews();
			}
		}
		// The animation starts from the new visible panel's present scroll offset and ends at 0.
		mAnimation.prepareAnimation(mCurrentViewNumber);
		mCenterView.startAnimation(mAnimation);



		mFlingDirection = 0;
	}

	/**
	 * One shared listener. m_E1_X and m_E2_X are saved in onScroll and read again by onFling.
	 */
	public class MyGestureDetector implements GestureDetector.OnGestureListener {

		private float m_E1_X, m_E2_X;

		@Override
		public boolean onDown(MotionEvent e) {
			mIsTouched = true;
			mFlingDirection = 0;
			mLastDownTime = e.getEventTime();
			mHasMove = false;
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			// Vertical drift of more than 200 pixels cancels the fling. Otherwise 10 pixels of
			// horizontal travel at more than 60 px/s turns the page, and a left-to-right move goes
			// to the previous item.
			if (e1 != null && e2 != null) {
				// 左右滑动和上下滑动并行时，不做动作
				if (Math.abs(e1.getY() - e2.getY()) > swipe_max_off_path)
					return false;
				// left to right swipe
				if (m_E2_X - m_E1_X > swipe_min_distance
						&& Math.abs(velocityX) > swipe_threshold_veloicty) {
					goPrevious();
					return true;
				} else if (m_E1_X - m_E2_X > swipe_min_distance
						&& Math.abs(velocityX) > swipe_threshold_veloicty) {
					goNext();
					return true;
				}
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			mFlingDirection = 0;
		}

		/**
		 * The drag offset grows at most at the animation speed: width 480 over 0.35 s allows about
		 * 1371 px/s, so about 137 pixels after 100 ms. It is then clamped to ±width.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			if (e1 != null) {
				m_E1_X = e1.getX();
			}
			if (e2 != null) {
				m_E2_X = e2.getX();
			}

			if (e1 == null || e2 == null)
				return false;

			if (e2.getAction() != MotionEvent.ACTION_MOVE)
				return false;
			// Moves under 3 pixels on both axes are treated as no drag.
			if (((Math.abs(e1.getX() - e2.getX()) < 3) && (Math.abs(e1.getY()
					- e2.getY()) < 3))) {
				return false;
			}

			if (!mIsDragging) {
				mIsTouched = true;
				mIsDragging = true;
				mFlingDirection = 0;
				mScrollTimestamp = System.currentTimeMillis();
				mCurrentOffset = mCenterDetailView[mCurrentViewNumber]
						.getCurrentOffset();
			}

			float scrollVelocity = mGalleryWidth
					/ (mAnimationDuration / 1000.0f);
			long timestampDelta = System.currentTimeMillis() - mScrollTimestamp;

			float maxScrollDelta = scrollVelocity * (timestampDelta / 1000.0f);
			float currentScrollDelta = e1.getRawX() - e2.getRawX();
			if (currentScrollDelta < (-1.0f) * maxScrollDelta)
				currentScrollDelta = (-1.0f) * maxScrollDelta;
			if (currentScrollDelta > maxScrollDelta)
				currentScrollDelta = maxScrollDelta;

			int scrollOffset = Math.round(mCurrentOffset + currentScrollDelta);

			if (scrollOffset >= mGalleryWidth)
				scrollOffset = mGalleryWidth;
			if (scrollOffset <= (mGalleryWidth * -1))
				scrollOffset = (mGalleryWidth * -1);

			// A negative offset reveals the previous panel, which is refused at the first id. The
			// next panel is refused at the last id only for a favourites list.
			if (mCurrentId == getFirstId() && scrollOffset < 0) {// 第一个News
				return true;
			}
			if (mCurrentId == getEndId() && isFavorate && scrollOffset > 0) {// 最后一个News
				return true;
			}
			if (Math.abs(scrollOffset) > 1)
				mHasMove = true;
			mCenterDetailView[0].setOffset(scrollOffset, 0, mCurrentViewNumber);
			mCenterDetailView[1].setOffset(scrollOffset, 0, mCurrentViewNumber);
			mCenterDetailView[2].setOffset(scrollOffset, 0, mCurrentViewNumber);

			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			mFlingDirection = 0;
			return true;
		}

	};

	private final int swipe_min_distance = 10;
	private final int swipe_max_off_path = 200;
	private final int swipe_threshold_veloicty = 60;
	/**
	 * Built in a field initializer, so it exists before onCreate and serves all three panels.
	 */
	GestureDetector gestureDetector = new GestureDetector(
			new MyGestureDetector());

	/**
	 * Used as a timer on mCenterView: applyTransformation scrolls the panels and never changes the
	 * Transformation.
	 */
	private class GuideDetailAnimation extends Animation {

		private boolean mIsAnimationInProgres = false;
		private int mRelativeViewNumber = 0;
		private int mInitialOffset = 0;
		private int mTargetOffset = 0;
		private int mTargetDistance = 0;

		public GuideDetailAnimation() {
			return;
		}

		/**
		 * When the target changes while a run in the same direction is still going, all panels
		 * jump to the old target first, so the new run starts from a settled layout. The new
		 * target is 0 for the visible panel, so dragging to 300 gives a distance of -300.
		 */
		public void prepareAnimation(int relativeViewNumber) {

			if (mRelativeViewNumber != relativeViewNumber) {
				if (mIsAnimationInProgres) {
					int newDirection = relativeViewNumber == getPrevViewNumber(mRelativeViewNumber) ? 1
							: -1;
					int oldDirection = mTargetDistance < 0 ? 1 : -1;
					if (oldDirection == newDirection) {
						GuideDetailActivity.this.mCenterDetailView[0]
								.setOffset(mTargetOffset, 0,
										mRelativeViewNumber);
						GuideDetailActivity.this.mCenterDetailView[1]
								.setOffset(mTargetOffset, 0,
										mRelativeViewNumber);
						GuideDetailActivity.this.mCenterDetailView[2]
								.setOffset(mTargetOffset, 0,
										mRelativeViewNumber);
					}
				}
				mRelativeViewNumber = relativeViewNumber;

			}

			mInitialOffset = GuideDetailActivity.this.mCenterDetailView[mRelativeViewNumber]
					.getCurrentOffset();
			mTargetOffset = GuideDetailActivity.this.getViewOffset(
					mRelativeViewNumber, mRelativeViewNumber);
			mTargetDistance = mTargetOffset - mInitialOffset;

			setDuration(GuideDetailActivity.this.mAnimationDuration);
			setInterpolator(GuideDetailActivity.this.mDecelerateInterpolater);

			mIsAnimationInProgres = true;

		}

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation transformation) {

			// Stops the offset from overshooting the target.
			float delta = interpolatedTime;
			if (delta > 1.0f)
				delta = 1.0f;
			int offset = mInitialOffset + (int) (mTargetDistance * delta);
			// The panel on the far side is not moved during the run. For a positive distance the
			// next panel is skipped, for a negative one the previous panel.
			for (int viewNumber = 0; viewNumber < 3; viewNumber++) {
				if ((mTargetDistance > 0 && viewNumber != getNextViewNumber(mRelativeViewNumber))
						|| (mTargetDistance < 0 && viewNumber != getPrevViewNumber(mRelativeViewNumber))) {
					GuideDetailActivity.this.mCenterDetailView[viewNumber]
							.setOffset(offset, 0, mRelativeViewNumber);
				}
			}

		}

		@Override
		public boolean getTransformation(long currentTime,
				Transformation outTransformation) {

			boolean result = false;

			// At the end all panels are put exactly on the target and the run is marked finished.
			if (!super.getTransformation(currentTime, outTransformation)) {

				mCenterDetailView[0].setOffset(mTargetOffset, 0,
						mRelativeViewNumber);
				mCenterDetailView[1].setOffset(mTargetOffset, 0,
						mRelativeViewNumber);
				mCenterDetailView[2].setOffset(mTargetOffset, 0,
						mRelativeViewNumber);
				mIsAnimationInProgres = false;
			} else {
				// Returning false while a touch or drag is active stops the animation, leaving the
				// panels where the user's finger takes over.
				if (!GuideDetailActivity.this.mIsTouched
						&& !GuideDetailActivity.this.mIsDragging) {
					result = true;
				}
			}

			return result;
		}

	};

	/**
	 * Cleared in onDown and set by a drag of more than 1 pixel or an arrow turn.
	 */
	private boolean mHasMove;// 表示是否有move事件
	/**
	 * mPicCounter counts the downloads of all three views, so images from neighbour views also
	 * count toward the reload.
	 */
	private Handler mShowPicHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SHOW_PIC_SUCCESS || msg.what == SHOW_PIC_FAIL) {
				// Each image download finished or failed counts down; when all are done and one was
				// kept, the detail is rebuilt so the cached bitmaps are shown.
				mPicCounter--;
				mPicLoaded |= msg.what == SHOW_PIC_SUCCESS;
				if (mPicCounter == 0 && mPicLoaded) {
					// Cleared before reloading, because the reload can start new downloads that
					// raise mPicCounter again. With 3 downloads where 2 succeed and 1 fails, one
					// reload happens after the third message.
					mPicLoaded = false;
					// 再次加载详细页
					getDetail(mCurrentId, false);
				}
			}
		}
	};

	private Handler mLoadMoreHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Clearing the flag lets getNextId ask for more ids again.
			mIdListOnloading = false;
			long[] idList = msg.getData().getLongArray(BUNDLE_ID_LIST);
			// A list that brought no new id is the end; no more is asked for.
			mNeedLoadMore = idList.length > mIdList.size();
			// Checked against the old list before it is replaced.
			boolean wasLast = mIdList.indexOf(mCurrentId) == mIdList.size() - 1;
			mIdList.clear();
			for (int i = 0; i < idList.length; i++) {
				mIdList.add(idList[i]);
			}
			refreshButtonStatus(mCurrentId);
			// The next view of the last item is loaded now that its id may be known.
			if (wasLast) {
				mFlingDirection = -1;
				getDetail(mCurrentId, false);
				mFlingDirection = 0;
			}
		}
	};

}
