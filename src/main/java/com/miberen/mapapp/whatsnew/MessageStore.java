package com.miberen.mapapp.whatsnew;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.HttpHelper;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local message storage. Used to store messages to local device so it can see what
 * messages are read by user in order to mark the unread ones.
 */
public class MessageStore {

    /**
     * One shared instance holds the open database for the whole process.
     */
    private static MessageStore instance;

    private static final String[] COLUMNS = new String[]{
            DatabaseHelper.COL_ID,
            DatabaseHelper.COL_JSON,
            DatabaseHelper.COL_READ
    };

    private final Context context;
    private SQLiteDatabase database;
    private int cachedUnreadCount = -1;

    static class DatabaseHelper extends SQLiteOpenHelper {

        static final String TABLE_NAME = "whatsnew";

        static final String COL_ID = "_id";
        static final String COL_JSON = "msg_json";
        static final String COL_READ = "read";

        private static final String DB_NAME = TABLE_NAME + ".db";
        /**
         * onUpgrade does nothing, so a schema change needs a new version and migration code there.
         */
        private static final int DB_VERSION = 1;

        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            final String sqlCreateTable = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                    COL_ID + " INTEGER PRIMARY KEY NOT NULL," +
                    COL_JSON + " TEXT NOT NULL," +
                    COL_READ + " INTEGER DEFAULT 0);";
            db.execSQL(sqlCreateTable);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // nothing to do
        }
    }

    private MessageStore(Context ctx) {
        // The application context is kept so the singleton does not hold on to an activity.
        this.context = ctx.getApplicationContext();
        DatabaseHelper dbh = new DatabaseHelper(ctx);
        database = dbh.getWritableDatabase();
    }

    /**
     * Synchronized so background tasks calling at the same time still share one instance.
     */
    public static synchronized MessageStore getInstance(Context ctx) {
        if (instance == null) {
            instance = new MessageStore(ctx);
        }
        return instance;
    }

    private String buildFeedUrl() {
        // The feed is asked for messages after the newest stored one: max id 41 gives sid=42, and
        // the -1 error value gives sid=0.
        final long sinceId = queryMaxId() + 1L;
        final StringBuilder sb = new StringBuilder();
        sb.append("https://news-feed.example/?format=json");
        // Two-letter language of the default locale, e.g. "de".
        sb.append("&lang=").append(Locale.getDefault().getLanguage());
        sb.append("&sid=").append(Long.toString(sinceId));
        return sb.toString();
    }

    private int countUnread() {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT COUNT(").append(DatabaseHelper.COL_ID).append(")");
        sb.append(" FROM ").append(DatabaseHelper.TABLE_NAME);
        sb.append(" WHERE ").append(DatabaseHelper.COL_READ).append("=0");
        try {
            SQLiteStatement stmnt = database.compileStatement(sb.toString());
            long c = stmnt.simpleQueryForLong();
            // On error this returns -1, which getUnreadCount treats as "not cached", so a failed
            // count is retried on the next call.
            return (int) c;
        } catch (Exception e) {
            AppLog.logException(e);
            return -1;
        }
    }

    /**
     * @return The maximum id already stored, or -1 on error.
     */
    private int queryMaxId() {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT MAX(").append(DatabaseHelper.COL_ID).append(")");
        sb.append(" FROM ").append(DatabaseHelper.TABLE_NAME);
        try {
            SQLiteStatement stmnt = database.compileStatement(sb.toString());
            long maxid = stmnt.simpleQueryForLong();
            return (int) maxid;
        } catch (Exception e) {
            AppLog.logException(e);
            return -1;
        }
    }

    public int getUnreadCount() {
        // -1 means "not cached"; every write method resets it so the next call recounts.
        if (cachedUnreadCount == -1) {
            cachedUnreadCount = countUnread();
        }
        return cachedUnreadCount;
    }

    synchronized void markRead(long messageId) {
        ContentValues cv = new ContentValues();
        cv.put(DatabaseHelper.COL_ID, messageId);
        cv.put(DatabaseHelper.COL_READ, 1);
        database.update(DatabaseHelper.TABLE_NAME, cv, "_id=?", new String[]{Long.toString(messageId)});
        cachedUnreadCount = -1;
    }

    /**
     * Fetches all stored messages from the local storage.
     *
     * @return A list of messages. Never <code>null</code> but might be empty if none were stored.
     */
    ArrayList<Message> loadMessages() {
        final ArrayList<Message> ret = new ArrayList<>();

        // Ordered by id descending, so the highest id is listed first.
        Cursor cursor = database.query(DatabaseHelper.TABLE_NAME, COLUMNS, null, null, null, null, DatabaseHelper.COL_ID + " DESC");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        String json = cursor.getString(cursor.getColumnIndex(DatabaseHelper.COL_JSON));
                        try {
                            // A row whose JSON fails to parse is logged and left out of the
                            // result.
                            Message msg = Message.parse(json);
                            // the flag is set for messages that have not been read yet
                            msg.unread = cursor.getInt(cursor.getColumnIndex(DatabaseHelper.COL_READ)) == 0;
                            ret.add(msg);
                        } catch (JSONException e) {
                            AppLog.logException(e);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Fetches new messages from the web feed and stores them in the local storage.
     *
     * @return Number of messages fetched from web, 0 or -1 on error.
     */
    public synchronized int fetchNewMessages() {
        // Without network access the method returns -1 before building the request.
        if (context == null) {
            return -1;
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnected();

        if (!isConnected) {
            return -1;
        }

        try {
            // The two numbers are the timeouts passed to HttpHelper.
            String json = HttpHelper.fetchTextWithTimeouts(buildFeedUrl(), "utf8", 1000, 1500);
            JSONObject jObj = new JSONObject(json);
            JSONArray msgArr = jObj.getJSONArray("msgs");
            final int arrSize = msgArr.length();
            if (arrSize > 0) {
                database.beginTransaction();
                // One ContentValues is reused; both keys are overwritten on each pass.
                ContentValues cv = new ContentValues();
                for (int i = 0; i < arrSize; i++) {
                    JSONObject msgObj = msgArr.getJSONObject(i);
                    cv.put(DatabaseHelper.COL_ID, msgObj.getLong("id"));
                    cv.put(DatabaseHelper.COL_JSON, msgObj.toString());
                    // An id already stored fails the primary key, so that row is not inserted and
                    // its existing read flag stays.
                    database.insert(DatabaseHelper.TABLE_NAME, DatabaseHelper.COL_READ, cv);
                }
                database.setTransactionSuccessful();
                database.endTransaction();
                cachedUnreadCount = -1;
            }
            // This is the length of the feed array, not the number of rows actually inserted.
            return arrSize;
        } catch (Exception e) {
            AppLog.logException(e);
            return -1;
        }
    }

    synchronized void markAllUnread() {
        ContentValues cv = new ContentValues();
        cv.put(DatabaseHelper.COL_READ, 0);
        // A null where clause updates every row.
        database.update(DatabaseHelper.TABLE_NAME, cv, null, null);
        cachedUnreadCount = -1;
    }
}
