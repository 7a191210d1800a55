/*
 * Lists Ticket objects as check-history rows showing the opening date, an open or closed status,
 * and the ticket's loyalty total in US dollars. Each field is written only when its view exists in
 * the layout. The date and total are also written only when the ticket supplies them, so a
 * recycled row keeps its old text for missing values. The selected index is kept for callers and
 * not read here.
 */
package com.jalriren.tableup.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalriren.tableup.R;
import com.jalriren.tableup.models.Ticket;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class CheckHistoryAdapter extends ArrayAdapter {
    private int selectedIndex = -1;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public CheckHistoryAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public CheckHistoryAdapter(Context context, int resource, List<Ticket> items) {
        super(context, resource, items);
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.check_history_list_item, null);
        }

        Ticket p = (Ticket) getItem(position);

        if (p != null) {
            TextView openedAtTextView = (TextView) v.findViewById(R.id.dateTextView);
            TextView openClosedTextView = (TextView) v.findViewById(R.id.openClosedTextView);
            TextView totalTextView = (TextView) v.findViewById(R.id.checkTotalTextView);

            if (openedAtTextView != null) {
                if (p.getOpenedAt() != null) {
                    // A new formatter is built on each bind, and it formats in the device's
                    // default time zone and locale.
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");
                    String dateString = sdf.format(p.getOpenedAt());
                    openedAtTextView.setText(dateString);
                }
            }

            if (openClosedTextView != null) {
                String openClosedText;
                // The status is green for open and red for closed. The color is set on every bind,
                // so a recycled row switches color along with its text.
                if (p.isOpen()) {
                    openClosedText = "OPEN";
                    openClosedTextView.setTextColor(Color.rgb(0, 255, 0));
                } else {
                    openClosedText = "CLOSED";
                    openClosedTextView.setTextColor(Color.rgb(255, 0, 0));
                }
                openClosedTextView.setText(openClosedText);
            }

            if (totalTextView != null) {
                // The total only gates this block; the text shown is the loyalty total, so 1250
                // cents gives "($12.50)". A missing loyalty total shows "(0)" without a currency
                // sign.
                if (p.getTotal() != null) {
                    NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
                    String lt="";
                    if(p.getLoyaltyTotal() != null){
                     lt = formatter.format(p.getLoyaltyTotal().doubleValue() / 100);
                    } else{
                        lt = "0";
                    }
                    String pointsText = "(" + lt + ")";
                    totalTextView.setText(pointsText);
                }
            }
        }
        return v;
    }
}
