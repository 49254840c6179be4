/*
 * Reads and writes article entries in the "diary" table of the SQLite database shared through
 * BaseDB. The constructor opens that shared connection and creates the table if it is absent, so
 * every other method depends on construction having run first. List entries arrive through
 * insertItem, tagged with a city, and are read back per city by getDiaryItemListByCity.
 * insertDetail later fills in the full text by inserting or updating the same id, and
 * getDiaryItemById and getBodyById read that detail back. The read, dig and favorite flags are
 * integer columns changed in place by id.
 */
package com.draratia.android.news.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draratia.android.news.News;
import com.draratia.android.news.data.DiaryItemInfo;

import java.util.ArrayList;

public class ArticleDBManager {

    /**
     * The connection is shared with the other managers through the BaseDB singleton and is never
     * closed here.
     */
    private SQLiteDatabase mDb;
    private static final String DATABASE_TABLE = "diary";
    /**
     * The singleton is fetched when the field is initialised, so the constructor can open the
     * database straight away.
     */
    private BaseDB mBaseDB = BaseDB.getInstance();

    public ArticleDBManager(Context context) {
        this.mDb = this.mBaseDB.openDB(context);
        // IF NOT EXISTS makes this safe to run on every construction. A table that already exists
        // keeps its old column set, because no ALTER follows.
        this.mDb.execSQL("CREATE TABLE IF NOT EXISTS diary (id INTEGER PRIMARY KEY, unread INT(1), favorite INT(1), title VARCHAR, body TEXT, author VARCHAR, total_price INT, unit_print INT, area INT, star INTEGER, url VARCHAR, communities VARCHAR, addresses VARCHAR, tags VARCHAR, images VARCHAR, date TIMESTAMP ,site_url VARCHAR ,digest TEXT ,dig INT, city VARCHAR)");

    }

    /**
     * Sets the dig column of the row with this id. An unknown id updates zero rows, which SQLite
     * does not treat as an error.
     */
    public void updateDigStatus(int diglevel, long id) {

        String sql = "UPDATE diary SET dig = " + diglevel + " WHERE id = "
                + id + ";";
        this.mDb.execSQL(sql);
    }

    /**
     * Stores isunread as given, with no range check. If no row has this id, nothing changes.
     */
    public void setReadStatus(long id, int isunread) {
        String sql = "UPDATE diary SET unread = " + isunread + " WHERE id = "
                + id + " ; ";
        this.mDb.execSQL(sql);
    }

    /**
     * Returns 0 both when no row has this id and when the stored dig value is 0.
     */
    public int queryDigStatus(long id) {
        int digNumber = 0;

        String sql = "SELECT dig FROM diary WHERE id = " + id + ";";

        Cursor cursor = this.mDb.rawQuery(sql, null);
        // id is the primary key, so at most one row comes back and the first one is read.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            digNumber = cursor.getInt(cursor.getColumnIndex("dig"));
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return digNumber;

    }


    /**
     * The id is bound as text through a ? argument instead of being placed into the SQL string.
     */
    public void setFavoriteStatus(int favoriteStatus, long diaryItemId) {
        ContentValues values = new ContentValues();
        values.put("favorite", Integer.valueOf(favoriteStatus));
        this.mDb.update("diary", values, "id=?",
                new String[]{(diaryItemId + "")});
    }

