/*
 * Opens the SDK database through CGDBHelper under Robolectric and checks that exactly six user
 * tables exist. It writes one row through each entity's DAO, closes the helper, and reads the rows
 * back through a new helper instance. It then calls onUpgrade directly with two old versions to
 * see which tables are dropped and rebuilt empty. From 5, only the Amazon table is rebuilt; from
 * 2, the event, social-user and cargo tables are rebuilt too, while the Huawei table keeps its
 * row. SdkTest.start must run first so that ContextConstantUtils has an active context for the
 * helper.
 */
package com.caltanix.sdk.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.caltanix.sdk.ContextConstantUtils;
import com.caltanix.sdk.SdkTest;
import com.caltanix.sdk.db.bean.AmazonIapBean;
import com.caltanix.sdk.db.bean.BiBean;
import com.caltanix.sdk.db.bean.HuaweiIapBean;
import com.caltanix.sdk.db.bean.PayThroughCargo;
import com.caltanix.sdk.db.bean.SocialUserBean;
import com.caltanix.sdk.db.bean.StringValuesBean;
import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK database creates its tables and its DAOs store and read rows.
 */
@RunWith(RobolectricTestRunner.class)
public class CGDBHelperTest {

    @Test
    @SuppressWarnings("unchecked")
    public void createsTablesAndDaosStoreRows() throws Exception {
        SdkTest.start();
        CGDBHelper helper = new CGDBHelper(ContextConstantUtils.getActiveContext());
        // tables() returns names sorted and leaves out metadata and sqlite internal tables, so the
        // joined string stays stable no matter how the database was created.
        assertEquals("[amazon_iap, bi_event, huawei_iap, pay_through_cargo, social_user, string_values]",
                tables(helper.getReadableDatabase()).toString());

        Dao<BiBean, Integer> bi = helper.getBeanDao(BiBean.class);
        // getBeanDao hands back the same DAO instance for a class, so DAOs are cached per bean
        // class rather than built per call.
        assertSame(bi, helper.getBeanDao(BiBean.class));
        bi.create(new BiBean("{\"event\":\"open\"}", 1700000000L));
        Object[] rows = {new SocialUserBean("google", "g-7", "Ann", "tok"), new PayThroughCargo("o-1", "cargo"),
                new AmazonIapBean("r-1", "amz", "gem"), new HuaweiIapBean("h-1", "gem", "pt"), new StringValuesBean("k", "v")};
        for (Object row : rows) {
            // The raw Class<Object> cast lets one loop create every bean through a DAO typed for
            // its own class; that cast is why the test suppresses unchecked warnings.
            helper.getBeanDao((Class<Object>) row.getClass()).create(row);
        }
        // Closing before building a second helper shows the rows are read through a fresh helper,
        // not through the first one's open connection.
        helper.close();

        CGDBHelper reopened = new CGDBHelper(ContextConstantUtils.getActiveContext());
        // queryRaw returns every column as a string, so create_time 1700000000L compares as the
        // text "1700000000".
        assertArrayEquals(new String[]{"{\"event\":\"open\"}", "1700000000"},
                reopened.getBeanDao(BiBean.class).queryRaw("select data, create_time from bi_event").getFirstResult());
        assertArrayEquals(new String[]{"google", "g-7"},
                reopened.getBeanDao(SocialUserBean.class).queryRaw("select social_type, uid from social_user").getFirstResult());
        for (Object row : rows) {
            // A count of exactly 1 also proves the loop above wrote each bean once, with no
            // duplicate rows.
            assertEquals(1, reopened.getBeanDao(row.getClass()).countOf());
        }

        // Upgrading to version 6 rebuilds only the Amazon table.
        reopened.onUpgrade(reopened.getWritableDatabase(), reopened.getConnectionSource(), 5, 6);
        assertEquals(0, reopened.getBeanDao(AmazonIapBean.class).countOf());
        assertEquals(1, reopened.getBeanDao(BiBean.class).countOf());
        // From version 2 the tables changed in versions 3 to 6 are rebuilt too.
        reopened.onUpgrade(reopened.getWritableDatabase(), reopened.getConnectionSource(), 2, 6);
        // Counts are never negative, so a zero sum means each of the three tables is empty.
        assertEquals(0, reopened.getBeanDao(BiBean.class).countOf() + reopened.getBeanDao(SocialUserBean.class).countOf()
                + reopened.getBeanDao(PayThroughCargo.class).countOf());
        assertEquals(1, reopened.getBeanDao(HuaweiIapBean.class).countOf());
        reopened.close();
    }

    private static List<String> tables(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        // The patterns are bound as parameters. In LIKE, "_" matches any one character, so
        // "%_metadata" drops any name ending in "metadata" that has at least one character before
        // it.
        try (Cursor c = db.rawQuery("select name from sqlite_master where type = ? and name not like ? and name not like ? order by name",
                new String[]{"table", "%_metadata", "sqlite%"})) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }
}
