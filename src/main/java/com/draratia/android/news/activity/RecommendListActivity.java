/*
 * Shows a list of recommended apps fetched asynchronously through the exchange SDK, with analytics
 * session tracking and a back button. onCreate sets a no-title layout and calls init, which starts
 * the data request and wires the back button. The request's callback either shows an error toast
 * or embeds the app list into the layout, and it hides the progress bar either way.
 */
package com.draratia.android.news.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.exchange.Controller.ExchangeDataRequestListener;
import com.exchange.Controller.ExchangeDataService;
import com.exchange.Public.ExchangeConstants;
import com.exchange.View.EmbededContainer;
import com.mobclick.android.MobclickAgent;
import com.draratia.android.news.R;

public class RecommendListActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recommend_app_list);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void init() {
		ExchangeDataService.requestDataAsyn(this,
				new ExchangeDataRequestListener() {
					@Override
					public void dataReceived(int loadCampaignError) {
						// A result of 0 shows the load-error toast. Any other value builds an
						// EmbededContainer over the layout and list view, sized by
						// CONTAINER_LIST_COUNT.
						if (loadCampaignError == 0) {
							Toast.makeText(
									RecommendListActivity.this,
									RecommendListActivity.this
											.getString(R.string.error_load),
									Toast.LENGTH_SHORT).show();
						} else {
							RelativeLayout fatherLayout = (RelativeLayout) findViewById(R.id.recommend_list_layout);
							ListView listView = (ListView) findViewById(R.id.recommend_list_list);

							EmbededContainer embededContainer = new EmbededContainer(
									RecommendListActivity.this, fatherLayout,
									listView,
									ExchangeConstants.CONTAINER_LIST_COUNT);
						}

						// Runs in both branches, so the spinner always goes away once the request
						// answers.
						ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
						progressBar.setVisibility(View.GONE);
					}
				});

		TextView backButton = (TextView) findViewById(R.id.back);
		// Closes the screen.
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}
}
