package com.dorvovan.oaf.apiv3.device.pinpad.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The pad's key database (SQLite): which device slots hold each master key and its work keys.
 * Each instance opens its own connection; callers close it when done. The database lives in the
 * application context, which the SDK's engine hands over once through {@link #setContext}.
 */
public class DBUtils {
    private static final String DB_NAME = "pinpad_keys.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "mkey";
    private static final String COL_MKEY_INDEX = "mkey_index";
    private static final String COL_MKEY_REAL_INDEX = "mkey_real_index";
    private static final String COL_IS_TMS_KEY = "is_tms_key";
    private static final String COL_TAK = "tak_real_index";
    private static final String COL_TPK = "tpk_real_index";
    private static final String COL_TDK = "tdk_real_index";
    private static final String COL_TEK = "tek_real_index";

    private static Context sContext;

    private final Helper mHelper;

    /** Called by the engine with the application context before any key is used. */
    public static synchronized void setContext(Context context) {
        if (context != null) {
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public DBUtils() {
        Context context;
        synchronized (DBUtils.class) {
            context = sContext;
        }
        if (context == null) {
            throw new IllegalStateException("DBUtils: no context, the engine has not been created");
        }
        mHelper = new Helper(context);
    }

    public KeyBean queryBymKeyIndex(int mKeyIndex) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        try (Cursor c = db.query(TABLE, null, COL_MKEY_INDEX + "=?",
                new String[]{String.valueOf(mKeyIndex)}, null, null, null)) {
            return c.moveToFirst() ? read(c) : null;
        }
    }

    public List<KeyBean> queryAllMkey() {
        List<KeyBean> list = new ArrayList<>();
        SQLiteDatabase db = mHelper.getReadableDatabase();
        try (Cursor c = db.query(TABLE, null, null, null, null, null, COL_MKEY_INDEX)) {
            while (c.moveToNext()) {
                list.add(read(c));
            }
        }
        return list;
    }

    /** Inserts the record, or replaces the one with the same master key index. */
    public void addKey(KeyBean keyBean) {
        ContentValues values = new ContentValues();
        values.put(COL_MKEY_INDEX, keyBean.getmKeyIndex());
        values.put(COL_MKEY_REAL_INDEX, keyBean.getmKeyRealIndex());
        values.put(COL_IS_TMS_KEY, keyBean.getIsTmsKey());
        values.put(COL_TAK, keyBean.getTakRealIndex());
        values.put(COL_TPK, keyBean.getTpkRealIndex());
        values.put(COL_TDK, keyBean.getTdkRealIndex());
        values.put(COL_TEK, keyBean.getTekRealIndex());
        mHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Returns the number of records deleted. */
    public int deleteBymKeyIndex(int mKeyIndex) {
        return mHelper.getWritableDatabase().delete(TABLE, COL_MKEY_INDEX + "=?",
                new String[]{String.valueOf(mKeyIndex)});
    }

    /** Deletes every record. */
    public int deleteKey() {
        return mHelper.getWritableDatabase().delete(TABLE, null, null);
    }

    public void close() {
        mHelper.close();
    }

    private static KeyBean read(Cursor c) {
        KeyBean bean = new KeyBean(c.getInt(c.getColumnIndexOrThrow(COL_MKEY_INDEX)),
                c.getInt(c.getColumnIndexOrThrow(COL_MKEY_REAL_INDEX)),
                c.getInt(c.getColumnIndexOrThrow(COL_IS_TMS_KEY)));
        bean.setTakRealIndex(c.getInt(c.getColumnIndexOrThrow(COL_TAK)));
        bean.setTpkRealIndex(c.getInt(c.getColumnIndexOrThrow(COL_TPK)));
        bean.setTdkRealIndex(c.getInt(c.getColumnIndexOrThrow(COL_TDK)));
        bean.setTekRealIndex(c.getInt(c.getColumnIndexOrThrow(COL_TEK)));
        return bean;
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + COL_MKEY_INDEX + " INTEGER PRIMARY KEY, "
                    + COL_MKEY_REAL_INDEX + " INTEGER NOT NULL, "
                    + COL_IS_TMS_KEY + " INTEGER NOT NULL DEFAULT 0, "
                    + COL_TAK + " INTEGER NOT NULL DEFAULT -1, "
                    + COL_TPK + " INTEGER NOT NULL DEFAULT -1, "
                    + COL_TDK + " INTEGER NOT NULL DEFAULT -1, "
                    + COL_TEK + " INTEGER NOT NULL DEFAULT -1)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
