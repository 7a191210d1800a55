/*
 * Pairs a quantity with a menu item; both are set only by the constructor.
 */
package com.jalriren.tableup.models;

public class MenuItemAndQuantity {

    private Integer quantity;
    private CGMenuItem menuItem;

    public MenuItemAndQuantity(Integer quantity, CGMenuItem menuItem) {
        this.quantity = quantity;
        this.menuItem = menuItem;
    }
}
