/*
 * Maps a claimed-group record from JSON with the same date, reconciled flag and claim count as a
 * single claimed item, but linked to a MenuItemGroup instead of one menu item.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ClaimedPassportItemGroup implements Serializable{



	private Date dateCreated;

	private Boolean isReconciled;

	/**
	 * A boxed Integer, so it is null when the JSON has no count.
	 */
	private Integer numberOfClaims;

	public Integer getNumberOfClaims() {
        return this.numberOfClaims;
    }

    public void setNumberOfClaims(Integer numberOfClaims) {
        this.numberOfClaims = numberOfClaims;
    }
    public Boolean getIsReconciled() {
        return isReconciled;
    }

    public void setIsReconciled(Boolean isReconciled) {
        this.isReconciled = isReconciled;
    }


	public Date getDateCreated() {
		return dateCreated;
	}
	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}
	public MenuItemGroup getMenuItemGroup() {
		return menuItemGroup;
	}
	public void setMenuItemGroup(MenuItemGroup menuItemGroup) {
		this.menuItemGroup = menuItemGroup;
	}

	/**
	 * Declared after its accessors; field order has no effect on the JSON mapping.
	 */
	private MenuItemGroup menuItemGroup;

}