    /**
     * Returns null when no row matches, and also when body was never filled. Rows created by
     * insertItem have no body until insertDetail runs.
     */
    public String getBodyById(long diaryItemId) {
        String bodyByID = null;
        Cursor cursor = this.mDb.query("diary", new String[]{"body"},
                "id=?", new String[]{(diaryItemId + "")}, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            bodyByID = cursor.getString(0);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return bodyByID;
    }

    /**
     * pageNumber goes in as the LIMIT, so it counts rows from the newest rather than selecting a
     * page. For example, 40 yields the 40 newest rows for the city, not rows 21 to 40.
     */
    public ArrayList<DiaryItemInfo> getDiaryItemListByCity(String city,int pageNumber){
        ArrayList<DiaryItemInfo> arrayArticle = new ArrayList<DiaryItemInfo>();
        String[] COLUMNS = new String[]{"id", "unread","favorite", "title", "digest", "addresses", "date"};


        // Sorts newest date first. id DESC breaks ties, so rows with equal dates keep a fixed
        // order between calls.
        Cursor cursor = this.mDb.query(DATABASE_TABLE, COLUMNS, " city=? ",new  String[]{city},null, null, " date DESC,id DESC", " "+pageNumber);
        // The column indices below follow the order of the COLUMNS array.
        while (cursor != null && cursor.moveToNext()) {

            DiaryItemInfo diaryItem = new DiaryItemInfo();
            diaryItem.id = cursor.getLong(0);
            diaryItem.unread = cursor.getInt(1);
            diaryItem.favorite =  cursor.getInt(2);
            diaryItem.title = cursor.getString(3);
            diaryItem.digest = cursor.getString(4);
            diaryItem.addresses = cursor.getString(5);
            diaryItem.date = cursor.getString(6);
            arrayArticle.add(diaryItem);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return arrayArticle;
    }

    /**
     * The bound value "1" matches favorite exactly, so rows holding any other non-zero value are
     * left out. Unlike the city list, this query also returns body.
     */
    public ArrayList<DiaryItemInfo>  getFavoriteItemList(){
        ArrayList<DiaryItemInfo> arrayArticle = new ArrayList<DiaryItemInfo>();
        String[] COLUMNS = new String[]{"id", "unread","favorite", "title", "digest", "addresses", "date", "body"};
        String[] selectionArgs = {"1"};

        Cursor cursor = this.mDb.query(DATABASE_TABLE, COLUMNS, "favorite=?",selectionArgs, null, null,"date DESC");
        while (cursor != null && cursor.moveToNext()) {
            DiaryItemInfo diaryItem = new DiaryItemInfo();
            diaryItem.id = cursor.getLong(0);
            diaryItem.unread = cursor.getInt(1);
            diaryItem.favorite =  cursor.getInt(2);
            diaryItem.title = cursor.getString(3);
            diaryItem.digest = cursor.getString(4);
            diaryItem.addresses = cursor.getString(5);
            diaryItem.date = cursor.getString(6);
            diaryItem.body = cursor.getString(7);
            arrayArticle.add(diaryItem);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return arrayArticle;
    }


    /**
     * Insert-only. If the id already exists, the row is left untouched, including its city, unread
     * and favorite values, so reloading a list never resets those flags.
     */
    public void insertItem(DiaryItemInfo articleInfo, String selectCity) {
        String sql = "SELECT id FROM diary WHERE id=" + articleInfo.id;
        Cursor cursor = mDb.rawQuery(sql, null);
        // moveToNext returning false means no row with this id exists yet.
        if ((cursor != null) && (!cursor.moveToNext())) {
            ContentValues values = new ContentValues();
            values.put("id", Long.valueOf(articleInfo.id));
            values.put("unread",
                    Integer.valueOf(articleInfo.unread));
            values.put("title", articleInfo.title);
            values.put("digest", articleInfo.digest);
            values
                    .put("addresses", articleInfo.addresses);
            values.put("date", articleInfo.date);
            values.put("city", selectCity);
            values.put("favorite", articleInfo.favorite);
            // body, author, url, dig and the other detail columns stay NULL until insertDetail
            // writes them.
            this.mDb.insert("diary", null, values);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

    }

    /**
     * Returns null when no row has this id. id is not among the selected columns, so it is copied
     * from the argument.
     */
    public DiaryItemInfo getDiaryItemById(long diaryItemId) {
        DiaryItemInfo articleInfo = new DiaryItemInfo();
        String[] COLUMNS = new String[]{"title", "author", "date", "body", "dig", "url", "favorite", "site_url"};
        String[] selectionArgs = new String[1];
        selectionArgs[0] = (diaryItemId + "");
        Cursor cursor = this.mDb.query("diary", COLUMNS, "id=?",
                selectionArgs, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            articleInfo.id = diaryItemId;
            articleInfo.title = cursor.getString(0);
            articleInfo.author = cursor.getString(1);
            articleInfo.date = cursor.getString(2);
            articleInfo.body = cursor.getString(3);
            articleInfo.dig = cursor.getInt(4);
            articleInfo.url = cursor.getString(5);
            articleInfo.favorite = cursor.getInt(6);
            articleInfo.siteUrl = cursor.getString(7);
        } else {
            articleInfo = null;
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return articleInfo;
    }

    /**
     * Upsert by id. The detail columns are written in both cases, but the id, unread, favorite and
     * dig defaults are added only for a new row, so an update keeps the existing flags.
     */
    public void insertDetail(DiaryItemInfo articleInfo, long diaryItemId) {
        ContentValues values = new ContentValues();
        values.put("title", articleInfo.title);
        values.put("body", articleInfo.body);
        values.put("author", articleInfo.author);
        values.put("star", Integer.valueOf(articleInfo.star));
        values.put("url", articleInfo.url);
        values.put("communities", articleInfo.communities);
        values.put("addresses", articleInfo.addresses);
        values.put("date", articleInfo.date);
        values.put("site_url", articleInfo.siteUrl);
        String diaryItemIdStr = diaryItemId + "";
        Cursor cursor = this.mDb.query(DATABASE_TABLE, null, "id=?",
                new String[]{diaryItemIdStr}, null, null, null);
        // A null cursor is treated the same as no match and leads to an insert.
        if ((cursor == null) || (cursor.getCount() == 0)) {
            values.put("id", Long.valueOf(diaryItemId));
            // A row first created here starts with unread set to News.READED_ITEM and favorite and
            // dig set to 0. Its city stays NULL, so getDiaryItemListByCity never returns it.
            values.put("unread", Integer.valueOf(News.READED_ITEM));
            values.put("favorite", Integer.valueOf(0));
            values.put("dig", Integer.valueOf(0));
            this.mDb.insert("diary", null, values);
        } else {

            this.mDb.update(DATABASE_TABLE, values,
                    "id=?", new String[]{diaryItemIdStr});
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

    }

}
