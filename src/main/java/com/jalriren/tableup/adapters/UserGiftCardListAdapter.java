/*
 * Shows each gift card's number and its balance as US dollars. The balance is formatted as stored,
 * with no scaling. selectedIndex is stored and returned but not used to draw rows.
 */
package com.jalriren.tableup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalriren.tableup.R;
import com.jalriren.tableup.models.UserGiftCard;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class UserGiftCardListAdapter extends ArrayAdapter {

    //define our member vars
    private int selectedIndex = -1;

    /**
     * Getters/Setters
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Initializer
     */
    public UserGiftCardListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public UserGiftCardListAdapter(Context context, int textViewResourceId, List<UserGiftCard> objects) {
        super(context, textViewResourceId, objects);
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /**
     * Called as the system lays out each list item for the adapter
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            // Inflated with a null parent, so the layout params of the XML root are not applied.
            view = vi.inflate(R.layout.giftcard_list_item, null);
        }

        UserGiftCard item = (UserGiftCard)getItem(position);

        if (item != null) {
            TextView cardNumber = (TextView) view.findViewById(R.id.cardNumberTextView);
            TextView cardBalance = (TextView) view.findViewById(R.id.balanceTextView);
            if (cardNumber != null) {
                // Display the card number
                cardNumber.setText(item.getCardNumber());
            }
            NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
            // A null balance shows the plain string "0" rather than a formatted amount.
            String moneyString = "0";
            if (item.getAmountBalance() != null) {
                // Formatted as given, so a balance of 25 becomes $25.00. Unlike modifier prices,
                // it is not divided by 100.
                moneyString = formatter.format(item.getAmountBalance());
            }
            if (cardBalance != null) {
                cardBalance.setText(moneyString);
            }
        }

        return view;
    }
}
