/*
 * Maps one claimed-item record from JSON: the menu item claimed, when it was claimed, a reconciled
 * flag and a claim count, with unknown keys ignored.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ClaimedPassportItem implements Serializable {


	private CGMenuItem menuItem;

	private Date dateCreated;



	/**
	 * A boxed Boolean, so it is null when the JSON omits it. The getIsReconciled and
	 * setIsReconciled names give Jackson the property name isReconciled.
	 */
	private Boolean isReconciled;



	private Integer numberOfClaims;


	public Integer getNumberOfClaims() {
        return this.numberOfClaims;
    }

    public void setNumberOfClaims(Integer numberOfClaims) {
        this.numberOfClaims = numberOfClaims;
    }

	public Date getDateCreated() {
		return dateCreated;
	}
	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}
	public CGMenuItem getMenuItem() {
		return menuItem;
	}
	public void setMenuItem(CGMenuItem menuItem) {
		this.menuItem = menuItem;
	}
	public Boolean getIsReconciled() {
		return isReconciled;
	}

	public void setIsReconciled(Boolean isReconciled) {
		this.isReconciled = isReconciled;
	}
}
