package com.zenvetia.worldcam.fileManage.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvetia.worldcam.fileManage.objects.PictureTable;

import java.util.ArrayList;

/**
 * The local picture library: one table with a row per stored panorama.
 */
public class DataManager extends SQLiteOpenHelper {
    private static final String TAG = "DataManager";
    private static final String DATABASE_NAME = "picture.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_PICTURE = "Picture";
    private static final String COLUMN_ID = "PictureID";
    private static final String COLUMN_NAME = "Name";
    private static final String COLUMN_PATH = "Path";
    private static final String COLUMN_THUMBNAIL_PATH = "ThumbnailPath";
    private static final String COLUMN_DATE = "Date";
    private static final String COLUMN_CREATE_TIME = "CreateTime";
    private static final String COLUMN_FIX_TIME = "FixTime";

    private static DataManager mInstance;

    private DataManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DataManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DataManager(context.getApplicationContext());
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_PICTURE + " ("
                + COLUMN_ID + " TEXT PRIMARY KEY, "
                + COLUMN_NAME + " TEXT, "
                + COLUMN_PATH + " TEXT, "
                + COLUMN_THUMBNAIL_PATH + " TEXT, "
                + COLUMN_DATE + " TEXT, "
                + COLUMN_CREATE_TIME + " INTEGER, "
                + COLUMN_FIX_TIME + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PICTURE);
        onCreate(db);
    }

    /**
     * Clears out and fills it with every picture, newest first by orderByColumn (a column name
     * such as "CreateTime"), so pictures stamped now, now-1 and now-2 come back in that order.
     */
    public void getAllPicture(ArrayList<PictureTable> out, String orderByColumn) {
        out.clear();
        Cursor cursor = getReadableDatabase().query(TABLE_PICTURE, null, null, null, null, null, orderByColumn + " DESC");
        try {
            while (cursor.moveToNext()) {
                out.add(new PictureTable(
                        cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PATH)),
                        cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_THUMBNAIL_PATH)),
                        cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_NAME)),
                        cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DATE)),
                        cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_CREATE_TIME)),
                        cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_FIX_TIME))));
            }
        } finally {
            cursor.close();
        }
    }

    /** Inserts the picture, replacing a stored one with the same id. */
    public void addPicture(PictureTable picture) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, picture.mPictureID);
        values.put(COLUMN_NAME, picture.mPictureName);
        values.put(COLUMN_PATH, picture.mPicturePath);
        values.put(COLUMN_THUMBNAIL_PATH, picture.mThumbnailPicturePath);
        values.put(COLUMN_DATE, picture.mDate);
        values.put(COLUMN_CREATE_TIME, picture.mCreateTime);
        values.put(COLUMN_FIX_TIME, picture.mFixTime);
        long row = getWritableDatabase().insertWithOnConflict(TABLE_PICTURE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        Log.v(TAG, "addPicture " + picture.mPictureID + " row " + row);
    }

    public void deleteImage(String id) {
        int count = getWritableDatabase().delete(TABLE_PICTURE, COLUMN_ID + " = ?", new String[]{id});
        Log.v(TAG, "deleteImage " + id + " count " + count);
    }

    public void updateImageName(String id, String name) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, name);
        int count = getWritableDatabase().update(TABLE_PICTURE, values, COLUMN_ID + " = ?", new String[]{id});
        Log.v(TAG, "updateImageName " + id + " count " + count);
    }
}
