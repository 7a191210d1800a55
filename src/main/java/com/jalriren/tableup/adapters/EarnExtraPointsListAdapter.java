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
        String str2 = "";
        String str1 = "";
        if (p != null) {
            TextView tt1 = (TextView) v.findViewById(R.id.nameTextView);
            TextView tt2 = (TextView) v.findViewById(R.id.pointsTextView);

            if (tt1 != null & tt2 != null) {
                if (p.equals("emailActive")) {
                    str1 = "Join our Email List";
                    str2 = userConnectedEmail ? " (COMPLETED)" : " (" + restaurant.getConnectionEmailPoints() + " Points)";
                } else if (p.equals("facebookActive")) {
                    str1 = "Like us on Facebook";
                    str2 = userConnectedFacebook ? " (COMPLETED)" : " (" + restaurant.getConnectionFacebookPoints() + " Points)";
                } else if (p.equals("twitterActive")) {
                    str1 = "Follow on Twitter";
                    str2 = userConnectedTwitter ? " (COMPLETED)" : " (" + restaurant.getConnectionTwitterPoints() + " Points)";
                } else if (p.equals("instagramActive")) {
                    str1 = "Follow on Instagram";
                    str2 = userConnectedInstagram ? " (COMPLETED)" : " (" + restaurant.getConnectionInstagramPoints() + " Points)";
                }
                tt1.setText(str1);
                tt2.setText(str2);
            }
        }
        return v;
    }
}
