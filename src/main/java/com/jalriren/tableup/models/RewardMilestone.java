/*
 * Holds one milestone read from JSON: a count of items, the reward it leads to and its block.
 * Unknown keys are skipped.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RewardMilestone implements Serializable {

    /**
     * Read from the JSON key "id"; Reward keeps its own rewardMilestoneId under that name instead.
     */
    @JsonProperty("id")
    private Integer rewardMilestoneId;
    /**
     * An Integer, so it is null rather than 0 when the key is absent.
     */
    private Integer numberOfItems;
    private Reward reward;
    private RewardBlock rewardBlock;

    public Integer getRewardMilestoneId() {
        return rewardMilestoneId;
    }

    public void setRewardMilestoneId(Integer rewardMilestoneId) {
        this.rewardMilestoneId = rewardMilestoneId;
    }

    public Integer getNumberOfItems() {
        return numberOfItems;
    }

    public void setNumberOfItems(Integer numberOfItems) {
        this.numberOfItems = numberOfItems;
    }

    public Reward getReward() {
        return reward;
    }

    public void setReward(Reward reward) {
        this.reward = reward;
    }

    public RewardBlock getRewardBlock() {
        return rewardBlock;
    }

    public void setRewardBlock(RewardBlock rewardBlock) {
        this.rewardBlock = rewardBlock;
    }
}
