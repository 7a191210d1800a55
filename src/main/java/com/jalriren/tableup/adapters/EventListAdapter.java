/*
 * Shows a list of Event objects, each row giving the event's name and either its date or, for a
 * recurring event, the day it recurs on. getView inflates a row or reuses a recycled one and fills
 * its two text views from the event at that position.
 */
package com.jalriren.tableup.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalriren.tableup.R;
import com.jalriren.tableup.models.Event;

import java.util.List;

public class EventListAdapter extends ArrayAdapter {
    private Context context;
    /**
     * Starts at -1 for no selection; only the accessors use it, and getView ignores it.
     */
    private int selectedIndex = -1;

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public EventListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public EventListAdapter(Context context, int resource, List<Event> events) {
        super(context, resource, events);

        this.context = context;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            // Passing the parent with attachToRoot false gives the row layout parameters from the
            // list, while the list itself does the attaching.
            v = vi.inflate(R.layout.event_list_item, parent, false);
        }

        Event event = (Event) getItem(position);

        if (event != null) {
            TextView eventNameTextView = (TextView) v.findViewById(R.id.eventNameTextView);
            TextView eventDateTextView = (TextView) v.findViewById(R.id.eventDateTextView);

            if (eventNameTextView != null) {
                eventNameTextView.setText(event.getEventName());
            }

            if (eventDateTextView != null) {
                // Recurring events show "Every " followed by the day text instead of a single
                // date.
                if (event.isEventRecurs()) {
                    eventDateTextView.setText("Every " + event.getRecurringDayString());
                } else {
                    eventDateTextView.setText(event.getEventDate());
                }
            }
        }

        return v;
    }

}
