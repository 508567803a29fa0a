package com.caltanix.sdk.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A string value stored under a key.
 */
@DatabaseTable(tableName = "string_values")
public class StringValuesBean {

    @DatabaseField(generatedId = true)
    private int id;
    /**
     * The column is value_key, so queries must use that name and not the field name.
     */
    @DatabaseField(columnName = "value_key")
    private String key;
    @DatabaseField(columnName = "value")
    private String value;

    /** Used by OrmLite when it reads a row. */
    public StringValuesBean() {
    }

    public StringValuesBean(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
