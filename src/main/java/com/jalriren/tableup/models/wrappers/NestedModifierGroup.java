/*
 * Jackson model for a group of menu modifiers, with bounds, flags and its own modifiers list, that
 * also formats the group for display. getModifierStrings first passes the caller's selected
 * modifiers through removeRedundency, which folds repeats by resource id into a count, then walks
 * the group's own modifiers and turns each into display lines with a quantity suffix taken from
 * the matched selection or a default of 1x. The group's modifiers must be set before formatting.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalriren.tableup.models.MenuModifier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NestedModifierGroup implements Serializable {
    @JsonProperty("id")
    private Integer id;
    @JsonProperty("resourceId")
    private Object resourceId;
    @JsonProperty("isPizzaToppings")
    private Boolean isPizzaToppings;
    @JsonProperty("name")
    private String name;
    @JsonProperty("displayName")
    private Object displayName;
    @JsonProperty("instructions")
    private Object instructions;
    @JsonProperty("minimum")
    private Integer minimum;
    @JsonProperty("maximum")
    private Integer maximum;
    @JsonProperty("isCustom")
    private Boolean isCustom;
    @JsonProperty("required")
    private Boolean required;
    @JsonProperty("active")
    private Boolean active;
    /**
     * Null until Jackson or setModifiers fills it; getModifierStrings iterates it directly, so a
     * null list throws NullPointerException there.
     */
    @JsonProperty("modifiers")
    private List<MenuModifier> modifiers = null;
    @JsonProperty("sortOrderRank")
    private Integer sortOrderRank;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Object getResourceId() {
        return resourceId;
    }

    public void setResourceId(Object resourceId) {
        this.resourceId = resourceId;
    }

    public Boolean getIsPizzaToppings() {
        return isPizzaToppings;
    }

    public void setIsPizzaToppings(Boolean isPizzaToppings) {
        this.isPizzaToppings = isPizzaToppings;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getDisplayName() {
        return displayName;
    }

    public void setDisplayName(Object displayName) {
        this.displayName = displayName;
    }

    public Object getInstructions() {
        return instructions;
    }

    public void setInstructions(Object instructions) {
        this.instructions = instructions;
    }

    public Integer getMinimum() {
        return minimum;
    }

    public void setMinimum(Integer minimum) {
        this.minimum = minimum;
    }

    public Integer getMaximum() {
        return maximum;
    }

    public void setMaximum(Integer maximum) {
        this.maximum = maximum;
    }

    public Boolean getIsCustom() {
        return isCustom;
    }

    public void setIsCustom(Boolean isCustom) {
        this.isCustom = isCustom;
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public List<MenuModifier> getModifiers() {
        return modifiers;
    }

    public void setModifiers(List<MenuModifier> modifiers) {
        this.modifiers = modifiers;
    }

    public Integer getSortOrderRank() {
        return sortOrderRank;
    }

    public void setSortOrderRank(Integer sortOrderRank) {
        this.sortOrderRank = sortOrderRank;
    }

    /**
     * Output follows the group's own modifier order; a group modifier can yield several lines if
     * more than one cleaned selection matches its resource id ignoring case. A null argument
     * throws NullPointerException inside removeRedundency.
     */
    public List<String> getModifierStrings(List<MenuModifier> menuModifiers) {
        List<String> stringList = new ArrayList<>();

        List<MenuModifier> cleanedModifiers = removeRedundency(menuModifiers);
        for (MenuModifier menuModifier : modifiers) {
            boolean inList = false;
            for (MenuModifier selectedModifier : cleanedModifiers) {
                // Matching here ignores case, while grouping in removeRedundency does not; a
                // selected modifier with a null resource id throws at this call.
                if(selectedModifier.getResourceId().equalsIgnoreCase(menuModifier.getResourceId())) {
                    // Only a selection carrying a quantity counts as a match; a selection counted
                    // twice yields its text, a run of spaces, then 2x.
                    if(selectedModifier.getSelectedQuantity() != null) {
                        inList = true;
                        stringList.add(selectedModifier.toString() + "         " + selectedModifier.getSelectedQuantity() + "x");
                    }
                }
            }
            // Unselected modifiers still appear: bare text when getQuantity is null, otherwise
            // text followed by 1x.
            if(!inList) {
                if(menuModifier.getQuantity() == null) {
                    stringList.add(menuModifier.toString());
                } else {
                    stringList.add(menuModifier.toString() + "         1x");
                }
            }
        }
        return stringList;
    }

    // Merges modifiers sharing a resource id, counting repeats in the selected quantity.
    public List<MenuModifier> removeRedundency(List<MenuModifier> menuModifiers) {
        List<MenuModifier> menuModifierList = new ArrayList<>();
        // First-seen order is kept; each input is compared with every entry collected so far, so
        // the work grows with the square of the list size.
        for (int i=0;i<menuModifiers.size();i++) {
            boolean duplicate = false;
            for (int j=0;j<menuModifierList.size();j++) {
                // Objects.equals makes this comparison case-sensitive and lets two null resource
                // ids match each other.
                if(Objects.equals(menuModifiers.get(i).getResourceId(), menuModifierList.get(j).getResourceId())) {
                    // An entry absorbs a repeat only when its selected quantity is non-null;
                    // otherwise the repeat is appended as a separate entry.
                    if(menuModifierList.get(j).getSelectedQuantity() != null) {
                        duplicate = true;
                        menuModifierList.get(j).setSelectedQuantity(menuModifierList.get(j).getSelectedQuantity()+1);
                    }
                }
            }
            if(!duplicate) {
                // setSelectedQuantity(1) is called on the caller's own element before its result
                // is appended; tracing ids A, B, A gives two entries, with A's count going from 1
                // to 2 on the third element.
                menuModifierList.add(menuModifiers.get(i).setSelectedQuantity(1));
            }
        }
        return menuModifierList;
    }
}
