/*
 * Holds one reward as Jackson reads it from JSON. The JSON key "id" fills rewardId, each other key
 * fills the field of the same name, and keys with no matching field are skipped instead of failing
 * the read. A reward points to its milestones, its type and its POS discount. Each RewardMilestone
 * can point back to a Reward, so JSON can nest the two in either direction.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Reward implements Serializable {

    /**
     * Jackson reads and writes this field under the JSON key "id", not "rewardId".
     */
    @JsonProperty("id")
    private Integer rewardId;
    private String name;
    private String description;
    private Integer points;
    /**
     * A Boolean object, so it stays null when the JSON lacks the key; unboxing it to boolean would
     * then throw NullPointerException.
     */
    private Boolean isCounterAutoRedeem;
    private List<RewardMilestone> rewardMilestones;
    private RewardType rewardType;
    private PosDiscount posDiscount;
    /**
     * Unannotated, so it is read from the key "rewardMilestoneId"; nothing here ties it to the ids
     * inside rewardMilestones.
     */
    private Integer rewardMilestoneId;

    public Integer getRewardId() {
        return rewardId;
    }

    public void setRewardId(Integer rewardId) {
        this.rewardId = rewardId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getPoints() {
        return points;
    }

    public void setPoints(Integer points) {
        this.points = points;
    }

    public Boolean getIsCounterAutoRedeem() {
        return isCounterAutoRedeem;
    }

    public void setIsCounterAutoRedeem(Boolean isCounterAutoRedeem) {
        this.isCounterAutoRedeem = isCounterAutoRedeem;
    }

    public List<RewardMilestone> getRewardMilestones() {
        return rewardMilestones;
    }

    public void setRewardMilestones(List<RewardMilestone> rewardMilestones) {
        this.rewardMilestones = rewardMilestones;
    }

    public RewardType getRewardType() {
        return rewardType;
    }

    public void setRewardType(RewardType rewardType) {
        this.rewardType = rewardType;
    }

    public PosDiscount getPosDiscount() {
        return posDiscount;
    }

    public void setPosDiscount(PosDiscount posDiscount) {
        this.posDiscount = posDiscount;
    }

    public Integer getRewardMilestoneId() {
        return rewardMilestoneId;
    }

    public void setRewardMilestoneId(Integer rewardMilestoneId) {
        this.rewardMilestoneId = rewardMilestoneId;
    }
}
