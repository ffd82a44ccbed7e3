package me.vd.lib.download.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import me.vd.lib.download.DaoMaster;
import me.vd.lib.download.DaoSession;
import me.vd.lib.log.glog.GLog;

public class DatabaseManager {
    /**
     * Volatile so double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile DatabaseManager instance = null;

    private static DaoMaster daoMaster;
    private static DaoSession daoSession;

    /**
     * Must run before any getDaoSession use. Each call opens a new helper and replaces the shared
     * session. A schema upgrade keeps the stored tasks and only adds missing tables.
     */
    public static void init(Context context) {
        GLog.i("DBBaseManager init().");
        DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(context, "godap_download.db", null) {
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                DaoMaster.createAllTables(db, true);
            }
        };
        daoMaster = new DaoMaster(helper.getWritableDatabase());
        daoSession = daoMaster.newSession();
    }

    public static DatabaseManager getInstance() {
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null) {
                    instance = new DatabaseManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null until init has run.
     */
    public DaoSession getDaoSession() {
        return daoSession;
    }
}
