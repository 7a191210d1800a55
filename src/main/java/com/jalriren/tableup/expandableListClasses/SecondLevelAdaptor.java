/*
 * Builds a three-level expandable list by nesting. Each outer row has at most one child, and that
 * child is a whole ExpandableListView with its own ThirdLevelAdaptor. The constructor's lists are
 * parallel by index: for outer row g, parentHeaders.get(g) is its title, secondLevel.get(g) its
 * second-level headers, and data.get(g) maps those headers to third-level text. The nested list
 * overrides onMeasure to report the height of all its rows, so it fits inside the outer row's
 * child slot. The adapter keeps the caller's list references as given.
 */
package com.jalriren.tableup.expandableListClasses;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.jalriren.tableup.R;

import java.util.LinkedHashMap;
import java.util.List;

// First level: the parent headers; under each one, its second level (and their third-level details) in a nested list
public class SecondLevelAdaptor extends BaseExpandableListAdapter {

    private Context context;
    private List<String> parentHeaders;
    private List<List<String>> secondLevel;
    private List<LinkedHashMap<String, String>> data;

    public SecondLevelAdaptor(Context context, List<String> parentHeaders, List<List<String>> secondLevel,
                              List<LinkedHashMap<String, String>> data) {
        this.context = context;
        this.parentHeaders = parentHeaders;
        this.secondLevel = secondLevel;
        this.data = data;
    }

    @Override
    public int getGroupCount() {
        return parentHeaders.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Outer rows past the end of secondLevel get no child and cannot expand; three headers
        // with two second-level lists leave row 2 childless. Where a child exists, data needs an
        // entry at the same index, because getChildView reads data.get(groupPosition) as well.
        return groupPosition < secondLevel.size() ? 1 : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return parentHeaders.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the whole list of second-level headers, since this single child stands for the
        // entire nested list.
        return secondLevel.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Inflates row_first only when no recycled row is offered; a recycled row is reused and
        // just gets new text.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_first, parent, false);
        }
        TextView rowParentText = (TextView) convertView.findViewById(R.id.rowParentText);
        rowParentText.setText(parentHeaders.get(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A new nested list and a new adapter are built on each call; convertView is not reused
        // here.
        SecondLevelExpandableListView secondLevelListView = new SecondLevelExpandableListView(context);
        secondLevelListView.setAdapter(new ThirdLevelAdaptor(secondLevel.get(groupPosition), data.get(groupPosition)));
        // Null removes the default expand arrow from the nested rows.
        secondLevelListView.setGroupIndicator(null);
        return secondLevelListView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    // A nested list measured at its full height
    private static class SecondLevelExpandableListView extends ExpandableListView {

        SecondLevelExpandableListView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Replaces the parent's height limit with AT_MOST of Integer.MAX_VALUE >> 2, which is
            // 536870911 and still fits a MeasureSpec's 30 size bits. The list then measures every
            // row and takes their total height instead of a clipped height.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        }
    }

    // Second-level headers, each with its third-level detail
    private class ThirdLevelAdaptor extends BaseExpandableListAdapter {

        /**
         * The class is inner, not static, so its view methods can inflate rows with the outer
         * adapter's context.
         */
        private List<String> headers;
        private LinkedHashMap<String, String> details;

        ThirdLevelAdaptor(List<String> headers, LinkedHashMap<String, String> details) {
            this.headers = headers;
            this.details = details;
        }

        @Override
        public int getGroupCount() {
            return headers.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A header gets one text child only when details maps it to a non-null value. Headers
            // missing from the map, or mapped to null, cannot expand. Rows follow the headers
            // list, so the map's order plays no part.
            return details.get(headers.get(groupPosition)) != null ? 1 : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return headers.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return details.get(headers.get(groupPosition));
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_second, parent, false);
            }
            TextView rowSecondText = (TextView) convertView.findViewById(R.id.rowSecondText);
            rowSecondText.setText(headers.get(groupPosition));
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_third, parent, false);
            }
            TextView rowThirdText = (TextView) convertView.findViewById(R.id.rowThirdText);
            rowThirdText.setText((String) getChild(groupPosition, childPosition));
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
