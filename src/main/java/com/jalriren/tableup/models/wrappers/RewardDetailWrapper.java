/*
 * Jackson target gathering reward data from one payload: lists of rewards, redeemed milestones,
 * passport cards, reward blocks and current tiers, plus a balance and a GroupConnectReward. It
 * sits one level below RewardWrapper; unknown keys are ignored.
 */
package com.jalriren.tableup.models.wrappers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalriren.tableup.models.CurrentTier;
import com.jalriren.tableup.models.GroupConnectReward;
import com.jalriren.tableup.models.PassportCard;
import com.jalriren.tableup.models.Reward;
import com.jalriren.tableup.models.RewardBlock;
import com.jalriren.tableup.models.RewardMilestone;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RewardDetailWrapper {

    /**
     * Each list here stays null, not empty, when its key is missing from the payload.
     */
    List<Reward> rewards;
    List<RewardMilestone> redeemedMilestones;
    List<PassportCard> passportCards;
    List<RewardBlock> rewardBlocks;
    /**
     * Boxed Integer, so an absent balance is null rather than 0; unbox only after a null check.
     */
    Integer currentBalance;
    GroupConnectReward connectReward;
    /**
     * Public unlike its siblings, yet also exposed through getCurrentTiers and setCurrentTiers;
     * Jackson treats field and accessors as the one currentTiers property.
     */
    public List<CurrentTier> currentTiers;

    public List<Reward> getRewards() {
        return rewards;
    }

    public void setRewards(List<Reward> rewards) {
        this.rewards = rewards;
    }

    public List<RewardMilestone> getRedeemedMilestones() {
        return redeemedMilestones;
    }

    public void setRedeemedMilestones(List<RewardMilestone> redeemedMilestones) {
        this.redeemedMilestones = redeemedMilestones;
    }

    public List<PassportCard> getPassportCards() {
        return passportCards;
    }

    public void setPassportCards(List<PassportCard> passportCards) {
        this.passportCards = passportCards;
    }

    public List<RewardBlock> getRewardBlocks() {
        return rewardBlocks;
    }

    public void setRewardBlocks(List<RewardBlock> rewardBlocks) {
        this.rewardBlocks = rewardBlocks;
    }

    public Integer getCurrentBalance() {
        return currentBalance;
    }

    public void setCurrentBalance(Integer currentBalance) {
        this.currentBalance = currentBalance;
    }

    public List<CurrentTier> getCurrentTiers() {
        return currentTiers;
    }

    public void setCurrentTiers(List<CurrentTier> currentTiers) {
        this.currentTiers = currentTiers;
    }

    public GroupConnectReward getConnectReward() {
        return connectReward;
    }

    public void setConnectReward(GroupConnectReward connectReward) {
        this.connectReward = connectReward;
    }
}
