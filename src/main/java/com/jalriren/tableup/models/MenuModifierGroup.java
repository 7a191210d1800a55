/*
 * Models a group of menu modifiers from server JSON, with minimum and maximum selection limits
 * that server-side overrides can replace. It also has helpers that turn a guest's picks into
 * display lines. removeRedundency collapses a list of picked modifiers into one entry per
 * resourceId, with the count in selectedQuantity, and getModifierStrings uses that to label each
 * active modifier in the group. getModifiers and sideLessModifiers return new filtered lists and
 * leave the stored list as it is.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * ModifierGroup
 * <p/>
 * POJO representing a group of Modifiers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MenuModifierGroup implements Serializable {

    @JsonProperty("id")
    private Integer menuModifierGroupId;
    private String displayName;
    private String name;
    private String resourceId;
    /**
     * Base limits; getMinimum and getMaximum return overrideMinimum and overrideMaximum instead
     * whenever those are non-null.
     */
    private Integer minimum;
    private Integer maximum;
    private boolean required;
    private List<MenuModifier> modifiers;
    private Integer overrideMinimum;
    private Integer overrideMaximum;
    /**
     * Unlike in MenuModifier, there is no default here: getActive returns null when the server
     * left out the flag.
     */
    private Boolean active;
    private boolean isPizzaToppings;

    public Boolean getActive() {

        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Integer getMenuModifierGroupId() {
        return menuModifierGroupId;
    }

    public void setMenuModifierGroupId(Integer menuModifierGroupId) {
        this.menuModifierGroupId = menuModifierGroupId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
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

    /**
     * Example: minimum 1 with overrideMinimum 0 returns 0, and with overrideMinimum null it
     * returns 1. The raw override stays readable through getOverrideMinimum.
     */
    public Integer getMinimum() {
        if (overrideMinimum == null) {
            return minimum;
        } else
            return overrideMinimum;
    }

    public void setMinimum(Integer minimum) {
        this.minimum = minimum;
    }

    public Integer getMaximum() {

        if (overrideMaximum == null) {
            return maximum;
        } else
            return overrideMaximum;
    }

    public void setMaximum(Integer maximum) {
        this.maximum = maximum;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
    public boolean isIsPizzaToppings() {
        return isPizzaToppings;
    }

    public void setIsPizzaToppings(boolean isPizzaToppings) {
        this.isPizzaToppings = isPizzaToppings;
    }

    /**
     * Builds a fresh list of non-null active modifiers on each call, in stored order. Because
     * MenuModifier.getActive treats null as true, only modifiers explicitly marked inactive are
     * dropped.
     */
    public List<MenuModifier> getModifiers() {
        List<MenuModifier> validatedMenuModifers = new ArrayList<MenuModifier>();
        for (MenuModifier modifier : modifiers) {
            if (modifier != null && modifier.getActive()) {
                validatedMenuModifers.add(modifier);
            }
        }
        return validatedMenuModifers;
    }

    public Integer getOverrideMinimum() {
        return overrideMinimum;
    }

    public void setOverrideMinimum(Integer overrideMinimum) {
        this.overrideMinimum = overrideMinimum;
    }

    public Integer getOverrideMaximum() {
        return overrideMaximum;
    }

    public void setOverrideMaximum(Integer overrideMaximum) {
        this.overrideMaximum = overrideMaximum;
    }

    public void setModifiers(List<MenuModifier> modifiers) {
        this.modifiers = modifiers;
    }

    public MenuModifierGroup() {
    }

    public String showItemName() {
        if (this.displayName != null && this.displayName.length() > 0) {
            return this.displayName;
        }
        return this.name;
    }

    @Override
    public String toString() {
        return this.showItemName();
    }


    /**
     * Produces one line per active modifier in this group, in the group's order, whether or not it
     * was picked. A picked modifier gets its label followed by its count. An unpicked one gets
     * "1x" only when its maximum is something other than null, 0 or 1. Example: picks [A, A, B]
     * against group [A max 3, B max null, C max 2] give "A         2x", "B         1x", "C
     * 1x".
     */
    public List<String> getModifierStrings(List<MenuModifier> selected_modifiers) {
        List<String> modifierStrings = new ArrayList<>();
        // Collapsing first means each picked resourceId is matched once, with its total count.
        // This also sets selectedQuantity on the passed-in modifier objects.
        List<MenuModifier> modifiers_cleaned = removeRedundency(selected_modifiers);
        for (MenuModifier modifier: this.modifiers) {
            // Inactive modifiers produce no line, even if they appear among the picks.
            if(!modifier.getActive()){
                continue;
            }
            boolean inList = false;
            for(MenuModifier selected_modifier : modifiers_cleaned){
                // Resource IDs match ignoring case. The null check on the count always passes for
                // entries from removeRedundency, which sets it to at least 1.
                if(selected_modifier.getResourceId().equalsIgnoreCase(modifier.getResourceId()) && selected_modifier.getSelectedQuantity() != null){
                    modifierStrings.add(selected_modifier.toString() + "         " + selected_modifier.getSelectedQuantity() + "x");
                    inList = true;
                }
            }
            if(!inList) {
                // The maximum decides the suffix for an unpicked modifier: null, 0 or 1 adds no
                // count.
                if (modifier.getQuantity() == null) {
                    modifierStrings.add(modifier.toString());
                } else if (modifier.getQuantity() == 0 || modifier.getQuantity() == 1) {
                    modifierStrings.add(modifier.toString());
                } else {
                    modifierStrings.add(modifier.toString() + "         " + "1x");
                }
            }
        }

        return modifierStrings;
    }


    // Collapses repeated modifiers into one entry, counting them in selectedQuantity
    public List<MenuModifier> removeRedundency(List<MenuModifier> mods){
        // Keeps the first instance seen for each resourceId and raises its selectedQuantity for
        // each repeat. The returned entries are the same objects as in mods. Example: [A, B, A]
        // yields [A with 2, B with 1].
        List<MenuModifier> cleanedMods = new ArrayList<>();
        for(int i = 0; i < mods.size(); i++ ) {
            boolean added = false;
            for (int j = 0; j < cleanedMods.size(); j++){
                // Objects.equals makes two null resource IDs count as the same modifier. Entries
                // in cleanedMods have distinct IDs, so at most one of them matches.
                if(Objects.equals(mods.get(i).getResourceId(), cleanedMods.get(j).getResourceId())){
                    cleanedMods.get(j).setSelectedQuantity(cleanedMods.get(j).getSelectedQuantity() + 1);
                    added = true;
                }
            }
            if(!added){
                // Setting the count to 1 here discards any count left on the object by an earlier
                // call.
                cleanedMods.add(mods.get(i).setSelectedQuantity(1));
            }
        }
        return cleanedMods;
    }

    /**
     * Returns the modifiers that have neither pizza side flag set. Unlike getModifiers, it does
     * not filter on the active flag.
     */
    public List<MenuModifier> sideLessModifiers() {
        List<MenuModifier> validatedMenuModifers = new ArrayList<MenuModifier>();
        for (MenuModifier modifier : modifiers) {
            if(!modifier.isIsPizzaLeftSide() && !modifier.isIsPizzaRightSide()){
                validatedMenuModifers.add(modifier);
            }
        }
        return validatedMenuModifers;
    }
}
