/*
 * A named group of menu items with a description and a sort order, read from JSON with unknown
 * keys skipped.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MenuItemGroup implements Serializable {

    /**
     * The JSON key "id" fills menuItemGroupId and is written back under "id"; the getter and
     * setter keep the longer Java name.
     */
    @JsonProperty("id")
    private Integer menuItemGroupId;
    private String name;
    private String description;
    private List<CGMenuItem> menuItems;
    /**
     * Boxed, so a group without a sort order holds null, and any comparison must check for null
     * before unboxing.
     */
    private Integer sortOrder;

    public Integer getMenuItemGroupId() {
        return menuItemGroupId;
    }

    public void setMenuItemGroupId(Integer menuItemGroupId) {
        this.menuItemGroupId = menuItemGroupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<CGMenuItem> getMenuItems() {
        return menuItems;
    }

    public void setMenuItems(List<CGMenuItem> menuItems) {
        this.menuItems = menuItems;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }
}
