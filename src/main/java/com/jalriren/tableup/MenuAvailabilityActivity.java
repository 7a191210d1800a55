/*
 * Shows, for one menu passed in as a serialized extra, a line of serving hours for each weekday.
 * onCreate fills seven labels by calling getHoursForDay with the matching Calendar day constant.
 * getHoursForDay filters the menu's MenuHour entries to that day and turns them into 12-hour text.
 * Entries ending exactly at 00:00 are treated as running to midnight, and a pair made of such an
 * entry and another is merged into one range that crosses midnight.
 */
package com.jalriren.tableup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.jalriren.tableup.models.MenuHour;
import com.jalriren.tableup.models.POSMenu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MenuAvailabilityActivity extends AppCompatActivity {

    private Context context;
    private POSMenu posMenu;
    private TextView menuLabel;

    private TextView mondayLabel;
    private TextView tuesdayLabel;
    private TextView wednesdayLabel;
    private TextView thursdayLabel;
    private TextView fridayLabel;
    private TextView saturdayLabel;
    private TextView sundayLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_availability);

        context = this;
        final Intent intent = getIntent();
        // The extra must hold a POSMenu under "posMenu"; its name and hours drive every label
        // below.
        posMenu = (POSMenu) intent.getSerializableExtra("posMenu");

        menuLabel = (TextView) findViewById(R.id.menuLabel);
        menuLabel.setText("Availability for Menu: " + posMenu.getName());

        mondayLabel = (TextView) findViewById(R.id.mondayLabel);
        tuesdayLabel = (TextView) findViewById(R.id.tuesdayLabel);
        wednesdayLabel = (TextView) findViewById(R.id.wednesdayLabel);
        thursdayLabel = (TextView) findViewById(R.id.thursdayLabel);
        fridayLabel = (TextView) findViewById(R.id.fridayLabel);
        saturdayLabel = (TextView) findViewById(R.id.saturdayLabel);
        sundayLabel = (TextView) findViewById(R.id.sundayLabel);

        // Calendar constants run from SUNDAY as 1 to SATURDAY as 7, so MenuHour.getDayOfWeek must
        // use the same numbering for entries to match.
        mondayLabel.setText(getHoursForDay(Integer.valueOf(Calendar.MONDAY)));
        tuesdayLabel.setText(getHoursForDay(Integer.valueOf(Calendar.TUESDAY)));
        wednesdayLabel.setText(getHoursForDay(Integer.valueOf(Calendar.WEDNESDAY)));
        thursdayLabel.setText(getHoursForDay(Integer.valueOf(Calendar.THURSDAY)));
        fridayLabel.setText(getHoursForDay(Integer.valueOf(Calendar.FRIDAY)));
        saturdayLabel.setText(getHoursForDay(Integer.valueOf(Calendar.SATURDAY)));
        sundayLabel.setText(getHoursForDay(Integer.valueOf(Calendar.SUNDAY)));
    }

    /**
     * Returns an empty string when the day has no entries or more than two, since no branch below
     * handles those counts.
     */
    String getHoursForDay(Integer dayInteger) {
        String hoursText = "";
        List<MenuHour> filteredList = new ArrayList<>();
        for(MenuHour menuHour : posMenu.getMenuHours()) {
            if(dayInteger.intValue() == menuHour.getDayOfWeek()) {
                filteredList.add(menuHour);
            }
        }

        // one period, or separate periods (e.g. lunch and dinner) where none runs on past midnight: each one in turn
        boolean pastMidnight = false;
        for(MenuHour menuHour : filteredList) {
            // ORs over every entry, so one entry ending at 00:00 is enough to mark the whole day.
            pastMidnight |= menuHour.getEndHour() == 0 && menuHour.getEndMinute() == 0;
        }
        if(filteredList.size() == 1 || (filteredList.size() == 2 && !pastMidnight)) {
            String periodsText = "";
            for(MenuHour menuHour : filteredList) {
                hoursText = "";
                Integer startHour;
                // Converts 24-hour values to 12-hour display: 12 stays 12 and 13 to 23 lose 12.
                // For example 17:30 to 22:00 gives start 5 and end 10, matches the PM-to-PM
                // branch, and prints "5:30 PM - 10:00 PM EDT".
                if(menuHour.getStartHour() <= 12) {
                    startHour = menuHour.getStartHour();
                } else {
                    startHour = menuHour.getStartHour() - 12;
                }
                String startMinuteString;
                Integer startMinute = menuHour.getStartMinute();
                Integer endMinute = menuHour.getEndMinute();
                if(startMinute == 0) {
                    startMinuteString = "00";
                } else {
                    startMinuteString = "" + startMinute;
                }

                String endMinuteString;
                if(endMinute == 0) {
                    endMinuteString = "00";
                } else {
                    endMinuteString = "" + endMinute;
                }
                Integer endHour;
                if(menuHour.getEndHour() <= 12) {
                    endHour = menuHour.getEndHour();
                } else {
                    endHour = menuHour.getEndHour() - 12;
                }

                if(menuHour.getStartHour() < 12 && menuHour.getEndHour() < 12) {
                    hoursText = "" + startHour + ":" + startMinuteString + " AM - " +
                            endHour + ":" + endMinuteString + " AM EDT";
                } else if(menuHour.getStartHour() < 12 && menuHour.getEndHour() >= 12) {
                    hoursText = "" + startHour + ":" + startMinuteString + " AM - " +
                            endHour + ":" + endMinuteString + " PM EDT";
                } else if(menuHour.getStartHour() >= 12 && menuHour.getEndHour() > 12) {
                    hoursText = "" + startHour + ":" + startMinuteString + " PM - " +
                            endHour + ":" + endMinuteString + " PM EDT";
                } else if(menuHour.getStartHour() >= 12 && menuHour.getEndHour() == 0 && menuHour.getEndMinute() == 0) {
                    hoursText = "" + startHour + ":" + startMinuteString + " PM - 12:00 AM EDT";
                }
                // Joins periods with ", ", so lunch 11:00-14:00 and dinner 17:00-22:00 yield
                // "11:00 AM - 2:00 PM EDT, 5:00 PM - 10:00 PM EDT". If no branch above matched,
                // hoursText is empty and an empty piece is still appended.
                periodsText += (periodsText.length() > 0 ? ", " : "") + hoursText;
            }
            hoursText = periodsText;
        } else if(filteredList.size() == 2) {
            // Placeholders kept when no entry fills a role; menuHour1 takes the entry ending at
            // 00:00 and supplies the start, and menuHour2 takes the other entry and supplies the
            // end.
            MenuHour menuHour1 = new MenuHour(dayInteger);
            MenuHour menuHour2 = new MenuHour(dayInteger);
            for(MenuHour menuHour : filteredList) {
                if(menuHour.getEndHour() == 0 && menuHour.getEndMinute() == 0) {
                    menuHour1 = menuHour;
                } else {
                    menuHour2 = menuHour;
                }
            }

            Integer startHour;
            if(menuHour1 != null && menuHour1.getStartHour() <= 12) {
                startHour = menuHour1.getStartHour();
            } else {
                startHour = menuHour1.getStartHour() - 12;
            }
            String startMinuteString;
            Integer startMinute = menuHour1.getStartMinute();
            // The merged range takes its end from the second entry. For 17:00-00:00 plus
            // 00:00-02:00, startHour becomes 5 and endHour 2, the start-PM, end-AM branch matches,
            // and the text is "5:00 PM - 2:00 AM EDT".
            Integer endMinute = menuHour2.getEndMinute();
            Integer endHour = menuHour2.getEndHour();
            if(startMinute == 0) {
                startMinuteString = "00";
            } else {
                startMinuteString = "" + startMinute;
            }

            String endMinuteString;
            if(endMinute == 0) {
                endMinuteString = "00";
            } else {
                endMinuteString = "" + endMinute;
            }

            //If start hour is lower than 12 and end hour is lower than 12 then both are AM
            if(menuHour1.getStartHour() < 12 && endHour < 12) {
                hoursText = "" + startHour + ":" + startMinuteString + " AM - " +
                        endHour + ":" + endMinuteString + " AM EDT";
            //If start hour is over 12 and end hour is lower than 12 then start hour
            // is PM and endhour is AM
            } else if(menuHour1.getStartHour() >= 12 && endHour < 12) {
                hoursText = "" + startHour + ":" + startMinuteString + " PM - " +
                        endHour + ":" + endMinuteString + " AM EDT";
            }
        }

        return hoursText;
    }


}
