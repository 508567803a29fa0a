/*
 * An ORMLite SQLite helper for the "caltanix.db" database. onCreate creates the six bean tables
 * when they are missing. onUpgrade walks each version step between the stored version and the
 * requested one, dropping the tables whose classes changed and calling onCreate again to rebuild
 * them. getBeanDao hands out DAOs from a per-helper cache keyed by simple class name, and close
 * empties that cache.
 */
package com.caltanix.sdk.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.caltanix.sdk.db.bean.AmazonIapBean;
import com.caltanix.sdk.db.bean.BiBean;
import com.caltanix.sdk.db.bean.HuaweiIapBean;
import com.caltanix.sdk.db.bean.PayThroughCargo;
import com.caltanix.sdk.db.bean.SocialUserBean;
import com.caltanix.sdk.db.bean.StringValuesBean;
import com.caltanix.sdk.proguardkeep.Proguard;
import com.caltanix.sdk.utils.LogUtil;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class CGDBHelper extends OrmLiteSqliteOpenHelper implements Proguard {

    private static final String TAG = CGDBHelper.class.getSimpleName();

    private static final String DB_NAME = "caltanix.db";
    private static final int DB_VERSION = 1;
    private static final int DB_VERSION_2 = 2;
    private static final int DB_VERSION_3 = 3;
    private static final int DB_VERSION_4 = 4;
    private static final int DB_VERSION_5 = 5;
    private static final int DB_VERSION_6 = 6;
    private static final int DB_VERSION_7 = 7;
    private static final int DB_VERSION_8 = 8;
    private static final int DB_VERSION_9 = 9;

    /**
     * Keyed by getSimpleName(), so bean classes are told apart only by their simple names.
     * getBeanDao fills it lazily and close clears it.
     */
    private Map<String, Dao> daos = null;
    public CGDBHelper(Context context) {
        // DB_VERSION_6 is the version recorded in the database file. A new file gets onCreate, and
        // a file stored at a lower version gets onUpgrade with newVersion 6.
        super(context, DB_NAME, null, DB_VERSION_6);
        daos = new HashMap<>();
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // createTableIfNotExists lets onUpgrade call onCreate again and again: only tables
            // just dropped or not yet present are created, while existing tables keep their rows.
            TableUtils.createTableIfNotExists(connectionSource, BiBean.class);
            TableUtils.createTableIfNotExists(connectionSource, SocialUserBean.class);
            TableUtils.createTableIfNotExists(connectionSource, PayThroughCargo.class);
            TableUtils.createTableIfNotExists(connectionSource, AmazonIapBean.class);
            TableUtils.createTableIfNotExists(connectionSource, HuaweiIapBean.class);
            TableUtils.createTableIfNotExists(connectionSource, StringValuesBean.class);

            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "CaltaNix db create success");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "CaltaNix db create error");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        LogUtil.terminal(LogUtil.LogType.d, null, TAG, "[oldVersion][" + oldVersion + "], [newVersion][" + newVersion + "]");
        // Each step drops only the tables it names and then relies on onCreate to rebuild them,
        // leaving all other tables untouched.
        try {
            // Every step after oldVersion up to newVersion runs, so a jump such as 2 to 6 rebuilds
            // the tables of versions 3, 4, 5 and 6.
            if (oldVersion < DB_VERSION_3 && newVersion >= DB_VERSION_3) {
                // class BiBean and SocialUserBean change in version 3
                TableUtils.dropTable(connectionSource, BiBean.class, true);
                // With ignoreErrors set to true, dropTable does not throw when a table is already
                // absent.
                TableUtils.dropTable(connectionSource, SocialUserBean.class, true);
                // Recreates the dropped tables empty, so the rows they held before the upgrade are
                // not kept.
                onCreate(database, connectionSource);
            }
            if (oldVersion < DB_VERSION_4 && newVersion >= DB_VERSION_4) {
                // class BiBean and SocialUserBean change in version 4
                TableUtils.dropTable(connectionSource, BiBean.class, true);
                TableUtils.dropTable(connectionSource, SocialUserBean.class, true);
                onCreate(database, connectionSource);
            }
            if (oldVersion < DB_VERSION_5 && newVersion >= DB_VERSION_5) {
                // class PayThroughCargo change in version 5
                TableUtils.dropTable(connectionSource, PayThroughCargo.class, true);
                onCreate(database, connectionSource);
            }
            if (oldVersion < DB_VERSION_6 && newVersion >= DB_VERSION_6) {
                // class AmazonIapBean change in version 6
                TableUtils.dropTable(connectionSource, AmazonIapBean.class, true);
                onCreate(database, connectionSource);
            }
            // The constructor fixes newVersion at 6, so the steps for versions 7 to 9 do not run.
            // When reached, they call onCreate, which only adds tables that are missing.
            if (oldVersion < DB_VERSION_7 && newVersion >= DB_VERSION_7) {
                onCreate(database, connectionSource);
            }
            if (oldVersion < DB_VERSION_8 && newVersion >= DB_VERSION_8) {
                onCreate(database, connectionSource);
                // class PayThroughCargo change in version 8
                TableUtils.dropTable(connectionSource, PayThroughCargo.class, true);
            }
            if (oldVersion < DB_VERSION_9 && newVersion >= DB_VERSION_9) {
                onCreate(database, connectionSource);
            }



        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, "CaltaNix db create error");
        }



    }

    private void addColumn(SQLiteDatabase db, String table, String column, String type) {
        try {
            // check exists
            String sql = "select " + column + " from " + table + " limit 0,1";
            Cursor cursor = db.rawQuery(sql, new String[]{});
            if (cursor == null) {
                return;
            }
            cursor.close();
        } catch(Exception e) {
            try {
                // add column
                String sql = "alter table " + table + " add " + column + " " + type;
                db.execSQL(sql);
            } catch(Exception e2) {
            }
        }
    }

    private void addInVersion(SQLiteDatabase database){
        addColumn(database, "User", "net", "VARCHAR");
        addColumn(database, "User", "net_id", "VARCHAR");
        addColumn(database, "User", "msg", "VARCHAR");
        addColumn(database,"User","rcToken","VARCHAR");
    }

    /**
     * Synchronized so that two threads asking for the same class do not both create and store a
     * DAO. The first call gets the DAO from ORMLite's getDao and caches it; later calls return the
     * cached one.
     */
    public synchronized <T, ID> Dao<T, ID> getBeanDao(Class<T> beanClass) throws SQLException {
        Dao<T, ID> dao = null;
        String beanClassName = beanClass.getSimpleName();
        // create and cache the dao on first use, otherwise reuse the cached one
        if (!daos.containsKey(beanClassName)) {
            dao = super.getDao(beanClass);
            daos.put(beanClassName, dao);
        } else {
            dao = daos.get(beanClassName);
        }
        return dao;
    }

    @Override
    public void close() {
        super.close();

        for (String key: daos.keySet()) {
            Dao dao = daos.get(key);
        }

        if (daos != null) {
            daos.clear();
        }
    }
}
