/*
 * Keeps download rows in one SQLite table and serves them through a content provider. A UriMatcher
 * sorts each uri into the whole table or a single row by its numeric id. For a row uri, query and
 * update narrow the work to that id before calling the database. The open helper is built in
 * onCreate and creates the table when the database file is first made; query, insert and update
 * all get their database from it, so onCreate must run before them. Insert accepts only the table
 * uri and answers with a row uri, while delete always throws.
 */
package app.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The downloads table behind DownloadStatus.CONTENT_URI: insert on the table's uri, query and
 * update on the table's or a row's uri.
 */
public class DownloadProvider extends ContentProvider {

    private static final String TABLE = "downloads";
    private static final int ALL = 1;
    private static final int ROW = 2;
    /**
     * Match codes: ALL for the bare table path, ROW for the table path followed by a number such
     * as .../downloads/5, and NO_MATCH (-1) for any other uri.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(DownloadStatus.AUTHORITY, TABLE, ALL);
        MATCHER.addURI(DownloadStatus.AUTHORITY, TABLE + "/#", ROW);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // onUpgrade does nothing, so raising the version above 1 would change no schema.
        helper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, uri TEXT,"
                        + " status INTEGER, current_bytes INTEGER, total_bytes INTEGER, etag TEXT, referer TEXT,"
                        + " mimetype TEXT, lastmod INTEGER, method INTEGER, numfailed INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // For a row uri the caller's selection and arguments are replaced, not combined:
        // .../downloads/7 becomes _id=? with "7".
        if (MATCHER.match(uri) == ROW) {
            selection = "_id=?";
            selectionArgs = new String[] {uri.getLastPathSegment()};
        }
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != ALL) {
            throw new IllegalArgumentException("insert needs " + DownloadStatus.CONTENT_URI + ", not " + uri);
        }
        // The id returned by SQLiteDatabase.insert is appended to the table uri; a failed insert
        // returns -1, which gives a uri ending in /-1.
        return ContentUris.withAppendedId(DownloadStatus.CONTENT_URI, helper.getWritableDatabase().insert(TABLE, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) == ROW) {
            selection = "_id=?";
            selectionArgs = new String[] {uri.getLastPathSegment()};
        }
        // Returns the number of rows changed, which is 0 when no row has the id.
        return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("downloads are not deleted here");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
