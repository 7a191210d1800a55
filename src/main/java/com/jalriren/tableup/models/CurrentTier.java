/*
 * Holds a user's standing in a reward tier for one restaurant group, as parsed from JSON: the tier
 * itself plus current and total spend points and current and total item counts. The class only
 * stores these values; nothing here computes progress from them.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CurrentTier implements Serializable {
	/**
	 * Every count is a boxed Integer, so a key missing from the JSON leaves null. Unboxing one in
	 * arithmetic would throw, so callers need a null check first.
	 */
	private Integer restaurantGroupId;
	private Integer currentTierPointTotal;
	private Integer currentSpendPoints;
	private Integer totalSpendPoints;
	private Integer currentNumberOfItems;
	private Integer totalNumberOfItems;

	public Integer getRestaurantGroupId() {
		return this.restaurantGroupId;
	}
	public void setRestaurantGroupId(Integer restaurantGroupId) {
		this.restaurantGroupId = restaurantGroupId;
	}

	public Integer getCurrentTierPointTotal() {
		return currentTierPointTotal;
	}
	public void setCurrentTierPointTotal(Integer currentTierPointTotal) {
		this.currentTierPointTotal = currentTierPointTotal;
	}

	public Integer getCurrentSpendPoints() {
		return currentSpendPoints;
	}
	public void setCurrentSpendPoints(Integer currentSpendPoints) {
		this.currentSpendPoints = currentSpendPoints;
	}

	public Integer getTotalSpendPoints() {
		return totalSpendPoints;
	}
	public void setTotalSpendPoints(Integer totalSpendPoints) {
		this.totalSpendPoints = totalSpendPoints;
	}

	public Integer getCurrentNumberOfItems() {
		return this.currentNumberOfItems;
	}
	public void setCurrentNumberOfItems(Integer currentNumberOfItems) {
		this.currentNumberOfItems = currentNumberOfItems;
	}

	public Integer getTotalNumberOfItems() {
		return this.totalNumberOfItems;
	}
	public void setTotalNumberOfItems(Integer totalNumberOfItems) {
		this.totalNumberOfItems = totalNumberOfItems;
	}

	public RewardTier getTier() {
		return tier;
	}
	public void setTier(RewardTier tier) {
		this.tier = tier;
	}
	/**
	 * Declared after its accessors; it is null when the JSON has no tier object.
	 */
	private RewardTier tier;
}
