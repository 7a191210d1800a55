/*
 * Unwraps a JSON response whose "menuCategories" key holds a list of MenuCategory. The list is
 * null when that key is absent.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalriren.tableup.models.MenuCategory;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MenuCategoriesWrapper {

    private List<MenuCategory> menuCategories;

    public List<MenuCategory> getMenuCategories() {
        return menuCategories;
    }

    public void setMenuCategories(List<MenuCategory> menuCategories) {
        this.menuCategories = menuCategories;
    }
}
