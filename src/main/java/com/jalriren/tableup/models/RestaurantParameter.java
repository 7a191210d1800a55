/*
 * Keeps one process-wide offset integer, starting at 0, behind a lazily created singleton.
 */
package com.jalriren.tableup.models;

public class RestaurantParameter {

    private static RestaurantParameter instance = null;

    private int offset;

    private RestaurantParameter() {
    }

    /**
     * Being synchronized, simultaneous first calls share a single instance.
     */
    public static synchronized RestaurantParameter getInstance() {
        if (instance == null) {
            instance = new RestaurantParameter();
        }
        return instance;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
