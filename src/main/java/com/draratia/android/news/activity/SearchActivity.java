/*
 * Search screen that keeps a history of past queries in one of three modes, chosen by the "flag"
 * extra. The recent and local modes store history through TableHistory under NATION or LOCAL, and
 * the diary mode stores it in a "record" table in the private news.db database. Submitting a query
 * saves it to the current mode's history, reloads the list and opens SearchResultActivity with the
 * query and flag. Tapping a history row reruns that query, and tapping a row past the history
 * items asks to clear the history. mSearchType is set in init() and read by every later handler,
 * so init() must run before any of them.
 */
package com.draratia.android.news.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.StringUtils;
import com.draratia.android.news.R;
import com.draratia.android.news.adapter.SearchHistoryAdapter;
import com.draratia.android.news.data.HistoryItemInfo;
import com.draratia.android.news.db.TableHistory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SearchActivity extends Activity {
    /**
     * Holds the "flag" extra. Only "search_recent", "search_local" and "search_diary" are matched;
     * any other value leaves the title unset, loads no history and saves no query, though onQuery
     * still opens the result screen.
     */
    private String mSearchType;
    private Button searchButton;
    private ListView searchList;
    private SearchHistoryAdapter searchHistoryAdapter;

    /**
     * Table and column names for the diary history in news.db.
     */
    private final String DATABASE_TABLE = "record";
    private final String TABLE_QUERY = "query";
    private final String TABLE_DATETIME = "datetime";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        MobClickCombiner.onEvent(this, "search_tab");
        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search);
        Bundle bundle = getIntent().getExtras();
        mSearchType = bundle.getString("flag");
        TextView title = (TextView) findViewById(R.id.search_title);
        // Touching the title scrolls the history back to the top. Returning false lets the touch
        // go on to any other handling.
        title.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                searchList.setSelection(0);
                return false;
            }
        });

        boolean isLocal = mSearchType.equals("search_local");
        boolean isRecent = mSearchType.equals("search_recent");
        if (isRecent) {
            title.setText(getString(R.string.recent_search));
        } else if (isLocal) {
            title.setText(getString(R.string.local_search));
        } else if (mSearchType.equals("search_diary")) {
            title.setText(getString(R.string.diary_search));
        }

        searchButton = (Button) findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText searchEditText = (EditText) findViewById(R.id.search_edittext);
                String query = searchEditText.getText().toString();
                // onQuery saves the query before the result screen starts, so the refresh that
                // follows already shows it at the top of the list.
                SearchActivity.this.onQuery(query);
                refresh();
            }
        });

        searchList = (ListView) findViewById(R.id.searchListView);
        ImageView emptyView = (ImageView) findViewById(R.id.empty_view);
        emptyView.setImageResource(R.drawable.search_empty);
        // The list shows this image in place of rows whenever the adapter has nothing to show.
        searchList.setEmptyView(emptyView);
        searchList.setVerticalScrollBarEnabled(false);
        searchHistoryAdapter = new SearchHistoryAdapter(this);
        searchList.setAdapter(searchHistoryAdapter);
        refresh();
    }

    /**
     * Asks for confirmation, then deletes the whole history of the current mode and reloads the
     * list. Cancelling only dismisses the dialog.
     */
    private void clearRecord() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.info_conform_clear_record);
        builder.setTitle(R.string.tip);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                boolean isRecent = mSearchType.equals("search_recent");
                boolean isLocal = mSearchType.equals("search_local");
                if (isRecent || isLocal) {
                    TableHistory db = new TableHistory(getApplicationContext());
                    if (isRecent) {
                        db.delteteAllItem(TableHistory.NATION);
                    } else {
                        db.delteteAllItem(TableHistory.LOCAL);
                    }
                    refresh();
                }
                if (mSearchType.equals("search_diary")) {
                    // getDatabase(false) does not create the table. In diary mode the table
                    // already exists because refresh() in init() called getDiaryHistory(), which
                    // creates it. The null where clause deletes every row.
                    SQLiteDatabase database = getDatabase(false);
                    database.delete(DATABASE_TABLE, null, null);
                    database.close();
                    refresh();
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Reloads the adapter from the store for the current mode and redraws the list. The click
     * listener is set again on every call, and each new one replaces the previous one.
     */
    private void refresh() {
        boolean isRecent = mSearchType.equals("search_recent");
        boolean isLocal = mSearchType.equals("search_local");
        if (isRecent || isLocal) {
            TableHistory db = new TableHistory(getApplicationContext());
            if (isRecent) {
                searchHistoryAdapter.setItemList(db.getAllHistoryItem(TableHistory.NATION));
            } else {
                searchHistoryAdapter.setItemList(db.getAllHistoryItem(TableHistory.LOCAL));
            }
        } else if (mSearchType.equals("search_diary")) {
            searchHistoryAdapter.setItemList(getDiaryHistory());
        }

        searchHistoryAdapter.notifyDataSetChanged();
        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the row after the history items clears the history
                if (position >= searchHistoryAdapter.getMcount()) {
                    clearRecord();
                } else {
                    // A tapped item goes through onQuery like a typed one, so it is saved again.
                    // In diary mode, insertRecord drops the old row and gives the query a fresh
                    // time, so it moves to the top.
                    HistoryItemInfo info = (HistoryItemInfo) searchHistoryAdapter.getItem(position);
                    String query = info.content;
                    onQuery(query);
                }
            }
        });
    }

    private void onQuery(String query) {
        // When StringUtils.isEmpty reports the query as empty, only a toast is shown. Nothing is
        // saved and no result screen opens.
        if (StringUtils.isEmpty(query)) {
            Toast.makeText(SearchActivity.this, getString(R.string.error_can_not_be_empty), Toast.LENGTH_SHORT).show();
        } else {
            boolean isRecent = mSearchType.equals("search_recent");
            boolean isLocal = mSearchType.equals("search_local");
            if (isRecent || isLocal) {
                TableHistory db = new TableHistory(getApplicationContext());
                if (isRecent) {
                    db.insertAItem(query, TableHistory.NATION);
                } else {
                    db.insertAItem(query, TableHistory.LOCAL);
                }
            } else if (mSearchType.equals("search_diary")){
                insertRecord(query);    
            }
            Intent intent = new Intent(this, SearchResultActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("query", query);
            bundle.putString("flag", mSearchType);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }
    
    /**
     * Opens news.db in private mode. With isCreate set it also adds the record table if it is
     * missing, and any error from that statement is swallowed. The caller owns the returned
     * database and must close it, as every caller here does.
     */
    private SQLiteDatabase getDatabase(boolean isCreate) {
        SQLiteDatabase database = this.openOrCreateDatabase("news.db", MODE_PRIVATE, null);
        if (isCreate) {
            String sql = "CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE + " (id INTEGER PRIMARY KEY,"
            + TABLE_QUERY + " VARCHAR, " + TABLE_DATETIME + " VARCHAR)";
            try {
                database.execSQL(sql);
            } catch (Exception e) {
            }
        }
        return database;
    }
    private ArrayList<HistoryItemInfo> getDiaryHistory() {
        ArrayList<HistoryItemInfo> itemList = new ArrayList<HistoryItemInfo>();
        SQLiteDatabase database = getDatabase(true);
        String[] columns = new String[] {
                TABLE_QUERY, TABLE_DATETIME
        };
        // The empty selection adds no WHERE clause, so every row is read. Rows are ordered newest
        // first by the datetime text.
        String selection = "";
        Cursor resultCursor = database.query(DATABASE_TABLE, columns, selection, null, null, null,
                "datetime desc", null);
        // Column indexes 0 and 1 follow the order of the columns array, query first and then
        // datetime.
        while (resultCursor != null && resultCursor.moveToNext()) {
            HistoryItemInfo item = new HistoryItemInfo();
            item.content = resultCursor.getString(0);
            item.datetime = resultCursor.getString(1);
            itemList.add(item);
        }
        // The cursor and the database are both closed before returning, so the list holds plain
        // copies of the rows.
        if (resultCursor != null && !resultCursor.isClosed()) {
            resultCursor.close();
        }
        database.close();
        return itemList;
    }
    
    private void insertRecord(String record) {
        SQLiteDatabase database = getDatabase(false);
        // Removing every earlier row with the same text keeps each query in the history only once.
        // For example, searching "rain" twice leaves a single "rain" row carrying the time of the
        // second search.
        database.delete(DATABASE_TABLE, TABLE_QUERY + "=?", new String[] {
            record
        });
        Date date = new Date();
        // This pattern sorts the same way as text and as time. That lets the "datetime desc" order
        // in getDiaryHistory() put the newest search first, e.g. "2020-01-02 09:00:00" before
        // "2020-01-01 23:59:59".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String datetime = format.format(date);
        ContentValues initialValues = new ContentValues();
        initialValues.put(TABLE_QUERY, record);
        initialValues.put(TABLE_DATETIME, datetime);
        database.insert(DATABASE_TABLE, null, initialValues);
        database.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen's resume to MobClickCombiner, paired with the pause report in
        // onPause.
        MobClickCombiner.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobClickCombiner.onPause(this);
    }
}
