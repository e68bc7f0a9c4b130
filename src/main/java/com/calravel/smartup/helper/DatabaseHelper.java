/*
 * Stores a student's bookmarked, recently watched and downloaded videos in three SQLite tables and
 * turns their rows back into Topic objects. Rows carry a student_id, and reads and deletes filter
 * on it, except the download lookups by video or download id, deleteDownload and
 * deleteAllBookmarks. Each public method opens the database through the helper, runs one statement
 * or query and closes it before returning, so callers never hold a cursor. Inserts write the
 * topic's id into video_id, while reads put the row's own auto id into id and that column into
 * video_id. DownloadService sets a download row's status to 1 once Fetch finishes the file, and
 * getDownloads lists only such rows.
 */
package com.calravel.smartup.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calravel.smartup.model.Topic;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    // Database Name
    private static final String DATABASE_NAME = "smartup_db";
    // Database Version
    private static final int DATABASE_VERSION = 2;
    // table names
    private static final String TABLE_BOOKMARKS = "bookmarks";
    private static final String TABLE_RECENT = "recent";
    /**
     * Rows here are written by insertDownload, then updated and deleted by their video_file value,
     * which acts as the key for downloads in those two methods.
     */
    private static final String TABLE_DOWNLOAD = "download";

    // common column names
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_STUDENT_ID = "student_id";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_VIDEO_ID = "video_id";
    private static final String COLUMN_IMG = "img";
    private static final String COLUMN_DURATION = "duration";
    private static final String COLUMN_SUBJECT = "subject";
    private static final String COLUMN_COLOR = "color";
    /**
     * SQLite fills this with CURRENT_TIMESTAMP on insert, as UTC text in the form YYYY-MM-DD
     * HH:MM:SS, so no insert sets it.
     */
    private static final String COLUMN_TIME_STAMP = "timestamp";
    /**
     * Holds the integer id the download library gave the download, matched by
     * getDownloadByDownloadId.
     */
    private static final String COLUMN_DOWNLOAD_ID = "download_id";
    private static final String COLUMN_FILE = "video_file";
    private static final String COLUMN_SECRET_KEY = "secret_key";
    /**
     * Stored as given to insertDownload and handed back unchanged by getDownload.
     */
    private static final String COLUMN_INIT_VECTOR = "init_vector";
    /**
     * Any value other than 1 keeps a row out of getDownloads; DownloadService writes 1 when the
     * file is complete.
     */
    private static final String COLUMN_STATUS = "status";

    // bookmarks table create statement
    private static final String CREATE_TABLE_BOOKMARKS = "CREATE TABLE IF NOT EXISTS "
            + TABLE_BOOKMARKS + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_STUDENT_ID + " TEXT," + COLUMN_TITLE + " TEXT," + COLUMN_VIDEO_ID + " TEXT," + COLUMN_IMG + " TEXT,"
            + COLUMN_DURATION + " TEXT," + COLUMN_SUBJECT + " TEXT," + COLUMN_COLOR + " TEXT"
            + ")";

    // recent table create statement
    private static final String CREATE_TABLE_RECENT = "CREATE TABLE IF NOT EXISTS "
            + TABLE_RECENT + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_STUDENT_ID + " TEXT," + COLUMN_TITLE + " TEXT," + COLUMN_VIDEO_ID + " TEXT," + COLUMN_IMG + " TEXT,"
            + COLUMN_DURATION + " TEXT," + COLUMN_SUBJECT + " TEXT," + COLUMN_COLOR + " TEXT,"
            + COLUMN_TIME_STAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP"
            + ")";

    // download table create statement
    private static final String CREATE_TABLE_DOWNLOAD = "CREATE TABLE IF NOT EXISTS "
            + TABLE_DOWNLOAD + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_STUDENT_ID + " TEXT," + COLUMN_TITLE + " TEXT," + COLUMN_VIDEO_ID + " TEXT," + COLUMN_IMG + " TEXT,"
            + COLUMN_DURATION + " TEXT," + COLUMN_SUBJECT + " TEXT," + COLUMN_COLOR + " TEXT," + COLUMN_FILE + " TEXT," + COLUMN_DOWNLOAD_ID + " INTEGER,"
            + COLUMN_SECRET_KEY + " TEXT," + COLUMN_INIT_VECTOR + " TEXT," + COLUMN_STATUS + " INTEGER,"
            + COLUMN_TIME_STAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP"
            + ")";

    public DatabaseHelper(Context context) {
        // Raising DATABASE_VERSION makes the platform call onUpgrade the next time an older
        // database file is opened.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onUpgrade run these statements again on a file that already has some
        // of the tables.
        db.execSQL(CREATE_TABLE_BOOKMARKS);
        db.execSQL(CREATE_TABLE_RECENT);
        db.execSQL(CREATE_TABLE_DOWNLOAD);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only tables missing from the file get created; tables that exist keep their rows and
        // columns as they are, so a column added to a create statement does not reach an existing
        // table.
        onCreate(db);
    }

    // Inserting data
    public long insertBookmark(String studentId, Topic topic) {
        // There is no duplicate check, so bookmarking the same video twice stores two rows unless
        // the caller asks isBookmarkExists first; db.insert returns the new row id, or -1 if the
        // insert fails.
        SQLiteDatabase db = this.getWritableDatabase();

        // `id` will be inserted automatically.
        // no need to add it
        ContentValues values = new ContentValues();

        values.put(COLUMN_STUDENT_ID, studentId);
        values.put(COLUMN_TITLE, topic.getTitle());
        // The topic's id is stored as text: for id 42 the row holds "42" in video_id, while the
        // row's own id comes from AUTOINCREMENT.
        values.put(COLUMN_VIDEO_ID, String.valueOf(topic.getId()));
        values.put(COLUMN_IMG, topic.getImg());
        values.put(COLUMN_DURATION, topic.getDuration());
        values.put(COLUMN_SUBJECT, topic.getTag());
        values.put(COLUMN_COLOR, topic.getTag_color());

        // insert row
        long id = db.insert(TABLE_BOOKMARKS, null, values);

        // close db connection
        db.close();

        // return response id
        return id;
    }

    /**
     * Same columns as insertBookmark, written to recent; it does not check for an existing row, so
     * a caller wanting one row per video uses isRecentExists first.
     */
    public long insertRecent(String studentId, Topic topic) {
        SQLiteDatabase db = this.getWritableDatabase();

        // `id` and `timestamp` will be inserted automatically.
        // no need to add them
        ContentValues values = new ContentValues();

        values.put(COLUMN_STUDENT_ID, studentId);
        values.put(COLUMN_TITLE, topic.getTitle());
        values.put(COLUMN_VIDEO_ID, String.valueOf(topic.getId()));
        values.put(COLUMN_IMG, topic.getImg());
        values.put(COLUMN_DURATION, topic.getDuration());
        values.put(COLUMN_SUBJECT, topic.getTag());
        values.put(COLUMN_COLOR, topic.getTag_color());

        // insert row
        long id = db.insert(TABLE_RECENT, null, values);

        // close db connection
        db.close();

        // return response id
        return id;
    }

    /**
     * Adds the file name, download id, key, init vector and status to the bookmark columns; the
     * status is whatever the topic holds, so the row reaches getDownloads only once it is 1.
     */
    public long insertDownload(String studentId, String secretKey, String initVector, Topic topic) {
        SQLiteDatabase db = this.getWritableDatabase();

        // `id` and `timestamp` will be inserted automatically.
        // no need to add them
        ContentValues values = new ContentValues();

        values.put(COLUMN_STUDENT_ID, studentId);
        values.put(COLUMN_TITLE, topic.getTitle());
        values.put(COLUMN_VIDEO_ID, String.valueOf(topic.getId()));
        values.put(COLUMN_IMG, topic.getImg());
        values.put(COLUMN_DURATION, topic.getDuration());
        values.put(COLUMN_SUBJECT, topic.getTag());
        values.put(COLUMN_COLOR, topic.getTag_color());
        // This name must equal the last path segment of the file DownloadService downloads, since
        // that is what it passes to updateDownloadStatus; otherwise the status update matches no
        // row.
        values.put(COLUMN_FILE, topic.getVideo_file());
        values.put(COLUMN_DOWNLOAD_ID, topic.getDownload_id());
        values.put(COLUMN_SECRET_KEY, secretKey);
        values.put(COLUMN_INIT_VECTOR, initVector);
        values.put(COLUMN_STATUS, topic.getStatus());

        // insert row
        long id = db.insert(TABLE_DOWNLOAD, null, values);

        // close db connection
        db.close();

        // return response id
        return id;
    }

    // Retrieving
    public List<Topic> getAllBookmarks(String studentId) {
        List<Topic> videos = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        // The student id is bound as a query argument rather than spliced into the SQL, so it is
        // compared as a plain value.
        Cursor c = db.rawQuery("SELECT  * FROM bookmarks WHERE student_id = ?", new String[] { studentId });

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            // moveToFirst is false on an empty result, which skips the loop and returns an empty
            // list, never null.
            do {
                Topic topic = new Topic();
                // id gets the row's own key, not the video; video_id below holds the value
                // insertBookmark took from the topic's id.
                topic.setId(c.getInt(c.getColumnIndex(COLUMN_ID)));
                topic.setTitle(c.getString(c.getColumnIndex(COLUMN_TITLE)));
                topic.setVideo_id(c.getString(c.getColumnIndex(COLUMN_VIDEO_ID)));
                topic.setImg(c.getString(c.getColumnIndex(COLUMN_IMG)));
                topic.setDuration(c.getString(c.getColumnIndex(COLUMN_DURATION)));
                topic.setTag(c.getString(c.getColumnIndex(COLUMN_SUBJECT)));
                topic.setTag_color(c.getString(c.getColumnIndex(COLUMN_COLOR)));

                videos.add(topic);
            } while (c.moveToNext());
        }

        // The cursor is closed before the database, and both before returning, so the list of
        // topics depends on neither.
        c.close();
        db.close();
        return videos;
    }

    public List<Topic> getAllRecent(String studentId) {
        List<Topic> videos = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery("SELECT  * FROM recent WHERE student_id = ?", new String[] { studentId });

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                Topic topic = new Topic();
                topic.setId(c.getInt(c.getColumnIndex(COLUMN_ID)));
                topic.setTitle(c.getString(c.getColumnIndex(COLUMN_TITLE)));
                topic.setVideo_id(c.getString(c.getColumnIndex(COLUMN_VIDEO_ID)));
                topic.setImg(c.getString(c.getColumnIndex(COLUMN_IMG)));
                topic.setDuration(c.getString(c.getColumnIndex(COLUMN_DURATION)));
                topic.setTag(c.getString(c.getColumnIndex(COLUMN_SUBJECT)));
                topic.setTag_color(c.getString(c.getColumnIndex(COLUMN_COLOR)));
                // Unlike bookmarks, the recent table has a timestamp column, filled by SQLite when
                // the row was inserted.
                topic.setTimestamp(c.getString(c.getColumnIndex(COLUMN_TIME_STAMP)));

                videos.add(topic);
            } while (c.moveToNext());
        }

        c.close();
        db.close();
        return videos;
    }

    public List<Topic> getDownloads(String studentId) {
        SQLiteDatabase db = this.getWritableDatabase();
        List<Topic> videos = new ArrayList<>();
        // status = 1 keeps out rows whose download has not been marked complete.
        Cursor c = db.rawQuery("SELECT  * FROM download WHERE student_id = ? AND status = 1", new String[] { studentId });

        // looping through all rows and adding to list
        if (c != null && c.moveToFirst()) {
            do {
                Topic topic = new Topic();
                topic.setId(c.getInt(c.getColumnIndex(COLUMN_ID)));
                topic.setTitle(c.getString(c.getColumnIndex(COLUMN_TITLE)));
                topic.setVideo_id(c.getString(c.getColumnIndex(COLUMN_VIDEO_ID)));
                topic.setImg(c.getString(c.getColumnIndex(COLUMN_IMG)));
                topic.setDuration(c.getString(c.getColumnIndex(COLUMN_DURATION)));
                topic.setTag(c.getString(c.getColumnIndex(COLUMN_SUBJECT)));
                topic.setTag_color(c.getString(c.getColumnIndex(COLUMN_COLOR)));
                topic.setTimestamp(c.getString(c.getColumnIndex(COLUMN_TIME_STAMP)));
                topic.setVideo_file(c.getString(c.getColumnIndex(COLUMN_FILE)));
                // Read as an int to match the INTEGER column written by insertDownload.
                topic.setDownload_id(c.getInt(c.getColumnIndex(COLUMN_DOWNLOAD_ID)));
                topic.setSecret_key(c.getString(c.getColumnIndex(COLUMN_SECRET_KEY)));
                topic.setInit_vector(c.getString(c.getColumnIndex(COLUMN_INIT_VECTOR)));
                topic.setStatus(c.getInt(c.getColumnIndex(COLUMN_STATUS)));

                videos.add(topic);
            } while (c.moveToNext());
        }

        c.close();
        db.close();
        return videos;
    }

    /**
     * Returns only the video_id column in row order, so a video bookmarked twice appears twice.
     */
    public List<String> getAllBookmarkVideoIds(String studentId) {
        List<String> bookmarks = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery("SELECT  * FROM bookmarks WHERE student_id = ?", new String[] { studentId });

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                bookmarks.add(c.getString(c.getColumnIndex(COLUMN_VIDEO_ID)));
            } while (c.moveToNext());
        }

        c.close();
        db.close();
        return bookmarks;
    }

    public boolean isBookmarkExists (String studentId, String videoId) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Cursor is used to iterate through the results of a query.
        Cursor cursor = db.query(TABLE_BOOKMARKS ,new String[] { COLUMN_ID },
                COLUMN_VIDEO_ID + " = ? AND " + COLUMN_STUDENT_ID + " = ?",
                new String[]{videoId, studentId}, null, null, null, null);
        // Only the row count is used: any match for this student and video gives true, and each
        // path closes the database before returning.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                db.close();
                return true;
            }
            cursor.close();
        }
        db.close();
        return false;
    }

    public boolean isRecentExists (String studentId, String videoId) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Cursor is used to iterate through the results of a query.
        Cursor cursor = db.query(TABLE_RECENT ,new String[] { COLUMN_ID },
                COLUMN_VIDEO_ID + " = ? AND " + COLUMN_STUDENT_ID + " = ?",
                new String[]{videoId, studentId}, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                db.close();
                return true;
            }
            cursor.close();
        }
        db.close();
        return false;
    }

    public Topic getDownload(String videoId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Not filtered by student, so a row saved by any student for this video id can be
        // returned.
        Cursor c = db.rawQuery("SELECT  * FROM download WHERE video_id = ?", new String[] { videoId });

        // the most recently inserted row is used
        if (c != null) {
            // moveToLast reads the final row of the result; an empty result returns null.
            if (c.moveToLast()) {
                Topic topic = new Topic();
                topic.setId(c.getInt(c.getColumnIndex(COLUMN_ID)));
                topic.setTitle(c.getString(c.getColumnIndex(COLUMN_TITLE)));
                topic.setVideo_id(c.getString(c.getColumnIndex(COLUMN_VIDEO_ID)));
                topic.setImg(c.getString(c.getColumnIndex(COLUMN_IMG)));
                topic.setDuration(c.getString(c.getColumnIndex(COLUMN_DURATION)));
                topic.setTag(c.getString(c.getColumnIndex(COLUMN_SUBJECT)));
                topic.setTag_color(c.getString(c.getColumnIndex(COLUMN_COLOR)));
                topic.setTimestamp(c.getString(c.getColumnIndex(COLUMN_TIME_STAMP)));
                topic.setVideo_file(c.getString(c.getColumnIndex(COLUMN_FILE)));
                topic.setDownload_id(c.getInt(c.getColumnIndex(COLUMN_DOWNLOAD_ID)));
                topic.setSecret_key(c.getString(c.getColumnIndex(COLUMN_SECRET_KEY)));
                topic.setInit_vector(c.getString(c.getColumnIndex(COLUMN_INIT_VECTOR)));
                topic.setStatus(c.getInt(c.getColumnIndex(COLUMN_STATUS)));

                c.close();
                db.close();
                return topic;
            } else {
                c.close();
                db.close();
                return null;
            }
        }  else {
            db.close();
            return null;
        }

    }

    /**
     * downloadId arrives as text and is compared with the INTEGER column; SQLite's column affinity
     * converts it for the comparison.
     */
    public Topic getDownloadByDownloadId(String downloadId) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.rawQuery("SELECT  * FROM download WHERE download_id = ?", new String[] { downloadId });

        // Only the first matching row is read, and null is returned when none match; the secret
        // key and init vector are not read here, so those fields stay unset on the returned topic.
        if (c.moveToFirst()) {
            Topic topic = new Topic();
            topic.setId(c.getInt(c.getColumnIndex(COLUMN_ID)));
            topic.setTitle(c.getString(c.getColumnIndex(COLUMN_TITLE)));
            topic.setVideo_id(c.getString(c.getColumnIndex(COLUMN_VIDEO_ID)));
            topic.setImg(c.getString(c.getColumnIndex(COLUMN_IMG)));
            topic.setDuration(c.getString(c.getColumnIndex(COLUMN_DURATION)));
            topic.setTag(c.getString(c.getColumnIndex(COLUMN_SUBJECT)));
            topic.setTag_color(c.getString(c.getColumnIndex(COLUMN_COLOR)));
            topic.setTimestamp(c.getString(c.getColumnIndex(COLUMN_TIME_STAMP)));
            topic.setVideo_file(c.getString(c.getColumnIndex(COLUMN_FILE)));
            topic.setDownload_id(c.getInt(c.getColumnIndex(COLUMN_DOWNLOAD_ID)));
            topic.setStatus(c.getInt(c.getColumnIndex(COLUMN_STATUS)));

            c.close();
            db.close();
            return topic;
        }

        c.close();
        db.close();
        return null;
    }

    // Updating data
    public void updateDownloadStatus(String file, int downloadStatus) {
        // Every download row whose video_file equals file gets the new status; a name with no row
        // changes nothing.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_STATUS, downloadStatus);
            // Any exception from update is caught and dropped, so the database is still closed
            // below.
            db.update(TABLE_DOWNLOAD, values, COLUMN_FILE + " = ?", new String[]{file});
        } catch (Exception e) {
        }

        db.close();
    }

    // Deleting one row from table
    public void deleteBookmark(String studentId, Topic topic) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Matches the topic's video_id field, not its id, so pass a Topic whose video_id holds
        // what insertBookmark stored, such as one from getAllBookmarks; every row that student has
        // for the video is removed.
        db.delete(TABLE_BOOKMARKS, COLUMN_VIDEO_ID + " = ? AND "+ COLUMN_STUDENT_ID + " = ?",
                new String[] { topic.getVideo_id(), studentId });

        db.close();
    }

    public void deleteRecent(String studentId, Topic topic) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Same rule as deleteBookmark, applied to the recent table.
        db.delete(TABLE_RECENT, COLUMN_VIDEO_ID + " = ? AND "+ COLUMN_STUDENT_ID + " = ?",
                new String[] { topic.getVideo_id(), studentId });

        db.close();
    }

    public void deleteDownload(String file) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Removes every download row with this file name, whichever student it belongs to;
            // exceptions are dropped as in updateDownloadStatus.
            db.delete(TABLE_DOWNLOAD, COLUMN_FILE + " = ?",
                    new String[] { file });
        }
        catch (Exception e) {
        }

        db.close();
    }

    public void deleteAllBookmarks() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Empties bookmarks for every student, unlike the per-student methods; AUTOINCREMENT keeps
        // counting, so new ids do not restart at 1.
        String deleteQuery = "delete from " + TABLE_BOOKMARKS;
        db.execSQL(deleteQuery);
        db.close();
    }
}
