/*
 * Dialog button listener that dismisses its dialog by cancelling it; it serves as the Cancel
 * button of the reward screen's auto-claim prompt.
 */
package com.jalriren.tableup;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final RewardDetailActivity activity;

    CancelClickListener(RewardDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
	dialog.cancel();
    }
}
