/*
 * Turns a list of connection keys into rows that offer extra loyalty points. Each key is paired
 * with a fixed label and either a completed marker or the restaurant's point reward for that
 * connection. The four connection flags and the restaurant are fixed at construction with no
 * setters, so showing a changed connection needs a new adapter. The selected index is stored for
 * callers only.
 */
package com.jalriren.tableup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalriren.tableup.R;
import com.jalriren.tableup.models.Restaurant;

import java.util.List;

public class EarnExtraPointsListAdapter extends ArrayAdapter {
    private Context context;
    private int selectedIndex = -1;
    /**
     * Unboxed in getView for the matching key, so each flag whose key appears in the list must be
     * non-null. Only the nine-argument constructor sets these fields.
     */
    private Boolean userConnectedEmail;
    private Boolean userConnectedFacebook;
    private Boolean userConnectedTwitter;
    private Boolean userConnectedInstagram;
    private Restaurant restaurant;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public EarnExtraPointsListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public EarnExtraPointsListAdapter(Context context, int resource, List<String> items, Boolean UE, Boolean UFB, Boolean UTW, Boolean UIN, Restaurant r) {
        super(context, resource, items);
        this.context = context;
        userConnectedEmail = UE;
        userConnectedFacebook = UFB;
        userConnectedTwitter = UTW;
        userConnectedInstagram = UIN;
        restaurant = r;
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
            v = vi.inflate(R.layout.earn_extra_list_item, null);
        }

        String p = (String) getItem(position);
        String actionDesc = "";
        String labelStr = "";
        if (p != null) {
            TextView tt1 = (TextView) v.findViewById(R.id.nameTextView);
            TextView tt2 = (TextView) v.findViewById(R.id.pointsTextView);

            // The non-short-circuit & evaluates both null checks, and the body runs only when both
            // views exist.
            if (tt1 != null & tt2 != null) {
                // Keys must match exactly, including case. With facebookActive, a false flag and
                // 50 restaurant points, the row shows "Like us on Facebook" and " (50 Points)";
                // with a true flag it shows " (COMPLETED)".
                if (p.equals("emailActive")) {
                    labelStr = "Join our Email List";
                    actionDesc = userConnectedEmail ? " (COMPLETED)" : " (" + restaurant.getConnectionEmailPoints() + " Points)";
                } else if (p.equals("facebookActive")) {
                    labelStr = "Like us on Facebook";
                    actionDesc = userConnectedFacebook ? " (COMPLETED)" : " (" + restaurant.getConnectionFacebookPoints() + " Points)";
                } else if (p.equals("twitterActive")) {
                    labelStr = "Follow on Twitter";
                    actionDesc = userConnectedTwitter ? " (COMPLETED)" : " (" + restaurant.getConnectionTwitterPoints() + " Points)";
                } else if (p.equals("instagramActive")) {
                    labelStr = "Follow on Instagram";
                    actionDesc = userConnectedInstagram ? " (COMPLETED)" : " (" + restaurant.getConnectionInstagramPoints() + " Points)";
                }
                // An unrecognized key sets both views to empty strings.
                tt1.setText(labelStr);
                tt2.setText(actionDesc);
            }
        }
        return v;
    }
}
