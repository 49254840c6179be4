/*
 * Stand-in for the exchange (app wall) ad SDK, which no registry serves: the list it fills stays
 * empty, since the stand-in service has no campaigns.
 */
package com.exchange.View;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class EmbededContainer {
	public EmbededContainer(Context context, ViewGroup parent, ListView listView, int count) {
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1));
	}
}
