/*
 * Reads and writes articles in the "guide" table of the shared BaseDB connection, keyed by
 * origin_id; the constructor creates the table if it is absent. insertItem records a list entry
 * once, and insertDetail later writes the detail columns and either replaces the body or appends
 * to it page by page. getNewsItemById reads a full row, and insertDetail and hasBody reuse it. The
 * read, favorite, page-number and comment-count values are each changed by a single-column update
 * on origin_id. The list readers filter by channel and city or by the favorite flag, newest first.
 */
package com.draratia.android.news.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draratia.android.news.News;
import com.draratia.android.news.data.NewsItem;

import java.util.ArrayList;
import java.util.List;

public class NewsDBManager {
    /**
     * These column names match createTableSql. getRecentList reads its columns through them, while
     * the other methods repeat the same names as literals.
     */
    public static final String ORIGIN_ID = "origin_id";
    public static final String DIGEST = "digest";
    public static final String BODY = "body";
    public static final String TITLE = "title";
    public static final String DATETIME = "datetime";
    public static final String SOURCE = "source";
    public static final String ORI_URL = "ori_url";
    public static final String COMMENTS_NUMBER = "comments_number";
    public static final String SITE_URL = "site_url";
    public static final String ISREAD = "isread";
    public static final String ISFAVORITE = "isfavorite";
    public static final String CITY = "city";
    public static final String CHANNEL = "channel";
    public static final String COMMUNITY_ID = "community_id";
    public static final String COMMUNITY_NAME = "community_name";
    public static final String PAGE_NUMBER = "page_number";
    private SQLiteDatabase mDatabase;
    private BaseDB mBaseDb;
    /**
     * _id is the row's primary key, but every lookup uses origin_id. The schema does not make
     * origin_id unique, so uniqueness relies only on the existence checks in insertItem and
     * insertDetail.
     */
    public static final String _ID = "_id";
    public static final String TABEL_NAME = "guide";
    /**
     * isread, isfavorite and page_number default to 0 for rows inserted without them.
     */
    public static final String createTableSql = "CREATE TABLE IF NOT EXISTS guide (_id INTEGER PRIMARY KEY,origin_id INTEGER,digest VARCHAR,body VARCHAR,title VARCHAR,datetime DATETIME,source VARCHAR,ori_url VARCHAR,comments_number INTEGER,site_url VARCHAR,community_id VARCHAR,community_name VARCHAR,isread INTEGER DEFAULT 0,isfavorite INTEGER DEFAULT 0,city VARCHAR,channel VARCHAR,page_number INTEGER DEFAULT 0);";

    public NewsDBManager(Context context) {
        mBaseDb = BaseDB.getInstance();
        this.mDatabase = mBaseDb.openDB(context);
        mDatabase.execSQL(createTableSql);
    }

