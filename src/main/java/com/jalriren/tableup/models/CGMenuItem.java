/*
 * Models a menu item parsed from JSON, with rules for which price and name to show and which
 * modifier groups count. getPrice prefers a menu-specific price over the base price. showItemName
 * prefers a non-empty display name, and toString returns the same name. getModifierGroups hands
 * out only active groups, while isPizza looks at every stored group.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CGMenuItem implements Serializable {
	private String description;

	private String displayName;
	/**
	 * When non-null, it overrides price in getPrice.
	 */
	private Integer priceForMenu;

	/**
	 * The JSON mapping crosses over: the key menuItemId fills posMenuItemId, and the key id fills
	 * menuItemId below.
	 */
	@JsonProperty("menuItemId")
	private Integer posMenuItemId;

	@JsonProperty("id")
	private Integer menuItemId;

	private String name;
	private String posId;
	private String resourceId;
	private Integer price;
	private boolean inStock;
	private String profileImageURL;

	private String detailImageURL;

	private Integer sortOrder;

	private List<MenuModifierGroup> modifierGroups;

    public Integer getPosMenuItemId() {
        return this.posMenuItemId;
    }

    public void setPosMenuItemId(Integer posMenuItemId) {
        this.posMenuItemId = posMenuItemId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Integer getPriceForMenu() {
		return priceForMenu;
	}

	public void setPriceForMenu(Integer priceForMenu) {
		this.priceForMenu = priceForMenu;
	}

	public String getPosId() {
		return posId;
	}
	public void setPosId(String posId) {
		this.posId = posId;
	}
	public String getProfileImageURL() {
		return profileImageURL;
	}
	public void setProfileImageURL(String profileImageURL) {
		this.profileImageURL = profileImageURL;
	}
	public String getDetailImageURL() {
		return detailImageURL;
	}
	public void setDetailImageURL(String detailImageURL) {
		this.detailImageURL = detailImageURL;
	}
	public Integer getSortOrder() {
		return sortOrder;
	}
	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getResourceId() {
		return resourceId;
	}
	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}
	public Integer getPrice() {
        // Example: priceForMenu 450 with price 500 returns 450. With priceForMenu null it returns
        // 500, or null if price is also unset.
        if(this.priceForMenu != null) return this.priceForMenu;
        return price;
	}

	public void setPrice(Integer price) {
		this.price = price;
	}

	public boolean isInStock() {
		return inStock;
	}
	public void setInStock(boolean inStock) {
		this.inStock = inStock;
	}
	/**
	 * Returns a new list on each call, so changes to it do not touch the stored groups. Null
	 * entries and inactive groups are dropped, and a null stored list gives an empty list.
	 */
	public List<MenuModifierGroup> getModifierGroups() {
        List<MenuModifierGroup> activeMods = new ArrayList<>();
        if (modifierGroups == null) return activeMods;

        for (MenuModifierGroup modifierGroup : modifierGroups) {
            if (modifierGroup == null) continue;

            if (modifierGroup.getActive()) {
                activeMods.add(modifierGroup);
            }
        }

        return activeMods;
	}

	public void setModifierGroups(List<MenuModifierGroup> modifierGroups) {
		this.modifierGroups = modifierGroups;
	}

    public Integer getMenuItemId() {
        return menuItemId;
    }

    public void setMenuItemId(Integer menuItemId) {
        this.menuItemId = menuItemId;
    }

    /**
     * Falls back to name when displayName is null or empty; name itself may also be null.
     */
    public String showItemName(){
        if(displayName != null && displayName.length() > 0){
            return displayName;
        }
        return name;
    }

    /**
     * Unlike getModifierGroups, this scans inactive groups too, so a single inactive
     * pizza-toppings group still makes it true.
     */
    public boolean isPizza() {
        if (modifierGroups == null) return false;
        for (MenuModifierGroup modifierGroup : modifierGroups) {
            if (modifierGroup != null && modifierGroup.isIsPizzaToppings()) return true;
        }

        return false;
    }

    @Override
    public String  toString(){
        return showItemName();
    }
}
