package com.caltanix.sdk.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The through_cargo a game attached to a payment order, kept by order id.
 */
@DatabaseTable(tableName = "pay_through_cargo")
public class PayThroughCargo {

    @DatabaseField(generatedId = true)
    private int id;
    /**
     * order_id has no unique constraint here, so saving twice for one order adds two rows.
     */
    @DatabaseField(columnName = "order_id")
    private String orderId;
    @DatabaseField(columnName = "through_cargo")
    private String throughCargo;

    /** Used by OrmLite when it reads a row. */
    public PayThroughCargo() {
    }

    public PayThroughCargo(String orderId, String throughCargo) {
        this.orderId = orderId;
        this.throughCargo = throughCargo;
    }
}
