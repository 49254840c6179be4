/*
 * Builds and drives the content of a "more" screen: it inflates one content view, fills its lists
 * and gallery, and runs update checks with dialogs. A promoted-app list is kept in a local
 * database. getMoreApp decides whether to refetch it, mAppHandler parses the fetched JSON and
 * stores it, and addMoreApp binds mAppList into a list layout whose clicks launch or download
 * apps. A fixed set of sibling apps, minus the running one, is paged three at a time in a gallery.
 * Two update flows exist, updateCheck2 with doUpdate through UpdateHelper and updateCheck answered
 * by UpdateCheckHandler, and both share mUpdateCheckDialog.
 */
package com.draratia.android.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draratia.android.common.ui.layout.ShowListLinearLayout;
import com.draratia.android.common.ui.view.AppGalleryPageView;
import com.draratia.android.common.ui.view.DotIndicatorView;
import com.draratia.android.common.util.ManifestData;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.common.util.SharePreferenceUtils;
import com.draratia.android.common.util.StringUtils;
import com.draratia.android.common.util.ToolUtils;
import com.draratia.android.more.R;
import com.draratia.android.more.promotion.GetMoreAppThread;
import com.draratia.android.more.update.UpdateCheck;
import com.draratia.android.more.update.UpdateHelper;
import com.draratia.android.more.update.UpdateThread;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoreHelper implements UpdateThread.UpdateListener {
	
	/**
	 * The five APP_LIST arrays are parallel: one index names the same app in each. Entries must be
	 * added or removed at the same position in all of them, because index values stored as view
	 * tags depend on that order.
	 */
	public static int[] APP_LIST_ICON = {
		R.drawable.ssl_app_icon_newhouse,
		R.drawable.ssl_app_icon_rent,
		R.drawable.ssl_app_icon_house,
		R.drawable.ssl_app_icon_news,
		R.drawable.ssl_app_icon_diary,
		R.drawable.ssl_app_icon_agency,
	};
	
	public static String[] APP_LIST_NAME = {
		"newhouse",
		"rent",
		"house",
		"news",
		"diary",
		"agency",
	};
	
	public static int[] APP_LIST_VERBOSE = {
		R.string.ssl_app_name_newhouse,
		R.string.ssl_app_name_rent,
		R.string.ssl_app_name_house,
		R.string.ssl_app_name_news,
		R.string.ssl_app_name_diary,
		R.string.ssl_app_name_agency,
	};
	
	public static String[] APP_LIST_PACKAGE = {
		"com.draratia.android.newhouse",
		"com.draratia.android.rent",
		"com.draratia.android.house",
		"com.draratia.android.news",
		"com.draratia.android.diary",
		"com.draratia.android.agency",
	};
	
	public static String[] APP_LIST_URL = {
		"http://www.apps.example/app/android/NewHouse.apk",
		"http://www.apps.example/app/android/Rent.apk",
		"http://www.apps.example/app/android/House.apk",
		"http://www.apps.example/app/android/News.apk",
		"http://www.apps.example/app/android/Diary.apk",
		"http://www.apps.example/app/android/Agency.apk",
	};
	
	/**
	 * Slot views of one gallery page; their count, three, is the number of apps per page used by
	 * setupBuiltinList and AppAdapter.
	 */
	static final int[] VIEW_IDS = {
		R.id.item1,
		R.id.item2,
		R.id.item3,
	};

	private Context mContext = null;
	private MoreContext mMoreContext = null;
	/**
	 * Name that marks the database entry treated as this app's own update; getMoreAppSource
	 * highlights that row with the update tip and its last_version.
	 */
	private String mUpdateName = null;
	private String mUpdateInfo = null;
	private Class<?> mRecommendListActivityClass;
	/**
	 * Shown while UpdateCheckHandler's market-or-download step runs, and dismissed either there or
	 * in updateFinished.
	 */
	private AlertDialog mProgressDialog = null;
	/**
	 * Non-cancelable "checking" dialog shared by both update flows; each flow's result handler
	 * dismisses it first, so it must be assigned before the background check starts.
	 */
	private AlertDialog mUpdateCheckDialog = null;
	private View mContentView = null;
	private DotIndicatorView mDotIndicator;
	/**
	 * Makes getMoreApp run its check at most once per instance.
	 */
	private boolean mHasGetMoreInit;
	LayoutInflater mInflater;
	/**
	 * Preference key holding the wall-clock time of the last age-triggered list refresh.
	 */
	private final String KEY_LAST_CHECK = "last_check_moreapp";
	/**
	 * Rows of the promoted-app list; a row's list position is its index here, with one extra
	 * position past the end for the recommend entry.
	 */
	ArrayList<MoreAppData> mAppList = null;
	/**
	 * Selects where getStandardOptionSource reads the new version name from.
	 */
	boolean mUseUpdateHelper = false;
	
	public MoreHelper(MoreContext context, boolean useUpdateHelper) {
		this(context);
		mUseUpdateHelper = useUpdateHelper;
	}

	public MoreHelper(MoreContext context) {
		super();
		mMoreContext = context;
		init();
	}

	/**
	 * The content view is inflated once here, and every later findViewById goes through it, so the
	 * lists and the gallery all live in this one view.
	 */
	private void init() {
		mContext = mMoreContext.getContext();
		mUpdateName = "updatename";
		mUpdateInfo = null;
		mRecommendListActivityClass = mMoreContext.getmRecommendListActivityClass();
		
		mInflater = LayoutInflater.from(mMoreContext.getActivity());
		mContentView = mInflater.inflate(R.layout.ssl_more_content, null);
		mProgressDialog = null;
		mUpdateCheckDialog = null;
		mHasGetMoreInit = false;
	}

	private static final String JSON_MESSAGE_KEY = "message";
	private static final String JSON_MESSAGE_SUCCESS = "success";
	private static final String JSON_DATA_KEY = "data";
	private static final String JSON_NAME_KEY = "name";
	private static final String JSON_VERBOSE_NAME_KEY = "verbose_name";
	private static final String JSON_INTRO_KEY = "intro";
	private static final String JSON_LAST_VERSION_KEY = "last_version";
	private static final String JSON_ICON_KEY = "icon";
	private static final String JSON_URL_KEY = "url";
	private static final String JSON_MARKET_KEY = "market";
	private static final String JSON_PACKAGE_KEY = "package";
	

	/**
	 * Receives the fetched app list as a JSON string under the "data" key of the message bundle.
	 */
	private final Handler mAppHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final String content = msg.getData().getString("data");
			// The parse and the icon downloads are network work, kept off the UI thread; the list
			// is shown back on it.
			new Thread() {
				public void run() {
					MoreDBHelper dbhelper = MoreDBHelper.instance(mContext);
					try {
						JSONObject jsonObject = new JSONObject(content);
						// Only a response whose "message" is "success" is used; anything else
						// leaves the stored list untouched but still ends in addMoreApp.
						if (jsonObject != null
								&& jsonObject.getString(JSON_MESSAGE_KEY).equals(JSON_MESSAGE_SUCCESS)) {
							JSONArray jsonData = jsonObject.getJSONArray(JSON_DATA_KEY);
							int length = jsonData.length();
							ArrayList<MoreAppData> list = new ArrayList<MoreAppData>();
							for (int i = 0; i < length; ++i) {
								MoreAppData data = new MoreAppData();
								JSONObject d = jsonData.getJSONObject(i);
								Object o = d.opt(JSON_NAME_KEY);
								if (o != null) {
									data.name = o.toString();
								}
								o = d.opt(JSON_VERBOSE_NAME_KEY);
								if (o != null) {
									data.verbose_name = o.toString();
								}
								o = d.opt(JSON_INTRO_KEY);
								if (o != null) {
									data.intro = o.toString();
								}
								o = d.opt(JSON_LAST_VERSION_KEY);
								if (o != null) {
									data.last_version = o.toString();
								}
								// A failed or empty icon download is ignored, and the entry is
								// kept without an icon rather than dropped.
								o = d.opt(JSON_ICON_KEY);
								if (o != null) {
									byte[] tmp = null;
									try {
										tmp = NetworkUtils.downLoadImage(o.toString());
									} catch (Exception e) {
									}
									if (tmp != null) {
										data.icon = tmp;
									}
								}
								o = d.opt(JSON_URL_KEY);
								if (o != null) {
									data.url = o.toString();
								}
								o = d.opt(JSON_MARKET_KEY);
								if (o != null) {
									data.market = o.toString();
								}
								o = d.opt(JSON_PACKAGE_KEY);
								if (o != null) {
									data.package_name = o.toString();
								}
								// Entries without a name are skipped, so the list can be shorter
								// than length.
								if (data.name != null) {
									list.add(data);
								}
							}
							// The database is replaced only when the response held at least one
							// entry, so an empty array keeps the old cached list. The cache is
							// cleared before inserting so the new list replaces it rather than
							// extends it.
							if (length > 0) {
								dbhelper.clearAppList();
								try {
									dbhelper.addAppList(list);
								} catch (Exception e) {
									e.printStackTrace();
								}
								mAppList = list;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// post runs addMoreApp on the thread this handler belongs to, where the views
					// are touched, whether or not parsing succeeded.
					post(new Runnable() {
						public void run() {
							addMoreApp();
						}
					});
				}
			}.start();
		}
	};
	
	public View getContentView() {
		return mContentView;
	}
	
	public void setListBackground(ShowListLinearLayout showListLinearLayout) {
		showListLinearLayout.setListBackgroundPicture(
				mMoreContext.getListHeadBackground(),
				mMoreContext.getListCenterBackground(), 
				mMoreContext.getListEndBackground(),
				mMoreContext.getListArrowBackground());
	}

	/**
	 * Reloads mAppList from the database so that row positions in the returned maps match mAppList
	 * indices, which addMoreApp's click listener relies on. Each map uses the keys name,
	 * name_detail, name_bright and head_image.
	 */
	private List<Map<String, Object>> getMoreAppSource() {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		MoreDBHelper dbhelper = MoreDBHelper.instance(mContext);
		mAppList = dbhelper.getAppList();
		for (MoreAppData item : mAppList) {
			Map<String, Object> m = new HashMap<String, Object>();
			String verboseName = item.verbose_name;
			String name = item.name;
			if (name.equals(mUpdateName)) {
				m.put("name", verboseName);
				m.put(
						"name_detail",
						mMoreContext.getActivity().getString(
								R.string.ssl_update_tip)
								+ " "
								+ item.last_version);
				m.put("name_bright", "true");
			} else {
				m.put("name", verboseName);
			}
			m.put("head_image", item.icon);
			data.add(m);
		}
		// The extra recommend row sits at position mAppList.size(), the position the click handler
		// maps to the recommend activity.
		if (isUmengExchangeOn()) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("name",
					mMoreContext.getActivity().getString(
							R.string.ssl_more_recommend_app));
			m.put("head_image", null);
			data.add(m);
		}

		return data;
	}
	
	/**
	 * True only when the device locale's country is CN and the manifest value UMENG_EXCHANGE
	 * equals "on", ignoring case; a missing value gives false.
	 */
	public boolean isUmengExchangeOn() {
		String exchange = ManifestData.getString(mMoreContext.getActivity(), 
				"UMENG_EXCHANGE");
		return mContext.getResources().getConfiguration().locale.getCountry().equals("CN") &&
			exchange != null && exchange.equalsIgnoreCase("on");
	}
	
	/**
	 * A missing channel allows promotion; two specific channel values, compared ignoring case,
	 * turn it off, and they are the same pair getMoreApp checks.
	 */
	public boolean isAppPromotionAllowed() {
		String channel = ManifestData.getString(mMoreContext.getContext(), 
				"UMENG_CHANNEL");
		return channel == null || 
			!(channel.equalsIgnoreCase("moto") || channel.equalsIgnoreCase("huawei"));
	}
	
	/**
	 * The flag is set before the channel test, so a blocked channel never retries either.
	 */
	public void getMoreApp(Handler addMoreHandler) {
		if (mHasGetMoreInit) {
			return;
		}
		mHasGetMoreInit = true;
		String channel = ManifestData.getString(mMoreContext.getContext(), 
				"UMENG_CHANNEL");
		if (channel != null && (channel.equalsIgnoreCase("moto") || 
				channel.equalsIgnoreCase("huawei"))) {
			return;
		}
		
		MoreDBHelper dbhelper = MoreDBHelper.instance(mContext);
		mAppList = dbhelper.getAppList();
		boolean isNeedUpdate = false;
		// An empty cache forces a fetch no matter how recently the list was refreshed.
		if (mAppList.size() == 0) {
			isNeedUpdate = true;
		}
		if (!isNeedUpdate) {
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mContext);
			long c = p.getLong(KEY_LAST_CHECK, 0);
			long current = System.currentTimeMillis();
			// A non-empty cache is refetched when the last recorded refresh is over 72 hours old:
			// 72*60*60*1000 = 259,200,000 ms, within int range. With no stored time the default 0
			// makes the first check refresh.
			if (current - c > 72*60*60*1000) {
				// The timestamp is written only on this age-triggered path, not when an empty
				// cache forced the fetch.
				p.edit().putLong(KEY_LAST_CHECK, current).commit();
				isNeedUpdate = true;
			}
		}
		// A fetch ends in addMoreApp through mAppHandler; when no fetch is needed, the caller's
		// handler gets message 1 instead.
		if (isNeedUpdate) {
			GetMoreAppThread t = new GetMoreAppThread(mMoreContext.getAppContext(), mAppHandler);
			t.start();
		} else {
			addMoreHandler.sendEmptyMessage(1);
		}
	}
	
	/**
	 * mAppIndices lists the APP_LIST indices shown in the gallery, in array order; mAppPageCount
	 * is the number of three-item pages.
	 */
	int[] mAppIndices = null;
	int mAppPageCount = 0;
	
	/**
	 * Does nothing when the channel blocks promotion, the app name is unknown, or no other app
	 * remains.
	 */
	public void setupBuiltinList() {

		if (!isAppPromotionAllowed()) {
			return;
		}
		String appname = mMoreContext.getAppContext().getAppName();
		if (appname == null) {
			return;
		}
		
		int max = APP_LIST_NAME.length;
		int[] indices = new int[max];
		int count = 0;
		// Keeps every built-in app whose name differs, ignoring case, from the running app's name;
		// for "rent" the indices are 0, 2, 3, 4, 5.
		for (int i = 0; i < APP_LIST_NAME.length; i++) {
			if (!APP_LIST_NAME[i].equalsIgnoreCase(appname)) {
				indices[count] = i;
				++count;
				if (count >= max) {
					break;
				}
			}
		}
		if (count < 1) {
			return;
		}

		mAppIndices = new int[count];
		System.arraycopy(indices, 0, mAppIndices, 0, count);
		Gallery gallery = (Gallery) mContentView
				.findViewById(R.id.app_gallery);
		gallery.setVisibility(View.VISIBLE);
		mDotIndicator = (DotIndicatorView) mContentView
				.findViewById(R.id.dot_indicator);
		mDotIndicator.setVisibility(View.VISIBLE);
		// Rounds up to whole pages: 5 apps give (5 + 2) / 3 = 2 pages, the second holding two
		// apps.
		mAppPageCount = (mAppIndices.length + 2) / 3;
		mDotIndicator.setSize(mAppPageCount);
		View v = mContentView.findViewById(R.id.more_app_text);
		v.setVisibility(View.VISIBLE);

		AppAdapter adapter = new AppAdapter();
		gallery.setAdapter(adapter);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {

				// Keeps the dot indicator from receiving a position outside the page count.
				if (pos < 0 || pos >= mAppPageCount) {
					return;
				}
				mDotIndicator.setCurrentPos(pos);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only page views built from the gallery layout carry the last touch point needed
				// to find the tapped slot.
				if (!(view instanceof AppGalleryPageView)) {
					return;
				}
				
				handleAppPageClick((AppGalleryPageView) view);
			}
		});
	}
	
	/**
	 * Finds the tapped slot by testing the page's last touch point against each visible slot's hit
	 * rectangle, which is in the page's coordinates. Hidden slots are skipped, so a tap on empty
	 * space of a short last page does nothing.
	 */
	void handleAppPageClick(AppGalleryPageView page) {
		Rect rect = new Rect();
		int x = (int) page.getLastX();
		int y = (int) page.getLastY();
		for (int i = 0; i < VIEW_IDS.length; i++) {
			View view = page.findViewById(VIEW_IDS[i]);
			if (view == null) {
				continue;
			}
			if (view.getVisibility() != View.VISIBLE) {
				continue;
			}
			view.getHitRect(rect);
			if (!rect.contains(x, y)) {
				continue;
			}
			handleAppItemClick(view);
			break;
		}
		
	}
	
	/**
	 * Reads the APP_LIST index that AppAdapter stored as the slot tag; the -1 on hidden slots and
	 * any non-Integer tag are rejected before the arrays are indexed.
	 */
	void handleAppItemClick(View view) {
		Object tag = view.getTag();
		if (!(tag instanceof Integer)) {
			return;
		}
		int index = (Integer)tag;
		if (index < 0 || index >= APP_LIST_PACKAGE.length) {
			return;
		}
		String packageName = APP_LIST_PACKAGE[index];
		String downloadUrl = APP_LIST_URL[index];
		// Uses the same launch-or-download call and visit event as the database list.
		ToolUtils.runApplication(mContext, packageName, downloadUrl);
		MobClickCombiner.onEvent(mContext, "more_visitapp", packageName);
	}
	
	/**
	 * Loads the cache if no list is held yet. With an empty list the section stays hidden, but the
	 * main activity is notified either way.
	 */
	public void addMoreApp() {
		if (mAppList == null) {
			MoreDBHelper dbhelper = MoreDBHelper.instance(mContext);
			mAppList = dbhelper.getAppList();
		}
		if (mAppList.size() > 0) {
			TextView moreAppPromptTV = (TextView) mContentView
					.findViewById(R.id.main_more_relate_option_title);
			moreAppPromptTV.setVisibility(View.VISIBLE);

			ShowListLinearLayout moreAppLinearLayout = (ShowListLinearLayout) mContentView
					.findViewById(R.id.more_more_app_layout);
			moreAppLinearLayout.setShowSideGopic(false);
			setListBackground(moreAppLinearLayout);
			moreAppLinearLayout.setListDataAndEvent(getMoreAppSource(),
					new View.OnClickListener() {

						public void onClick(View v) {
							// The clicked row's view id is read as its position in the list data.
							int position = v.getId();
							if (position < 0 || mAppList == null || position > mAppList.size()) {
								return;
							}
							// Position size() is the recommend row appended by getMoreAppSource.
							if (position == mAppList.size()) {
								mContext.startActivity(new Intent(mContext,
										mRecommendListActivityClass));
							} else {
								MoreAppData data = mAppList.get(position);
								// Rows lacking a package name or URL have nothing to open, so the
								// click is dropped.
								if (data.package_name == null || data.url == null) {
									return;
								}
								String packageName = data.package_name;
								String downloadUrl = data.url;
								ToolUtils.runApplication(mContext, packageName, downloadUrl);
								MobClickCombiner.onEvent(mContext, "more_visitapp", packageName);
							}
						}
					});
		}
		mMoreContext.notifyMainActivity();
	}

	/**
	 * Builds one row map per entry string. The feedback row is highlighted when a new reply
	 * exists; otherwise the update row is highlighted when an update is needed, with the version
	 * shown after the update tip.
	 */
	public List<Map<String, Object>> getStandardOptionSource() {

		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

		String[] moreSetArray = mMoreContext.getListEntries();

		for (int i = 0; i < moreSetArray.length; i++) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("name", moreSetArray[i]);
			if (i == mMoreContext.getFeedbackEntryIndex()  && mMoreContext.hasFeedbackNotify()) {
				m.put("name_bright", "true");
				m
						.put("name_detail", mMoreContext.getContext().getString(
								R.string.ssl_label_has_new_reply));
			} else if (i == mMoreContext.getUpdateEntryIndex() 
					&& mMoreContext.getNeedUpdated(mMoreContext.getContext())) {
				String newVersion;
				// With the helper, the version comes from it; otherwise it comes from the
				// "new_version" preference that UpdateCheckHandler writes.
				if (mUseUpdateHelper) {
					UpdateHelper helper = UpdateHelper.getInstance();
					newVersion = helper.getLastVersion();
				} else {
					newVersion = SharePreferenceUtils.getStringValue(
						mMoreContext.getContext(), "new_version");
				}
				m.put("name_bright", "true");
				m.put("name_detail", mMoreContext.getContext().getString(
								R.string.ssl_update_tip)
								+ " " + newVersion);
			}
			data.add(m);
		}
		return data;
	}

	/**
	 * Refuses while a download runs or without network. Otherwise it shows the checking dialog and
	 * checks on a worker thread, which reports one of the MSG_UPDATE codes to a handler created
	 * here on the calling thread.
	 */
	public void updateCheck2() {
		UpdateHelper helper = UpdateHelper.getInstance();
		if (helper.isUpdating()) {
			new AlertDialog.Builder(mContext)
			.setTitle(R.string.ssl_tip)
			.setMessage(R.string.ssl_info_downloading)
			.setPositiveButton(R.string.ssl_confirm, null)
			.show();
			return ;
		}
		if (!NetworkUtils.isNetworkAvailable((Activity) mContext)) {
			new AlertDialog.Builder(mContext)
			.setTitle(R.string.ssl_tip)
			.setMessage(R.string.ssl_network_unavailable)
			.setPositiveButton(R.string.ssl_confirm, null)
			.show();
			return ;
		}
		mUpdateCheckDialog = new AlertDialog.Builder(mContext)
		.setTitle(R.string.ssl_tip)
		.setMessage(R.string.ssl_checking_update)
		.setCancelable(false)
		.show();
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				handleUpdateMessage(msg);
			}
		};
		
		Thread t = new Thread() {
			public void run() {
				UpdateHelper helper = UpdateHelper.getInstance();
				// A failed check reports an error; an out-of-date version carries the what's-new
				// text as the message object.
				if (!helper.checkUpdate()) {
					handler.sendEmptyMessage(MSG_UPDATE_ERROR);
					return;
				}
				if (!helper.isCurrentVersionOut()) {
					handler.sendEmptyMessage(MSG_UPDATE_NONE);
				} else {
					String whatsnew = helper.getWhatsNew();
					Message msg = handler.obtainMessage(MSG_UPDATE_AVAIL, whatsnew);
					handler.sendMessage(msg);
				}
			}
		};
		t.start();
	}
	 
	/**
	 * Result codes sent from updateCheck2's worker thread to handleUpdateMessage.
	 */
	static final int MSG_UPDATE_ERROR = 1;
	static final int MSG_UPDATE_NONE = 2;
	static final int MSG_UPDATE_AVAIL = 3;
	
	void handleUpdateMessage(Message msg) {
		mUpdateCheckDialog.dismiss();
		switch (msg.what) {
		case MSG_UPDATE_ERROR:
			new AlertDialog.Builder(mContext)
			.setTitle(R.string.ssl_tip)
			.setMessage(R.string.ssl_network_error)
			.setPositiveButton(R.string.ssl_confirm, null)
			.show();
			break;
		case MSG_UPDATE_NONE:
			new AlertDialog.Builder(mContext)
			.setTitle(R.string.ssl_tip)
			.setMessage(R.string.ssl_no_update_version)
			.setPositiveButton(R.string.ssl_confirm, null)
			.show();
			break;
		case MSG_UPDATE_AVAIL:
			String whatsnew = "";
			if (msg.obj != null && msg.obj instanceof String) {
				whatsnew = (String)msg.obj;
			}
			// The regex matches a backslash followed by n, so escaped newlines in the text become
			// real line breaks. For example, "Fix A \n Fix B" with a literal backslash becomes
			// "Fix A" and "Fix B" on two lines after trimming. An empty string splits to one empty
			// piece.
			String[] tmp = whatsnew.split("\\\\n");
			int length = tmp.length;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < (length - 1); ++i) {
				sb.append(tmp[i].trim());
				sb.append("\n");
			}
			if (length > 0) {
				sb.append(tmp[length - 1].trim());
			}
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					doUpdate();
				}
			};
			new AlertDialog.Builder(mContext)
			.setTitle(R.string.ssl_update_info)
			.setMessage(" " + sb.toString())
			.setPositiveButton(R.string.ssl_label_update, listener)
			.setNegativeButton(R.string.ssl_cancel, null)
			.show();
			break;
		}
	}
	
	/**
	 * Re-checks that the version is still out of date and cancels the available notice. It then
	 * installs an already downloaded APK through an ACTION_VIEW intent if one is ready; otherwise
	 * it starts the download.
	 */
	void doUpdate() {
		UpdateHelper helper = UpdateHelper.getInstance();
		if (!helper.isCurrentVersionOut()) {
			return;
		}
		helper.cancelNotifyAvai();
		File f = helper.getUpdateReadyApk();
		if (f != null) {
			helper.cancelNotifyReady();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(f),
		            "application/vnd.android.package-archive");
			mContext.startActivity(intent);
		} else {
			helper.startDownload();
		}
	}
	
	/**
	 * The what's-new request runs on a worker thread, and its reply arrives in UpdateCheckHandler,
	 * which is created here so it is bound to this thread.
	 */
	public void updateCheck() {
		if (!NetworkUtils.isNetworkAvailable((Activity)mContext)) {
			new AlertDialog.Builder(mContext)
			.setTitle(R.string.ssl_tip)
			.setMessage(R.string.ssl_network_unavailable)
			.setPositiveButton(R.string.ssl_confirm, null)
			.show();
			return ;
		}
		mUpdateCheckDialog = new AlertDialog.Builder(mContext)
		.setTitle(R.string.ssl_tip)
		.setMessage(R.string.ssl_checking_update)
		.setCancelable(false)
		.show();
		UpdateCheckHandler handler = new UpdateCheckHandler();
		Thread thread = new Thread() {
			@Override
			public void run() {
				UpdateCheck.getWhatsNew(handler, mMoreContext.getAppContext().getAppName());
			}
		};
		thread.start();
	}
	
	/**
	 * Returns the standard options layout after setShowSideGopic(true) and the list backgrounds
	 * are applied; filling it with data is left to the caller.
	 */
	public ShowListLinearLayout getListLayout() {
		ShowListLinearLayout standardOptionLayout = (ShowListLinearLayout) mContentView
				.findViewById(R.id.more_standard_option_layout);
		standardOptionLayout.setShowSideGopic(true);
		setListBackground(standardOptionLayout);
		return standardOptionLayout;
	}

	/**
	 * This object is handed to UpdateThread as its listener. The dialog and toast are touched
	 * through runOnUiThread, so the callback may arrive on any thread.
	 */
	@Override
	public void updateFinished(boolean success) {

		mMoreContext.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}

				if (!success) {
					Toast.makeText(
							mContext,
							mMoreContext.getActivity().getResources()
									.getString(R.string.ssl_update_fail),
							Toast.LENGTH_LONG).show();
				}

			}

		});

	}

	/**
	 * 程序更新检查
	 */
	class UpdateCheckHandler extends Handler {
		/**
		 * Parses the reply JSON from the "data" bundle entry; any failure, including a missing
		 * key, shows the network-error dialog. A non-empty reported version is saved to
		 * preferences before comparing, whatever the comparison's result.
		 */
		@Override
		public void handleMessage(final Message msg) {
			mUpdateCheckDialog.dismiss();

			final String content = msg.getData().getString("data");

			try {
				JSONObject jsonObject = new JSONObject(content);
				
				String newVersion = jsonObject.getString("last_version");
				if (!StringUtils.isEmpty(newVersion)) {
					SharePreferenceUtils.setStringtValue(mMoreContext.getActivity(), 
							"new_version", newVersion);
				}
				// When versionCompare returns true, the what's-new text is shown with an update
				// button; otherwise a no-update dialog appears.
				boolean result = UpdateCheck.versionCompare(newVersion, 
						mMoreContext.getAppContext().getVersion());

				if (result) {

					mUpdateInfo = jsonObject.getString("whats_new");
					// Converts backslash-n to line breaks as handleUpdateMessage does, but without
					// trimming; split always yields at least one piece, so tmp[length - 1] exists.
					String[] tmp = mUpdateInfo.split("\\\\n");
					int length = tmp.length;
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < (length - 1); ++i) {
						sb.append(tmp[i]);
						sb.append("\n");
					}
					sb.append(tmp[length - 1]);
					

					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							LayoutInflater factory = LayoutInflater
									.from(mContext);
							View progressDialogContent = factory.inflate(
									R.layout.ssl_progress_content, null);
							TextView v = (TextView) progressDialogContent
									.findViewById(R.id.progressdialog_content_text);
							v.setText(R.string.ssl_info_updating);
							mProgressDialog = new AlertDialog.Builder(mContext)
									.setView(progressDialogContent)
									.setCancelable(false).show();

							// Tries a market: search for this package first and closes the
							// progress dialog at once. If starting that activity throws,
							// UpdateThread downloads instead, and updateFinished later closes the
							// dialog.
							try {

								Uri market_uri = Uri
										.parse("market://search?q=pname:"
												+ mMoreContext
														.getPackage());
								Intent market_it = new Intent(
										Intent.ACTION_VIEW, market_uri);
								((Activity) mContext).startActivity(market_it);
								mProgressDialog.dismiss();
							} catch (Exception e) {
								UpdateThread t = new UpdateThread(MoreHelper.this,
										mContext, true, mMoreContext.getAppContext()
												.getVersion(), mMoreContext.getAppContext()
										.getAppName());
								t.start();
							}
						}
					};
					new AlertDialog.Builder(mContext)
							.setTitle(R.string.ssl_update_info)
							.setMessage(" " + sb.toString())
							.setPositiveButton(R.string.ssl_label_update,
									listener)
							.setNegativeButton(R.string.ssl_cancel, null)
							.show();
				} else {
					new AlertDialog.Builder(mContext)
							.setTitle(R.string.ssl_tip)
							.setMessage(R.string.ssl_no_update_version)
							.setPositiveButton(R.string.ssl_confirm, null)
							.show();
				}

			} catch (Exception e) {
				new AlertDialog.Builder(mContext)
						.setTitle(R.string.ssl_tip)
						.setMessage(R.string.ssl_network_error)
						.setPositiveButton(R.string.ssl_confirm, null)
						.show();
			}
		}
	}

	/**
	 * Serves one view per gallery page; each page fills its three slots from mAppIndices starting
	 * at position * 3.
	 */
	class AppAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mAppPageCount;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Pages are recycled, so every slot's visibility and tag is reset below on each call.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.ssl_gallery_page, null,
						false);
				convertView.setLayoutParams(new Gallery.LayoutParams(
						Gallery.LayoutParams.FILL_PARENT,
						Gallery.LayoutParams.WRAP_CONTENT));
			}
			int pos = position * 3;
			for (int i = 0; i < VIEW_IDS.length; i++) {
				View view = convertView.findViewById(VIEW_IDS[i]);
				// Slots past the last app are hidden and tagged -1, which handleAppItemClick
				// rejects; with 5 apps, page 1 fills two slots from entries 3 and 4 and hides its
				// third slot.
				if (pos >= mAppIndices.length) {
					view.setVisibility(View.GONE);
					view.setTag(-1);
				} else {
					view.setVisibility(View.VISIBLE);
					ImageView icon = (ImageView) view.findViewById(R.id.icon);
					TextView name = (TextView) view.findViewById(R.id.name);
					int index = mAppIndices[pos];
					icon.setImageResource(APP_LIST_ICON[index]);
					name.setText(APP_LIST_VERBOSE[index]);
					view.setTag(index);
				}
				++pos;
			}

			return convertView;
		}

	}

}
