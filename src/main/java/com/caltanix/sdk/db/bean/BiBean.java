package com.caltanix.sdk.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A BI event kept until it is reported: the event JSON and when it was made.
 */
@DatabaseTable(tableName = "bi_event")
public class BiBean {

    /**
     * Assigned by the database on insert.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "data")
    private String data;
    @DatabaseField(columnName = "create_time")
    private long createTime;

    /** Used by OrmLite when it reads a row. */
    public BiBean() {
    }

    /**
     * createTime is stored as passed in. The constructor does not stamp the time.
     */
    public BiBean(String data, long createTime) {
        this.data = data;
        this.createTime = createTime;
    }
}
