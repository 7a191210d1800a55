/*
 * Models one line on a ticket: a menu item, a quantity, a comment, chosen modifiers, linked reward
 * blocks and the state of a claimed milestone. Jackson fills it through the no-argument
 * constructor and setters. The three-argument constructor builds a new line on the device and
 * gives it a random id.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TicketItem implements Serializable {

    /**
     * Maps the JSON key "id" to this string id; Ticket.removeTicketItem matches on it together
     * with menu_item.
     */
    @JsonProperty("id")
    private String ticketItemId;
    private List<TicketItemModifier> modifiers;
    private Integer quantity;
    /**
     * Holds the menu item's resource id as a string, while menuItem holds the whole object. The
     * constructor sets both from the same source, but their setters change them separately.
     */
    private String menu_item;
    private String comment;

    private List<RewardBlock> rewardBlocks;
    private MilestoneClaimedUser milestoneClaimedUser;
    private Boolean itemClaimed;
    /**
     * Each map goes from a modifier group's name to the modifiers picked in that group; the
     * constructor leaves all three maps null.
     */
    private Map<String, List<MenuModifier>> selectedRequiredModifiersByGroupName;
    private Map<String, List<MenuModifier>> selectedOptionalModifiersByGroupName;
    private CGMenuItem menuItem;
    private Integer menuItemGroupId;
    private Map<String, List<MenuModifier>> selectedPizzaModifiersByGroupName;
    private Integer pricePerUnit;

    public Integer getPricePerUnit() {
        return pricePerUnit;
    }

    public void setPricePerUnit(Integer pricePerUnit) {
        this.pricePerUnit = pricePerUnit;
    }

    public Boolean getItemClaimed() {
        return itemClaimed;
    }

    public void setItemClaimed(Boolean itemClaimed) {
        this.itemClaimed = itemClaimed;
    }

    public MilestoneClaimedUser getMilestoneClaimedUser() {
        return milestoneClaimedUser;
    }

    public void setMilestoneClaimedUser(MilestoneClaimedUser milestoneClaimedUser) {
        this.milestoneClaimedUser = milestoneClaimedUser;
    }

    public Integer getMenuItemGroupId() {
        return menuItemGroupId;
    }

    public void setMenuItemGroupId(Integer menuItemGroupId) {
        this.menuItemGroupId = menuItemGroupId;
    }

    public Map<String, List<MenuModifier>> getSelectedPizzaModifiersByGroupName() {
        return selectedPizzaModifiersByGroupName;
    }

    public void setSelectedPizzaModifiersByGroupName(Map<String, List<MenuModifier>> selectedPizzaModifiersByGroupName) {
        this.selectedPizzaModifiersByGroupName = selectedPizzaModifiersByGroupName;
    }

    public String getTicketItemId() {
        return ticketItemId;
    }

    public void setTicketItemId(String ticketItemId) {
        this.ticketItemId = ticketItemId;
    }

    public List<RewardBlock> getRewardBlocks() {
        return rewardBlocks;
    }

    public void setRewardBlocks(List<RewardBlock> rewardBlocks) {
        this.rewardBlocks = rewardBlocks;
    }

    public String getMenu_item() {
        return menu_item;
    }

    public void setMenu_item(String menu_item) {
        this.menu_item = menu_item;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public List<TicketItemModifier> getModifiers() {
        return modifiers;
    }

    public void setModifiers(List<TicketItemModifier> modifiers) {
        this.modifiers = modifiers;
    }

    public CGMenuItem getMenuItem() {
        return menuItem;
    }

    public void setMenuItem(CGMenuItem menuItem) {
        this.menuItem = menuItem;
    }

    public Map<String, List<MenuModifier>> getSelectedRequiredModifiersByGroupName() {
        return selectedRequiredModifiersByGroupName;
    }

    public void setSelectedRequiredModifiersByGroupName(Map<String, List<MenuModifier>> selectedRequiredModifiersByGroupName) {
        this.selectedRequiredModifiersByGroupName = selectedRequiredModifiersByGroupName;
    }

    public Map<String, List<MenuModifier>> getSelectedOptionalModifiersByGroupName() {
        return selectedOptionalModifiersByGroupName;
    }

    public void setSelectedOptionalModifiersByGroupName(Map<String, List<MenuModifier>> selectedOptionalModifiersByGroupName) {
        this.selectedOptionalModifiersByGroupName = selectedOptionalModifiersByGroupName;
    }

    /**
     * Leaves every field null so that Jackson can fill it through the setters.
     */
    public TicketItem() {

    }

    /**
     * menuItem must be non-null, since its resource id is read into menu_item. The id comes from
     * UUID.randomUUID as a 36-character string in 8-4-4-4-12 hex form, so two items built from the
     * same menu item still get different ids. modifiers starts empty, while rewardBlocks, the maps
     * and the claim fields stay null.
     */
    public TicketItem(CGMenuItem menuItem, Integer quantity, String comment) {

        // Generate UUID
        UUID uuid = UUID.randomUUID();

        this.menu_item = menuItem.getResourceId();
        this.menuItem = menuItem;
        this.quantity = quantity;
        this.comment = comment;
        this.ticketItemId = uuid.toString();

        this.modifiers = new ArrayList<TicketItemModifier>();
    }
}
