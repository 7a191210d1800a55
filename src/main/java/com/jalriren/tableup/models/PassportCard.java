/*
 * Holds a passport card's state as a plain bean that Jackson fills from JSON through its setters
 * and reads through its getters: the claimed items and item groups, item and completion counts, a
 * reward block and a reset-pending flag. Unknown JSON properties are skipped rather than failing
 * the read. Every field is a reference type, so any property absent from the input stays null
 * instead of defaulting to 0 or false.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PassportCard implements Serializable {

    private List<ClaimedPassportItem> claimedItems;

    private List<ClaimedPassportItemGroup> claimedMenuItemGroups;

    /**
     * Boxed, so a missing count reads as null; callers that unbox it must check for null first.
     */
    private Integer numberOfItems;

    private Integer numberOfTimesCompleted;

    private RewardBlock rewardBlock;

    /**
     * Null when the property is absent, which is distinct from an explicit false.
     */
    private Boolean waitingForReset;

    public Boolean getWaitingForReset() {
        return waitingForReset;
    }

    public void setWaitingForReset(Boolean waitingForReset) {
        this.waitingForReset = waitingForReset;
    }

    public Integer getNumberOfItems() {
        return numberOfItems;
    }

    public void setNumberOfItems(Integer numberOfItems) {
        this.numberOfItems = numberOfItems;
    }

    public RewardBlock getRewardBlock() {
        return rewardBlock;
    }

    public void setRewardBlock(RewardBlock rewardBlock) {
        this.rewardBlock = rewardBlock;
    }

    public List<ClaimedPassportItem> getClaimedItems() {
        return claimedItems;
    }

    public void setClaimedItems(List<ClaimedPassportItem> claimedItems) {
        this.claimedItems = claimedItems;
    }

    public List<ClaimedPassportItemGroup> getClaimedMenuItemGroups() {
        return claimedMenuItemGroups;
    }

    public void setClaimedMenuItemGroups(List<ClaimedPassportItemGroup> claimedMenuItemGroups) {
        this.claimedMenuItemGroups = claimedMenuItemGroups;
    }

    public Integer getNumberOfTimesCompleted() {
        return numberOfTimesCompleted;
    }

    public void setNumberOfTimesCompleted(Integer numberOfTimesCompleted) {
        this.numberOfTimesCompleted = numberOfTimesCompleted;
    }
}
