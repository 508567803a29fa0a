package com.caltanix.sdk.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A Huawei in-app purchase: order id, product id and purchase token.
 */
@DatabaseTable(tableName = "huawei_iap")
public class HuaweiIapBean {

    /**
     * Assigned by the database on insert.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "order_id")
    private String orderId;
    @DatabaseField(columnName = "product_id")
    private String productId;
    @DatabaseField(columnName = "purchase_token")
    private String purchaseToken;

    /** Used by OrmLite when it reads a row. */
    public HuaweiIapBean() {
    }

    /**
     * Values are stored as given. id stays 0 until the row is inserted.
     */
    public HuaweiIapBean(String orderId, String productId, String purchaseToken) {
        this.orderId = orderId;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }
}
