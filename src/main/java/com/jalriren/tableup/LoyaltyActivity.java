/*
 * Shows a loyalty screen as an expandable list whose top rows are four fixed headings, with offer
 * names under the first heading and a detail string keyed by the first offer name. onCreate fills
 * the heading and offer lists, then setUpAdapter packs them into the nested lists
 * SecondLevelAdaptor takes and wires a group click handler that expands or collapses rows itself.
 */
package com.jalriren.tableup;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.jalriren.tableup.expandableListClasses.SecondLevelAdaptor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class LoyaltyActivity extends AppCompatActivity {

    private ExpandableListView expandableListView;

    /**
     * Top-level headings; the click handler reads the label back from here by group position, so
     * this order must match what the adapter shows.
     */
    List<String> parent = new ArrayList<>();
    List<String> offersList = new ArrayList<>();


    String offerDetail = "Summer BOGO ";
    LinkedHashMap<String, String> thirdLevelq1 = new LinkedHashMap<>();
    LinkedHashMap<String, String[]> thirdLevelq2 = new LinkedHashMap<>();
    LinkedHashMap<String, String[]> thirdLevelq3 = new LinkedHashMap<>();

    List<List<String>> secondList = new ArrayList<>();
    List<LinkedHashMap<String, String>> data = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loyalty);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));


        parent.add("OFFERS");
        parent.add("POINTS");
        parent.add("BEER CLUB");
        parent.add("LUNCH CLUB");


        offersList.add("Summer BOGO");
        offersList.add("50% Dessert");

        setUpAdapter();
    }

    private void setUpAdapter(){

        // secondList and data each get one entry here, which pairs by index with the first
        // heading, OFFERS.
        secondList.add(offersList);

        // Keys the detail map by the first offer name, "Summer BOGO", so the entry lines up with
        // the first row under that heading.
        thirdLevelq1.put(secondList.get(0).get(0), offerDetail);

        data.add(thirdLevelq1);


        expandableListView = (ExpandableListView) findViewById(R.id.expandible_listview);
        final SecondLevelAdaptor secondLevelAdapter = new SecondLevelAdaptor(this,parent, secondList, data);
        expandableListView.setAdapter(secondLevelAdapter);
        final LoyaltyActivity activity = this;
        expandableListView.setOnGroupClickListener(
                (ExpandableListView groupListView, View v, int groupPosition, long id) -> {
                    if(groupListView.isGroupExpanded(groupPosition)) {
                        groupListView.collapseGroup(groupPosition);
                    } else {
                        TextView groupText = (TextView) v.findViewById(R.id.rowParentText);
                        groupText.setText(parent.get(groupPosition));
                        groupText.setTextColor(activity.getResources().getColor(R.color.item_background));

                        groupListView.expandGroup(groupPosition);
                    }
                    return true;
                });
    }
}
