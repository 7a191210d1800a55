/*
 * Jackson target for a payload whose cartViewItems key holds a list of MenuItemGroup; other keys
 * are ignored, and a missing key leaves the list null.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalriren.tableup.models.MenuItemGroup;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CartGroupsWrapper {

    List<MenuItemGroup> cartViewItems;

    public List<MenuItemGroup> getCartViewItems() {
        return cartViewItems;
    }

    public void setCartViewItems(List<MenuItemGroup> cartViewItems) {
        this.cartViewItems = cartViewItems;
    }
}
