/*
 * Describes one point-of-sale menu bound from server JSON. It covers payment rules (cash, cards,
 * prepay), timing (buffer minutes, menu hours and buffers, future takeout orders), tables and
 * dining options, an active reward discount, and display settings such as the policy message and
 * tip line. Every flag is a boxed Boolean, so a key the server leaves out reads as null, not
 * false. toString is the only method with logic; it gives the menu's label with an availability
 * note.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * POSMenu
 * <p/>
 * Representation of a PosMenu
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class POSMenu implements Serializable {

    /**
     * Bound from the JSON key "id".
     */
    @JsonProperty("id")
    private Integer posMenuId;
    private Boolean allowCreditcards;
    private Boolean allowCash;
    private Integer bufferMinutes;
    private Boolean requireGuestPrepay;

    private Boolean hasDelivery;
    private Boolean active;
    private String name;
    private String policyMessage;

    /**
     * Drives toString: only TRUE shows the bare name, so null counts as unavailable.
     */
    private Boolean menuCurrentlyAvailable;
    /**
     * These lists are stored as bound, and their getters return the same list objects, so changes
     * made through a getter's result change this menu.
     */
    private List<MenuHour> menuHours;
    private List<POSMenuBuffer> posMenuBuffers;
    private List<POSTable> posTables;
    private List<DiningOption> diningOptions;
    /**
     * Goes with activeDiscount, but the two are set separately, so nothing here keeps the flag and
     * the reward in step.
     */
    private Reward activeRewardDiscount;
    private Boolean activeDiscount;
    private Boolean allowComment;

/**
 * Boxed like the other flags; null when the server omits it.
 */
private Boolean allowsFutureTakeoutOrders;


    private String modifierCommentId;

    private Boolean hideTipLine;

    public Boolean getAllowsFutureTakeoutOrders() {
        return allowsFutureTakeoutOrders;
    }

    public void setAllowsFutureTakeoutOrders(Boolean allowsFutureTakeoutOrders) {
        this.allowsFutureTakeoutOrders = allowsFutureTakeoutOrders;
    }

    public Boolean getAllowComment() {
        return allowComment;
    }

    public void setAllowComment(Boolean allowComment) {
        this.allowComment = allowComment;
    }

    public String getPolicyMessage() {
        return policyMessage;
    }

    public void setPolicyMessage(String policyMessage) {
        this.policyMessage = policyMessage;
    }

    public Boolean getActiveDiscount() {
        return activeDiscount;
    }

    public void setActiveDiscount(Boolean activeDiscount) {
        this.activeDiscount = activeDiscount;
    }

    public Reward getActiveRewardDiscount() {
        return activeRewardDiscount;
    }

    public void setActiveRewardDiscount(Reward activeRewardDiscount) {
        this.activeRewardDiscount = activeRewardDiscount;
    }

    public List<DiningOption> getDiningOptions() {
        return diningOptions;
    }

    public void setDiningOptions(List<DiningOption> diningOptions) {
        this.diningOptions = diningOptions;
    }


    public List<POSTable> getPosTables() {
        return posTables;
    }

    public void setPosTables(List<POSTable> posTables) {
        this.posTables = posTables;
    }

    public List<MenuHour> getMenuHours() {
        return menuHours;
    }

    public void setMenuHours(List<MenuHour> menuHours) {
        this.menuHours = menuHours;
    }

    public List<POSMenuBuffer> getPosMenuBuffers() {
        return posMenuBuffers;
    }

    public void setPosMenuBuffers(List<POSMenuBuffer> posMenuBuffers) {
        this.posMenuBuffers = posMenuBuffers;
    }

    public Boolean getMenuCurrentlyAvailable() {
        return menuCurrentlyAvailable;
    }

    public void setMenuCurrentlyAvailable(Boolean menuCurrentlyAvailable) {
        this.menuCurrentlyAvailable = menuCurrentlyAvailable;
    }

    public Boolean getAllowCash() {
        return allowCash;
    }

    public void setAllowCash(Boolean allowCash) {
        this.allowCash = allowCash;
    }

    public Boolean getAllowCreditcards() {
        return allowCreditcards;
    }

    public void setAllowCreditcards(Boolean allowCreditcards) {
        this.allowCreditcards = allowCreditcards;
    }

    public Integer getPosMenuId() {
        return posMenuId;
    }

    public void setPosMenuId(Integer posMenuId) {
        this.posMenuId = posMenuId;
    }

    public Integer getBufferMinutes() {
        return bufferMinutes;
    }

    public void setBufferMinutes(Integer bufferMinutes) {
        this.bufferMinutes = bufferMinutes;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getRequireGuestPrepay() {
        return requireGuestPrepay;
    }

    public void setRequireGuestPrepay(Boolean requireGuestPrepay) {
        this.requireGuestPrepay = requireGuestPrepay;
    }

    public Boolean getHasDelivery() {
        return hasDelivery;
    }

    public void setHasDelivery(Boolean hasDelivery) {
        this.hasDelivery = hasDelivery;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public POSMenu() {
    }


    public String getModifierCommentId() {
        return modifierCommentId;
    }

    public void setModifierCommentId(String modifierCommentId) {
        this.modifierCommentId = modifierCommentId;
    }

    public Boolean getHideTipLine() {
        return hideTipLine;
    }

    public void setHideTipLine(Boolean hideTipLine) {
        this.hideTipLine = hideTipLine;
    }

    @Override
    public String toString() {
        // Boolean.TRUE.equals avoids unboxing a null flag. Any value but TRUE adds the note, so
        // name "Lunch" with the flag false or null gives "Lunch (Currently unavailable. Tap to see
        // hours.)".
        if (Boolean.TRUE.equals(this.getMenuCurrentlyAvailable())) {
            return name;
        }
        return name + " (Currently unavailable. Tap to see hours.)";

    }
}
