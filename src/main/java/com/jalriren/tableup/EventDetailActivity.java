/*
 * Shows one event's name, description and date, taken from the Event passed in the intent under
 * "event".
 */
package com.jalriren.tableup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.jalriren.tableup.models.Event;

public class EventDetailActivity extends AppCompatActivity {
    private Context context;
    private Event event;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);

        context = this;

        // get intent
        Intent intent = getIntent();
        event = (Event)intent.getSerializableExtra("event");

        TextView eventName = (TextView)findViewById(R.id.eventNameTextView);
        TextView eventDate = (TextView)findViewById(R.id.eventDateTextView);
        TextView eventDesc = (TextView)findViewById(R.id.eventDescTextView);

        eventName.setText(event.getEventName());
        eventDesc.setText(event.getEventDesc());

        // A recurring event whose day string is "Tuesday" shows "Every Tuesday"; any other event
        // shows getEventDate() unchanged.
        eventDate.setText(event.isEventRecurs() ? "Every " + event.getRecurringDayString() : event.getEventDate());   // as EventListAdapter

    }
}
