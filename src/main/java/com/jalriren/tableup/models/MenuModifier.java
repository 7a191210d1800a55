/*
 * Models one menu modifier bound from server JSON, with a price in cents, an optional list of
 * nested modifier groups, and pizza placement data (left and right side flags plus a PizzaType).
 * Besides the server fields it carries client-side state. MenuModifierGroup.removeRedundency sets
 * selectedQuantity to count repeated picks, and toppingShown is a plain flag. toString builds the
 * label shown for the modifier from showItemName and the price formatted as US dollars.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalriren.tableup.models.wrappers.NestedModifierGroup;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * Modifier
 * <p/>
 * Represents the Modifier object found in the server responses
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MenuModifier implements Serializable {

    /**
     * Bound from "maxQuantity" but exposed through getQuantity and setQuantity, so code reading
     * the "quantity" gets the maximum allowed, not a chosen count.
     */
    @JsonProperty("maxQuantity")
    private Integer maxQuantity;
    private String name;
    private String resourceId;
    /**
     * Whole cents; toString divides by 100 for display.
     */
    private Integer price;
    private String displayName;
    /**
     * Boxed so that a missing value stays null; getActive reads null as active.
     */
    private Boolean active;
    private boolean isPizzaLeftSide;
    private boolean isPizzaRightSide;
    private PizzaType pizzaType;
    /**
     * Client-side count of how many times this modifier was picked; null until something sets it.
     */
    private Integer selectedQuantity;

    private  boolean toppingShown;

    public enum PizzaType {
        PizzaNone,
        PizzaLeft,
        PizzaRight,
        PizzaWhole
    }

    public PizzaType getPizzaType() {
        return pizzaType;
    }

    @JsonProperty("nestedModifierGroups")
    private List<NestedModifierGroup> nestedModifierGroups = null;



    public MenuModifier() {
    }

    /**
     * Leaves maxQuantity, active, selectedQuantity and the nested groups unset, so for objects
     * built here getActive returns true and getQuantity returns null.
     */
    public MenuModifier(String name, String resourceId, Integer price, String displayName, boolean isPizzaLeftSide, boolean isPizzaRightSide, PizzaType pizzaType
    ) {
        this.name = name;
        this.resourceId = resourceId;
        this.price = price;
        this.displayName = displayName;

        this.isPizzaLeftSide = isPizzaLeftSide;
        this.isPizzaRightSide = isPizzaRightSide;
        this.pizzaType = pizzaType;

    }

    public void setPizzaType(PizzaType pizzaType) {
        this.pizzaType = pizzaType;
    }

    public Integer getQuantity() {
        return maxQuantity;
    }

    public void setQuantity(Integer quantity) {
        this.maxQuantity = quantity;
    }

    public boolean isToppingShown() {
        return toppingShown;
    }

    public void setToppingShown(boolean toppingShown) {
        this.toppingShown = toppingShown;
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
        return price;
    }

    public List<NestedModifierGroup> getNestedModifierGroups() {
        return nestedModifierGroups;
    }

    public void setNestedModifierGroups(List<NestedModifierGroup> nestedModifierGroups) {
        this.nestedModifierGroups = nestedModifierGroups;
    }

    public void setPrice(Integer price) {
        this.price = price;
    }

    /**
     * Treats a missing flag as active, so modifiers whose JSON has no "active" key still pass the
     * active filters in MenuModifierGroup.
     */
    public Boolean getActive() {
        if (this.active == null) {
            return true;
        } else {
            return this.active;
        }
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isIsPizzaLeftSide() {
        return isPizzaLeftSide;
    }

    public void setIsPizzaLeftSide(boolean isPizzaLeftSide) {
        this.isPizzaLeftSide = isPizzaLeftSide;
    }

    public boolean isIsPizzaRightSide() {
        return isPizzaRightSide;
    }

    public void setIsPizzaRightSide(boolean isPizzaRightSide) {
        this.isPizzaRightSide = isPizzaRightSide;
    }

    @Override
    public String toString() {

        // Always uses the US currency format, whatever the device locale.
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance(Locale.US);

        // price is stored in cents
        String formattedMoneyValue = numberFormat.format(price / 100.0);
        // Example: price 250 with displayName "Extra cheese" gives "Extra cheese [$2.50]"; a price
        // of 0 or less gives just the name, with no bracketed amount.
        if (this.price > 0) {
            return this.showItemName() + " [" + formattedMoneyValue + "]";
        } else {
            return this.showItemName();
        }
    }
    /**
     * Falls back to name when displayName is null or empty; MenuModifierGroup.showItemName follows
     * the same rule.
     */
    public String showItemName() {
        if (this.displayName != null && this.displayName.length() > 0) {
            return this.displayName;
        }
        return this.name;
    }

    public Integer getSelectedQuantity() {
        return selectedQuantity;
    }

    /**
     * Returns this so the call can be used as an expression, as removeRedundency does when it adds
     * a modifier with a count of 1.
     */
    public MenuModifier setSelectedQuantity(Integer selectedQuantity) {
        this.selectedQuantity = selectedQuantity;
        return this;
    }
}
