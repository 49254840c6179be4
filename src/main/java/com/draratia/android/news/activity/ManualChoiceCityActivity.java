/*
 * Shows the cities stored locally at once, then starts server requests whose results land in one
 * handler on the UI thread. The handler replaces the stored list for the flag carried in the
 * message and redraws only when that flag is the one on show, so the guide list fetched for the
 * diary screen is stored without a redraw. mCityNames is shared between showCities and the click
 * listener, which reads a city by its row position.
 */
package com.draratia.android.news.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.draratia.android.common.thread.ThreadConstants;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.news.News;
import com.draratia.android.news.R;
import com.draratia.android.news.adapter.ManualAddressAdapter;
import com.draratia.android.news.data.CityItem;
import com.draratia.android.news.db.TableCity;
import com.draratia.android.news.network.ThreadHandler;
import com.draratia.android.news.thread.GetCityListThread;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The city list of extra "flag" (0 news, 1 diary), grouped under the initial letter of the
 * pinyin that TableCity keeps for each city. The lists are refreshed from the server (for the
 * diary list also the cities that have guides, flag 2); a pick becomes the current city (0) or
 * the guide city (1) and tells that tab to reload.
 */
public class ManualChoiceCityActivity extends Activity {
	private static final int FLAG_NEWS = 0;
	private static final int FLAG_DIARY = 1;
	private static final int FLAG_GUIDE = 2;

	private int mFlag;
	private ManualAddressAdapter mAdapter;
	private ArrayList<String> mCityNames = new ArrayList<String>();

	private final ThreadHandler mCityHandler = new ThreadHandler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// An error message leaves the stored list and the screen as they were.
			if (msg.what == ThreadConstants.WHAT_OTHER_ERROR) {
				return;
			}
			int flag = msg.getData().getInt("type_flag");
			try {
				JSONArray array = new JSONObject(msg.getData().getString("handler_data"))
						.getJSONArray("data");
				ArrayList<CityItem> cities = new ArrayList<CityItem>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					CityItem item = new CityItem();
					item.mName = obj.getString("city");
					// Only the first letter of the pinyin is kept, upper-cased, because showCities
					// groups by letter; an empty pinyin throws, and the whole batch is dropped.
					item.mPinyin = obj.getString(News.JSON_PINYIN_KEY).substring(0, 1).toUpperCase();
					cities.add(item);
				}
				// The table is cleared only after every item has parsed, so a bad item leaves the
				// old list in place.
				TableCity table = new TableCity(ManualChoiceCityActivity.this);
				table.deleteAllCityByFlag(flag);
				table.insertAllCityByFlag(cities, flag);
			} catch (Exception e) {
				return;
			}
			if (flag == mFlag) {
				showCities();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobClickCombiner.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choice_city_view);
		// A missing "flag" value reads as 0, the news list.
		mFlag = getIntent().getExtras().getInt("flag");

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		ListView list = (ListView) findViewById(R.id.address_name_list);
		mAdapter = new ManualAddressAdapter(this, mFlag);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position indexes mCityNames directly, so the adapter's letter headings
				// must not take rows of their own.
				chooseCity(mCityNames.get(position));
			}
		});
		showCities();

		new GetCityListThread(mCityHandler, mFlag).start();
		if (mFlag == FLAG_DIARY) {
			new GetCityListThread(mCityHandler, FLAG_GUIDE).start();
		}
	}

	private void showCities() {
		TableCity table = new TableCity(this);
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> letters = new ArrayList<String>();
		ArrayList<Integer> positions = new ArrayList<Integer>();
		// Worked example: A with 2 cities, B with none and C with 3 give letters [A, C], positions
		// [0, 2] and 5 names; each position is the index in names of that letter's first city.
		for (char letter = 'A'; letter <= 'Z'; letter++) {
			ArrayList<String> cities = table.getAllCityByFlag(mFlag, String.valueOf(letter));
			if (!cities.isEmpty()) {
				letters.add(String.valueOf(letter));
				positions.add(names.size());
				names.addAll(cities);
			}
		}
		mCityNames = names;
		mAdapter.refresh(names, letters, positions);
		mAdapter.notifyDataSetChanged();
	}

	private void chooseCity(String city) {
		// Flag 0 sets the current city; any other flag, which is 1 for the diary, sets the guide
		// city. The static flag is left for the other screens to read.
		if (mFlag == FLAG_NEWS) {
			News.saveCurrentCity(this, city);
			News.sNeedRefreshRecentForLocal = true;
		} else {
			News.saveGuideCity(this, city);
			News.sNeedRefreshRecentForGuide = true;
		}
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobClickCombiner.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobClickCombiner.onPause(this);
	}
}
