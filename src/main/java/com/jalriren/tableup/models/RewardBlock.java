/*
 * Holds one reward block as Jackson reads it from JSON. A block carries reward milestones, menu
 * items and menu item groups, membership and passport-reset flags, singular and plural item nouns,
 * a multiplier, points, an active flag, a daily start and end time split into hours and minutes,
 * and one flag for each weekday. Every field is a plain get/set pair, so nothing is checked or
 * derived on the way in. Tickets and ticket items both keep lists of these blocks. The only logic
 * is toString, which builds a display label from the name and points.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

/**
 * Unknown JSON properties are skipped during deserialization instead of failing, so the payload
 * can carry fields this class does not declare.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RewardBlock implements Serializable{

    /**
     * Maps the JSON key "id" to this field; the getter and setter still use the rewardBlockId
     * name.
     */
    @JsonProperty("id")
    private Integer rewardBlockId;
    private String rewardBlockType;
    /**
     * The getters hand back these list references themselves, so a caller that edits a returned
     * list edits this block's list too; each stays null until it is set.
     */
    private List<RewardMilestone> rewardMilestones;
    private List<CGMenuItem> menuItems;
    private List<MenuItemGroup> menuItemGroups;

    /**
     * Boolean wrappers give three states: true, false, and null when the JSON left the value out.
     * Callers that unbox them must handle null.
     */
    private Boolean isMemberFlag;
    private Boolean canResetPassportForUser;
    private ResetStatus resetStatus;

    private String itemNounPlural;
    private String itemNounSingular;

    private Boolean showPunchCard;

    public Boolean getShowPunchCard() {
        return showPunchCard;
    }

    public void setShowPunchCard(Boolean showPunchCard) {
        this.showPunchCard = showPunchCard;
    }

    private Double multiplier;
    private String name;
    /**
     * Maps the JSON key "description" to rewardBlockDescription.
     */
    @JsonProperty("description")
    private String rewardBlockDescription;
    private Integer points;
    private Boolean isActive;

    /**
     * The start and end times are four separate Integer parts rather than one time value, and the
     * setters accept anything, including null or a number such as 25.
     */
    private Integer startHour;
    private Integer startMinute;
    private Integer endHour;
    private Integer endMinute;

    private String webPageUrl;

    public String getWebPageUrl() {
        return webPageUrl;
    }

    public void setWebPageUrl(String webPageUrl) {
        this.webPageUrl = webPageUrl;
    }

    public Boolean getIsMemberFlag() {
        return isMemberFlag;
    }

    public void setIsMemberFlag(Boolean isMemberFlag) {
        this.isMemberFlag = isMemberFlag;
    }

    public String getItemNounSingular() {
        return itemNounSingular;
    }

    public void setItemNounSingular(String itemNounSingular) {
        this.itemNounSingular = itemNounSingular;
    }

    public String getItemNounPlural() {
        return itemNounPlural;
    }

    public void setItemNounPlural(String itemNounPlural) {
        this.itemNounPlural = itemNounPlural;
    }

    public ResetStatus getResetStatus() {
        return resetStatus;
    }

    public void setResetStatus(ResetStatus resetStatus) {
        this.resetStatus = resetStatus;
    }

    /**
     * One nullable flag per weekday, each set on its own; nothing keeps them consistent with the
     * start and end times.
     */
    private Boolean isOnSunday;
    private Boolean isOnMonday;
    private Boolean isOnTuesday;
    private Boolean isOnWednesday;
    private Boolean isOnThursday;
    private Boolean isOnFriday;
    private Boolean isOnSaturday;

    /**
     * A no-argument constructor lets Jackson create the object and then fill it through the
     * setters.
     */
    public RewardBlock() {

    }

    public List<MenuItemGroup> getMenuItemGroups() {
        return menuItemGroups;
    }

    public void setMenuItemGroups(List<MenuItemGroup> menuItemGroups) {
        this.menuItemGroups = menuItemGroups;
    }

    public List<CGMenuItem> getMenuItems() {
        return menuItems;
    }

    public void setMenuItems(List<CGMenuItem> menuItems) {
        this.menuItems = menuItems;
    }

    public List<RewardMilestone> getRewardMilestones() {
        return rewardMilestones;
    }

    public void setRewardMilestones(List<RewardMilestone> rewardMilestones) {
        this.rewardMilestones = rewardMilestones;
    }

    public String getRewardBlockType() {
        return rewardBlockType;
    }

    public void setRewardBlockType(String rewardBlockType) {
        this.rewardBlockType = rewardBlockType;
    }

    public Integer getRewardBlockId() {
        return rewardBlockId;
    }

    public void setRewardBlockId(Integer rewardBlockId) {
        this.rewardBlockId = rewardBlockId;
    }

    public Double getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(Double multiplier) {
        this.multiplier = multiplier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRewardBlockDescription() {
        return rewardBlockDescription;
    }

    public void setRewardBlockDescription(String rewardBlockDescription) {
        this.rewardBlockDescription = rewardBlockDescription;
    }

    public Integer getPoints() {
        return points;
    }

    public void setPoints(Integer points) {
        this.points = points;
    }

    public Boolean getCanResetPassportForUser() {
        return canResetPassportForUser;
    }

    public void setCanResetPassportForUser(Boolean canResetPassportForUser) {
        this.canResetPassportForUser = canResetPassportForUser;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public Integer getStartHour() {
        return startHour;
    }

    public void setStartHour(Integer startHour) {
        this.startHour = startHour;
    }

    public Integer getStartMinute() {
        return startMinute;
    }

    public void setStartMinute(Integer startMinute) {
        this.startMinute = startMinute;
    }

    public Integer getEndHour() {
        return endHour;
    }

    public void setEndHour(Integer endHour) {
        this.endHour = endHour;
    }

    public Integer getEndMinute() {
        return endMinute;
    }

    public void setEndMinute(Integer endMinute) {
        this.endMinute = endMinute;
    }

    public Boolean getIsOnSunday() {
        return isOnSunday;
    }

    public void setIsOnSunday(Boolean isOnSunday) {
        this.isOnSunday = isOnSunday;
    }

    public Boolean getIsOnMonday() {
        return isOnMonday;
    }

    public void setIsOnMonday(Boolean isOnMonday) {
        this.isOnMonday = isOnMonday;
    }

    public Boolean getIsOnTuesday() {
        return isOnTuesday;
    }

    public void setIsOnTuesday(Boolean isOnTuesday) {
        this.isOnTuesday = isOnTuesday;
    }

    public Boolean getIsOnWednesday() {
        return isOnWednesday;
    }

    public void setIsOnWednesday(Boolean isOnWednesday) {
        this.isOnWednesday = isOnWednesday;
    }

    public Boolean getIsOnThursday() {
        return isOnThursday;
    }

    public void setIsOnThursday(Boolean isOnThursday) {
        this.isOnThursday = isOnThursday;
    }

    public Boolean getIsOnFriday() {
        return isOnFriday;
    }

    public void setIsOnFriday(Boolean isOnFriday) {
        this.isOnFriday = isOnFriday;
    }

    public Boolean getIsOnSaturday() {
        return isOnSaturday;
    }

    public void setIsOnSaturday(Boolean isOnSaturday) {
        this.isOnSaturday = isOnSaturday;
    }

    /**
     * Shows the points in parentheses when they are present: name "Lunch" with points 50 gives
     * "Lunch (50)". With null points it returns the name itself, which may be null. A null name
     * with points 5 gives "null (5)" through string concatenation.
     */
    @Override
    public String toString() {
        if (points != null) {
            return name + " (" + points.toString() + ")";
        }
        return name;
    }

}
