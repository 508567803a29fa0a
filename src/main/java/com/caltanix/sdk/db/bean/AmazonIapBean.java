package com.caltanix.sdk.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An Amazon in-app purchase receipt: receipt id, Amazon user id and product sku.
 */
@DatabaseTable(tableName = "amazon_iap")
public class AmazonIapBean {

    /**
     * generatedId: the database sets id on insert. Leave it 0 when creating a row.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "receipt_id")
    private String receiptId;
    @DatabaseField(columnName = "user_id")
    private String userId;
    @DatabaseField(columnName = "sku")
    private String sku;

    /** Used by OrmLite when it reads a row. */
    public AmazonIapBean() {
    }

    /**
     * Values are stored as given. The constructor does not check or trim them.
     */
    public AmazonIapBean(String receiptId, String userId, String sku) {
        this.receiptId = receiptId;
        this.userId = userId;
        this.sku = sku;
    }
}
