/*
 * Confirm-button listener for the counter auto-claim prompt: starts a redeemAutoClaimReward task
 * for the activity's reward, then cancels the dialog.
 */
package com.jalriren.tableup;

import android.content.DialogInterface;

class RedeemAutoClaimClickListener implements DialogInterface.OnClickListener {
    final RewardDetailActivity activity;

    RedeemAutoClaimClickListener(RewardDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
	activity.new redeemAutoClaimReward(this.activity.reward.getRewardId()).execute();
	dialog.cancel();
    }
}