    //插入文章列表
    public void insertItem(NewsItem newsItem, String city,
                           String channel) {
        // Insert-only. If any row with this origin_id exists it is left as is, so read and
        // favorite flags survive a list refresh. body and the other detail columns stay NULL until
        // insertDetail runs.
        ContentValues values = new ContentValues();
        String[] COLUMNS = new String[]{"origin_id"};
        String selection = "origin_id=" + newsItem.id;
        // The id is already part of the selection text, so the empty argument array binds nothing.
        Cursor cursor = this.mDatabase.query("guide", COLUMNS, selection,
                new String[0], null, null, null);
        if ((cursor == null) || (cursor.getCount() == 0)) {
            values.put("origin_id",
                    Long.valueOf(newsItem.id));
            values.put("datetime", newsItem.datetime);
            values.put("title", newsItem.title);
            values.put("digest", newsItem.digest);
            values.put("source", newsItem.source);
            values.put("city", city);
            values.put("channel", channel);
            this.mDatabase.insert(TABEL_NAME, null, values);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    //插入文章详细
    public void insertDetail(NewsItem newsItem, boolean needPageSign) {

        // Upsert keyed on origin_id. The detail columns go into an existing row or a new one, and
        // origin_id is added only on insert. digest, city and the flags are not written here.
        String selection = "origin_id=" + newsItem.id;
        Cursor cursor = this.mDatabase.query("guide", null, selection, new String[0], null,
                null, null);
        ContentValues values = new ContentValues();
        values.put("title", newsItem.title);
        values.put("datetime", newsItem.datetime);
        values.put("site_url", newsItem.siteUrl);
        values.put("community_id", newsItem.community_id);
        values.put("community_name", newsItem.community_name);
        values.put("source", newsItem.source);
        values.put("comments_number",
                Integer.valueOf(newsItem.commentsNumber));
        values.put("channel", newsItem.channel);
        values.put("ori_url", newsItem.oriUrl);

        // With needPageSign, pages accumulate: the stored body is followed by this page's body and
        // then a fixed marker. For example, stored "A<m>" plus new "B" gives "A<m>B<m>". Without
        // needPageSign, the body is replaced.
        if (needPageSign) {
            String tmp;
            if (getNewsItemById(newsItem.id).body != null) {
                tmp = getNewsItemById(newsItem.id).body
                        + newsItem.body + "<99fang_page_sign>";
            } else {
                // When nothing is stored yet, the first page is just the new body followed by the
                // marker.
                tmp = newsItem.body + "<99fang_page_sign>";
            }
            values.put("body", tmp);
        } else {
            values.put("body", newsItem.body);
        }
        // The cursor was fetched before the body was composed, and it alone decides between update
        // and insert.
        if (cursor != null && cursor.getCount() > 0) {

            this.mDatabase.update("guide", values, "origin_id="
                    + newsItem.id, new String[0]);
        } else {
            values.put("origin_id", Long.valueOf(newsItem.id));
            this.mDatabase.insert("guide", null, values);
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    // 根据ID 获取体参文章详细
    public NewsItem getNewsItemById(long id) {
        // Builds an item only when exactly one row has this origin_id; zero rows or several
        // matching rows give null.
        String selection = "origin_id";
        selection = selection + " = " + id;
        String[] nullSelectionArgs = new String[0];
        Cursor cursor = this.mDatabase.query("guide", null, selection,
                nullSelectionArgs, null, null, null);
        NewsItem item;
        if ((cursor != null) && (cursor.getCount() == 1)) {
            item = new NewsItem();
            cursor.moveToFirst();
            item.id = cursor.getLong(cursor
                    .getColumnIndex("origin_id"));
            item.digest = cursor.getString(cursor
                    .getColumnIndex("digest"));
            item.body = cursor.getString(cursor
                    .getColumnIndex("body"));
            item.title = cursor.getString(cursor
                    .getColumnIndex("title"));
            item.datetime = cursor.getString(cursor
                    .getColumnIndex("datetime"));
            item.source = cursor.getString(cursor
                    .getColumnIndex("source"));
            item.oriUrl = cursor.getString(cursor
                    .getColumnIndex("ori_url"));
            item.commentsNumber = cursor.getInt(cursor
                    .getColumnIndex("comments_number"));
            item.siteUrl = cursor.getString(cursor
                    .getColumnIndex("site_url"));
            item.community_id = cursor.getString(cursor
                    .getColumnIndex("community_id"));
            item.community_name = cursor.getString(cursor
                    .getColumnIndex("community_name"));
            item.isRead = cursor.getInt(cursor
                    .getColumnIndex("isread"));
            item.isFavorite = cursor.getInt(cursor
                    .getColumnIndex("isfavorite"));

            if (-1 != cursor.getColumnIndex("comments_number")) {
                item.commentsNumber = cursor.getInt(cursor
                        .getColumnIndex("comments_number"));
            }

        } else {
            item = null;
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return item;
    }

    /**
     * Toggles the favorite flag: 0 becomes 1 and any other value becomes 0, and the value written
     * is returned. A missing row reads as 0, so it returns 1, although the update matches no row.
     */
    public int setFavoriteById(long id) {
        ContentValues values = new ContentValues();
        int isFavorite = getIsFavorite(id);

        if (isFavorite == 0)
            isFavorite = 1;
        else
            isFavorite = 0;

        values.put("isfavorite", Integer.valueOf(isFavorite));
        this.mDatabase.update("guide", values, "origin_id="
                + id, new String[0]);
        return isFavorite;
    }

    // 查询 收藏情况
    public int getIsFavorite(long id) {
        // Returns 0 both for a missing row and for a row that is not a favorite.
        int rlt = 0;
        String basestr = "origin_id";
        String tempstr = basestr + " = " + id;
        String[] nullSelectionArgs = new String[0];
        Cursor cursor = this.mDatabase.query("guide",
                new String[]{"isfavorite"}, tempstr, nullSelectionArgs, null,
                null, null);
        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToNext()) {
                rlt = cursor.getInt(0);
            }
            cursor.close();
        }
        return rlt;
    }

    public void setReadById(long id, int read) {
        ContentValues values = new ContentValues();
        values.put("isread", Integer.valueOf(read));
        this.mDatabase.update("guide", values, "origin_id=" + id,
                new String[0]);
    }

    public int getPageNumber(long id) {
        // -2 means no row has this id, which keeps it apart from the column default 0.
        int rlt = -2;
        String basestr = "origin_id";
        String tempstr = basestr + " = " + id;
        String[] nullSelectionArgs = new String[0];
        Cursor cursor = this.mDatabase.query("guide",
                new String[]{"page_number"}, tempstr, nullSelectionArgs,
                null, null, null);
        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToNext()) {
                rlt = cursor.getInt(0);
            }
            cursor.close();
        }
        return rlt;
    }

    /**
     * Overwrites page_number on rows with this origin_id. A missing id updates nothing.
     */
    public void setPageNumberById(long id, int number) {
        ContentValues values = new ContentValues();
        values.put("page_number", Integer.valueOf(number));
        this.mDatabase.update("guide", values, "origin_id=" + id,
                new String[0]);
    }

    public void setCommentNumberById(long id, int number) {
        ContentValues values = new ContentValues();
        values.put("comments_number", Integer.valueOf(number));
        this.mDatabase.update("guide", values, "origin_id=" + id,
                new String[0]);
    }

    /**
     * Returns 0 for a missing row as well as for an unread one.
     */
    public int getIsRead(long id) {
        int rlt = 0;
        String basestr = "origin_id";
        String tempstr = basestr + " = " + id;
        String[] nullSelectionArgs = new String[0];
        Cursor cursor = this.mDatabase.query("guide",
                new String[]{"isread"}, tempstr, nullSelectionArgs, null,
                null, null);
        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToNext()) {
                rlt = cursor.getInt(0);
            }
            cursor.close();
        }
        return rlt;
    }

    //最新信息 前20条
    public List<NewsItem> getRecentList(int flag, String city) {
        // The flag chooses one of two fixed channel literals, combined with a bound city. Any
        // other flag leaves selection and args null, so the 20 newest rows across all channels and
        // cities come back. Ties on datetime are ordered by _id ascending, that is, insertion
        // order.
        List<NewsItem> newsItemList = new ArrayList<NewsItem>();

        final int COUNT = 20;
        String orderBy = "datetime desc,_id asc";
        String selection = null;
        String[] selectionArgs = null;
        if (flag == News.NEWS_DISCOUNT) {
            // The channel value is written into the SQL text while the city is bound.
            // String.valueOf turns a null city into the text "null", which matches only rows
            // storing that exact string.
            selection = CHANNEL + " = '" + "打折" + "'" + " AND " + CITY + "=?";
            selectionArgs = new String[]{String.valueOf(city)};
        } else if (flag == News.NEWS_GUIDE) {
            selection = CHANNEL + " = '" + "导购" + "'" + " AND " + CITY + "=?";
            selectionArgs = new String[]{String.valueOf(city)};
        }
        Cursor cursor = mDatabase.query("guide", null, selection, selectionArgs, null, null, orderBy, "" + COUNT);
        // Only source, datetime, id, digest and title are filled; body and the flags keep the
        // NewsItem defaults.
        while (cursor != null && cursor.moveToNext()) {
            NewsItem item = new NewsItem();

            item.source = cursor.getString(cursor.getColumnIndex(SOURCE));
            item.datetime = cursor.getString(cursor.getColumnIndex(DATETIME));
            item.id = cursor.getLong(cursor.getColumnIndex(ORIGIN_ID));
            item.digest = cursor.getString(cursor.getColumnIndex(DIGEST));
            item.title = cursor.getString(cursor.getColumnIndex(TITLE));
            newsItemList.add(item);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return newsItemList;
    }

    // 我的体参列表
    public ArrayList<NewsItem> getFavoriteItemList(String channel) {
        // Returns the favorites of one channel across all cities, matched only where isfavorite is
        // exactly 1, the value setFavoriteById writes.
        ArrayList<NewsItem> list = new ArrayList<NewsItem>();
        String[] COLUMNS = new String[]{"title", "digest", "datetime",
                "isread", "origin_id", "source"};
        String selection = "isfavorite=? AND channel=?";
        String[] selectionArgs = new String[2];
        selectionArgs[0] = "1";
        selectionArgs[1] = channel;
        Cursor cursor = this.mDatabase.query("guide", COLUMNS, selection,
                selectionArgs, null, null, "datetime desc,_id asc");

        while (cursor != null && cursor.moveToNext()) {
            NewsItem item = new NewsItem();
            item.title = cursor.getString(0);
            item.digest = cursor.getString(1);
            item.datetime = cursor.getString(2);
            item.isRead = cursor.getInt(3);
            item.id = cursor.getLong(4);
            item.source = cursor.getString(5);
            list.add(item);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }

    /**
     * True only when exactly one row exists and its body is non-empty. A row written only by
     * insertItem has a NULL body and gives false.
     */
    public boolean hasBody(long id) {
        boolean flag;
        NewsItem item = getNewsItemById(id);
        if ((item != null) && (item.body != null)
                && (item.body.length() > 0))
            flag = true;
        else
            flag = false;
        return flag;
    }
}
