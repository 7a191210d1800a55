/*
 * Shows one reward block at a restaurant: photo, name, address, reward name, points or multiplier,
 * description, daily time window and the weekdays it applies. Every input comes from intent extras
 * read in onCreate. Two buttons lead to joining a new check or to viewing check history, and they
 * are shown only for spend and passport loyalty blocks. Each button first requires a signed-in
 * user with an id; without one it shows a login alert. The check-history button forwards the
 * restaurant, passport cards and balance to CheckHistoryActivity.
 */
package com.jalriren.tableup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.jalriren.tableup.models.PassportCard;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.RewardBlock;
import com.jalriren.tableup.models.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CheckInActivity extends AppCompatActivity
{
    /**
     * Kept so the anonymous click listeners can build intents and dialogs against this activity.
     */
    private Context context;
    private RewardBlock rewardBlock;
    private Restaurant restaurant;
    /**
     * Not used on this screen; it is only copied into the intent for check history.
     */
    private List<PassportCard> passportCards;
    private Integer currentBalance;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_check_in);

        context = this;

        Intent intent = getIntent();
        rewardBlock = (RewardBlock) intent.getSerializableExtra("rewardBlock");
        restaurant = (Restaurant) intent.getSerializableExtra("restaurant");
        passportCards = (ArrayList) intent.getSerializableExtra("passportCards");
        // Defaults to 0 when the extra is missing, and is forwarded unchanged to check history.
        currentBalance = intent.getIntExtra("currentBalance", 0);

        getSupportActionBar().setTitle("Reward Detail");

        ImageView primaryImageView = (ImageView) findViewById(R.id.primaryImageView);
        primaryImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Ion loads the photo asynchronously and shows the placeholder drawable until the image
        // arrives.
        Ion.with(primaryImageView).placeholder(R.drawable.placeholder).load(restaurant.getPrimaryPhotoURL());

        TextView nameTextView = (TextView) findViewById(R.id.nameTextView);
        nameTextView.setText(restaurant.getName());

        TextView addressTextView = (TextView) findViewById(R.id.addressTextView);
        addressTextView.setText(restaurant.getAddress1());

        TextView rewardNameTextView = (TextView) findViewById(R.id.rewardNameTextView);
        rewardNameTextView.setText(rewardBlock.getName());

        TextView rewardPointsTextView = (TextView) findViewById(R.id.rewardPointsTextView);

        // Spend-loyalty blocks show a multiplier, e.g. a multiplier of 2 gives "(2x points)". Any
        // other or missing type shows fixed points, e.g. 50 gives "(50 points)".
        if(rewardBlock.getRewardBlockType() != null && rewardBlock.getRewardBlockType().equals("SPENDLOYALTY"))
        {
            rewardPointsTextView.setText("(" + rewardBlock.getMultiplier() + "x points)");
        }
        else
        {
            rewardPointsTextView.setText("(" + rewardBlock.getPoints() + " points)");
        }

        TextView rewardDescriptionTextView = (TextView) findViewById(R.id.rewardDescriptionTextView);
        rewardDescriptionTextView.setText(rewardBlock.getRewardBlockDescription());

        TextView checkInTimeTextView = (TextView) findViewById(R.id.checkInTimeTextView);

        // Only the time of day matters here: today's date is kept, and the hour and minute are
        // replaced so the formatter can render them.
        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.HOUR_OF_DAY, rewardBlock.getStartHour());
        cal.set(Calendar.MINUTE, rewardBlock.getStartMinute());
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Read before the same Calendar is overwritten with the end time.
        Date startDate = cal.getTime();

        cal.set(Calendar.HOUR_OF_DAY, rewardBlock.getEndHour());
        cal.set(Calendar.MINUTE, rewardBlock.getEndMinute());
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        Date endDate = cal.getTime();

        // For example, a start of 17:30 and an end of 19:00 render as "5:30 PM - 7:00 PM" in an
        // English locale.
        SimpleDateFormat format = new SimpleDateFormat("h:mm a");
        checkInTimeTextView.setText(format.format(startDate) + " - " + format.format(endDate));

        // Builds a comma-separated list of the enabled weekdays in Monday-to-Sunday order. A
        // separator is added only when a day already precedes, e.g. Tuesday and Friday enabled
        // gives "Tuesday, Friday", and no enabled days leaves the text empty.
        String dayOfWeekString = "";

        if(rewardBlock.getIsOnMonday() == true)
        {
            dayOfWeekString = "Monday";
        }

        if(rewardBlock.getIsOnTuesday() == true)
        {
            if(dayOfWeekString.length() > 0)
            {
                dayOfWeekString = dayOfWeekString + ", ";
            }

            dayOfWeekString = dayOfWeekString + "Tuesday";
        }


        if(rewardBlock.getIsOnWednesday() == true)
        {
            if(dayOfWeekString.length() > 0)
            {
                dayOfWeekString = dayOfWeekString + ", ";
            }

            dayOfWeekString = dayOfWeekString + "Wednesday";
        }


        if(rewardBlock.getIsOnThursday() == true)
        {
            if(dayOfWeekString.length() > 0)
            {
                dayOfWeekString = dayOfWeekString + ", ";
            }

            dayOfWeekString = dayOfWeekString + "Thursday";
        }


        if(rewardBlock.getIsOnFriday() == true)
        {
            if(dayOfWeekString.length() > 0)
            {
                dayOfWeekString = dayOfWeekString + ", ";
            }

            dayOfWeekString = dayOfWeekString + "Friday";
        }


        if(rewardBlock.getIsOnSaturday() == true)
        {
            if(dayOfWeekString.length() > 0)
            {
                dayOfWeekString = dayOfWeekString + ", ";
            }

            dayOfWeekString = dayOfWeekString + "Saturday";
        }


        if(rewardBlock.getIsOnSunday() == true)
        {
            if(dayOfWeekString.length() > 0)
            {
                dayOfWeekString = dayOfWeekString + ", ";
            }

            dayOfWeekString = dayOfWeekString + "Sunday";
        }

        TextView checkInDayTextView = (TextView) findViewById(R.id.checkInDayTextView);
        checkInDayTextView.setText(dayOfWeekString);

        final Button connectNewCheckButton = (Button)findViewById(R.id.connectNewCheckButton);
        final Button checkHistoryButton = (Button) findViewById(R.id.checkHistoryButton);

        // Both buttons are hidden unless the type is SPENDLOYALTY or PASSPORTLOYALTY; a null type
        // hides them too.
        if(rewardBlock.getRewardBlockType() == null ||
                (rewardBlock.getRewardBlockType() != null &&
                        !rewardBlock.getRewardBlockType().equals("SPENDLOYALTY") && !rewardBlock.getRewardBlockType().equals("PASSPORTLOYALTY")))
        {
            connectNewCheckButton.setVisibility(View.GONE);
            checkHistoryButton.setVisibility(View.GONE);
        }

        connectNewCheckButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Requires both a current user and a user id; only the restaurant is passed to
                // JoinCheckActivity.
                if (User.getCurrentUser(context) != null && User.getCurrentUser(context).getUserId() != null)
                {
                    Intent joinCheckIntent = new Intent(context, JoinCheckActivity.class);
                    joinCheckIntent.putExtra("restaurant", restaurant);
                    startActivity(joinCheckIntent);
                }
                else
                {
                    // The alert offers only a dismiss button, and nothing here navigates to a
                    // login screen.
                    new AlertDialog.Builder(context)
                            .setTitle("Login")
                            .setMessage("You must be logged in to continue.")
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    dialog.cancel();
                                }
                            }).show();
                }
            }
        });

        checkHistoryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same sign-in check as the join button; check history then fetches tickets by
                // this user's id.
                if (User.getCurrentUser(context) != null && User.getCurrentUser(context).getUserId() != null)
                {
                    Intent checkHistoryIntent = new Intent(context, CheckHistoryActivity.class);
                    checkHistoryIntent.putExtra("restaurant", restaurant);
                    checkHistoryIntent.putExtra("currentBalance", currentBalance);
                    // The cards are copied into an ArrayList so they can go into the intent as a
                    // Serializable extra.
                    ArrayList a = new ArrayList();
                    a.addAll(passportCards);
                    checkHistoryIntent.putExtra("passportCards", a);
                    startActivity(checkHistoryIntent);
                }
                else
                {
                    new AlertDialog.Builder(context)
                            .setTitle("Login")
                            .setMessage("You must be logged in to continue.")
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    dialog.cancel();
                                }
                            }).show();
                }
            }
        });
    }
}
