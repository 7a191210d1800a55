/*
 * Groups a category's name, description and item instructions with its menu items, item groups and
 * rewards, filled from JSON with unknown keys skipped.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MenuCategory {

    private String name;
    private String menuCategoryDescription;
    private String menuItemInstructions;
    /**
     * Both item lists start empty, so they stay non-null when the JSON omits their key, because
     * Jackson calls a setter only for keys that are present. An explicit JSON null still replaces
     * a list with null. Rewards has no default and stays null when absent.
     */
    private List<CGMenuItem> menuItems = new ArrayList<>();
    private List<MenuItemGroup> menuItemGroups = new ArrayList<>();
    private List<Reward> rewards;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMenuCategoryDescription() {
        return menuCategoryDescription;
    }

    public void setMenuCategoryDescription(String menuCategoryDescription) {
        this.menuCategoryDescription = menuCategoryDescription;
    }

    public String getMenuItemInstructions() {
        return menuItemInstructions;
    }

    public void setMenuItemInstructions(String menuItemInstructions) {
        this.menuItemInstructions = menuItemInstructions;
    }

    public List<CGMenuItem> getMenuItems() {
        return menuItems;
    }

    public void setMenuItems(List<CGMenuItem> menuItems) {
        this.menuItems = menuItems;
    }

    public List<MenuItemGroup> getMenuItemGroups() {
        return menuItemGroups;
    }

    public void setMenuItemGroups(List<MenuItemGroup> menuItemGroups) {
        this.menuItemGroups = menuItemGroups;
    }

    public List<Reward> getRewards() {
        return rewards;
    }

    public void setRewards(List<Reward> rewards) {
        this.rewards = rewards;
    }
}
