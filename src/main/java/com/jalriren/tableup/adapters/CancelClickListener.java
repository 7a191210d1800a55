/*
 * Dialog button listener whose click only cancels the dialog that owns the pressed button, closing
 * it with no other effect.
 */
package com.jalriren.tableup.adapters;

import android.content.DialogInterface;

class CancelClickListener
        implements DialogInterface.OnClickListener {
    final RestaurantAdapter.RestaurantListViewHolder holder;
    CancelClickListener(RestaurantAdapter.RestaurantListViewHolder holder) {
        this.holder = holder;
    }


    @Override
    public void onClick(final DialogInterface dialog, final int id) {
        dialog.cancel();
    }
}
