/*
 * Shows one reward block for a shared restaurant check: the points it is worth, the check subtotal
 * in US dollars, and each guest's equal share of those points with a matching percentage image.
 * onCreate reads the ticket, restaurant and reward block from the launching Intent and binds the
 * views. It then calls setupPageFromCurrentTicket, which calls calculatePoints. The refresh menu
 * item starts refreshTask, which fetches the ticket again over REST off the main thread, then
 * either replaces the ticket field and redraws the page or shows an alert. The task and the
 * activity share ticketReturn, errorMessage and progressDialog through fields.
 */
package com.jalriren.tableup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.RewardBlock;
import com.jalriren.tableup.models.Ticket;
import com.jalriren.tableup.models.TicketReturn;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.wrappers.TicketReturnWrapper;

import java.net.HttpURLConnection;
import java.text.NumberFormat;
import java.util.Locale;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class SpendBlockDetailActivity extends AppCompatActivity {

    /**
     * Taken from the size of the ticket's user list each time the page is set up.
     */
    private Integer numberOfGuests;
    private TextView rewardBlockNameTextView;
    private TextView pointTotalValueTextView;
    private TextView checkSubTotalValueTextView;
    private TextView rewardBlockDescriptionTextView;
    private ImageView percentImageView;
    private TextView percentTextView;
    private TextView sharedPointTextView;
    private Ticket ticket;
    private Restaurant restaurant;
    private RewardBlock rewardBlock;
    private Context context;
    private ProgressDialog progressDialog;
    /**
     * Both are written by refreshTask.doInBackground on a worker thread and read by onPostExecute
     * on the UI thread.
     */
    private TicketReturn ticketReturn;
    private com.jalriren.tableup.models.Error errorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spend_block_detail);
        context = this;

        //get data from previous intent
        Intent intent = getIntent();
        // ticket and rewardBlock are used without null checks in setupPageFromCurrentTicket, so
        // the launching Intent must supply both extras; only restaurant may be absent.
        ticket = (Ticket) intent.getSerializableExtra("ticket");
        restaurant = (Restaurant) intent.getSerializableExtra("restaurant");
        rewardBlock = (RewardBlock) intent.getSerializableExtra("rewardBlock");

        TextView restaurantNameTextView = (TextView) findViewById(R.id.restaurantNameTextView);
        TextView restaurantAddressTextView = (TextView) findViewById(R.id.restaurantAddressTextView);
        LinearLayout restaurantNameLayout = (LinearLayout) findViewById(R.id.restaurantNameLayout);

        //set specific details of this restaurant to textviews
        if (restaurant!=null) {
            restaurantNameTextView.setText(restaurant.getName());
            restaurantAddressTextView.setText(restaurant.getAddress1() + " - " + restaurant.getCityName() + ", " + restaurant.getState());
        } else {
            // With no restaurant extra the whole header is hidden, but INVISIBLE keeps its space
            // in the layout, unlike GONE.
            restaurantAddressTextView.setVisibility(View.INVISIBLE);
            restaurantNameTextView.setVisibility(View.INVISIBLE);
            restaurantNameLayout.setVisibility(View.INVISIBLE);
        }

        rewardBlockNameTextView = (TextView) findViewById(R.id.rewardBlockNameTextView);
        pointTotalValueTextView = (TextView) findViewById(R.id.pointTotalValueTextView);
        checkSubTotalValueTextView = (TextView) findViewById(R.id.checkSubTotalValueTextView);
        rewardBlockDescriptionTextView = (TextView) findViewById(R.id.rewardBlockDescriptionTextView);
        percentImageView = (ImageView) findViewById(R.id.percentImageView);
        percentTextView = (TextView) findViewById(R.id.percentTextView);

        // Must come after the findViewById calls above, because it writes into those view fields.
        setupPageFromCurrentTicket();
    }

    /**
     * Recomputes every ticket-dependent value on the page; it runs once from onCreate and again
     * after each successful refresh.
     */
    void setupPageFromCurrentTicket() {
        numberOfGuests = ticket.getUsers().size();
        rewardBlockNameTextView.setText(rewardBlock.getName());
        // This view is looked up here rather than in onCreate, and calculatePoints writes to it,
        // so calculatePoints must only be called after this line has run.
        sharedPointTextView = (TextView) findViewById(R.id.sharedPointTextView);

        //set the description, total points ,and ticket total
        rewardBlockDescriptionTextView.setText(rewardBlock.getRewardBlockDescription());

        Double calculatedPointValue;
        // For spend-loyalty blocks the points scale with the check; every other type uses the
        // block's fixed point count.
        if (rewardBlock.getRewardBlockType().equals("SPENDLOYALTY")) {
            // The loyalty total is treated as cents: a total of 4550 with multiplier 2 gives 45.5
            // * 2 = 91.0 points.
            calculatedPointValue = ticket.getLoyaltyTotal() / 100.0 * rewardBlock.getMultiplier();
        } else {
            calculatedPointValue = rewardBlock.getPoints().doubleValue();
        }
        // Rounds up, so 45.2 points would show as 46.
        calculatedPointValue = Math.ceil(calculatedPointValue);
        pointTotalValueTextView.setText(String.valueOf(calculatedPointValue.intValue()));

        NumberFormat defaultFormat = NumberFormat.getCurrencyInstance(Locale.US);
        // The same cents value is formatted as dollars, e.g. 4550 becomes "$45.50".
        String stringAmount = defaultFormat.format(ticket.getLoyaltyTotal() / 100.0);

        if(checkSubTotalValueTextView!=null){
            checkSubTotalValueTextView.setText(stringAmount);
        }

        //set the picture and text for points being contributed
        calculatePoints(numberOfGuests, calculatedPointValue);
    }

    /**
     * guests is the ticket's user count; when it is zero, none of the percentage branches below
     * match, so the image and percentage text keep their previous contents.
     */
    void calculatePoints(Integer guests, Double calculatedPointValue) {
        //calculate the current amount of points "put into bucket"
        Double currentUserPoints = calculatedPointValue / guests;
        // Each share is rounded up on its own, so the shares can add up to more than the total: 91
        // points over 2 guests gives 45.5, shown as 46 each.
        currentUserPoints = Math.ceil(currentUserPoints);
        sharedPointTextView.setText("Currently: " + String.valueOf(currentUserPoints.intValue()) + " points");

        //set picture and text for percentage based on guest count
        if (guests == 1) {
            percentImageView.setImageResource(R.drawable.guest_1);
            percentTextView.setText("100%");
        } else if (guests == 2) {
            percentImageView.setImageResource(R.drawable.guest_2);
            percentTextView.setText("50%");
        } else if (guests == 3) {
            percentImageView.setImageResource(R.drawable.guest_3);
            percentTextView.setText("33%");
        } else if (guests == 4) {
            percentImageView.setImageResource(R.drawable.guest_4);
            percentTextView.setText("25%");
        } else if (guests == 5) {
            percentImageView.setImageResource(R.drawable.guest_5);
            percentTextView.setText("20%");
        } else if (guests == 6) {
            percentImageView.setImageResource(R.drawable.guest_6);
            // The fixed percentages are 100 divided by the guest count and rounded, e.g. 100 / 6 =
            // 16.67 shows as 17%.
            percentTextView.setText("17%");
        } else if (guests == 7) {
            percentImageView.setImageResource(R.drawable.guest_7);
            percentTextView.setText("14%");
        } else if (guests == 8) {
            percentImageView.setImageResource(R.drawable.guest_8);
            percentTextView.setText("13%");
        } else if (guests > 8) {
            // Above eight guests no image is shown and the percentage is computed instead: 12
            // guests gives 100 / 12 = 8.33, shown as "8%".
            percentImageView.setImageResource(0);
            percentTextView.setText(Math.round(100.0 / guests) + "%");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_spend_block_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            // A new task object is created on every click because an AsyncTask instance can be
            // executed only once.
            new refreshTask().execute();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reports true only when the response carries a ticketReturn. Every other path reports false,
     * setting errorMessage when the server sent an error or a client error was caught.
     */
    private class refreshTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
            String postUrl = new String();

            postUrl = getString(R.string.api_url_base)+ getString(R.string.api_url_prefix) + "/ticketMobileAPI/getTicketByTicketId";

            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(postUrl);
            // userId is added only when a current user exists, while ticketId is always sent.
            if (User.getCurrentUser(context)!=null) {
                builder.queryParam("userId", User.getCurrentUser(context).getUserId());
            }

            builder.queryParam("ticketId", ticket.getTicketId());

            // Registers the Jackson converter so the JSON response can be mapped to
            // TicketReturnWrapper.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            try
            {   //making the rest call
                TicketReturnWrapper checkReturn = restTemplate.getForObject(builder.build().toUriString(), TicketReturnWrapper.class);
                if (checkReturn!=null)
                {
                    ticketReturn = checkReturn.getTicketReturn();
                    if(ticketReturn!=null)
                    {
                        return true;
                    }
                    else if (checkReturn.getError()!=null)
                    {   //return error message send from api
                        errorMessage = checkReturn.getError();
                        return false;
                    }
                    else {
                        return false;
                    }
                }
                else {
                    return false;
                }
            }
            catch(HttpClientErrorException e)
            {  //returns rest error message
                // For client errors other than 404 this Error object has no message, so
                // onPostExecute falls back to the generic alert text; this branch ends at the
                // final return false.
                errorMessage = new com.jalriren.tableup.models.Error();
                if(e.getStatusCode().value() == HttpURLConnection.HTTP_NOT_FOUND)
                {
                    errorMessage.setMessage("This ticket was not found.");
                }
            }
            catch(Exception e)
            {
                System.out.println(e.getMessage());
                return false;
            }

            return false;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is visible while the
            // request is in progress.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("getting check...");

            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // The dialog is dismissed on every outcome before the result is handled.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            //the result of doInBackground()
            if (result) {
                //refresh the page with the updated ticket
                if (ticketReturn.getTicket() != null){
                    //mark the current user as being on the check
                    User currentUser = User.getCurrentUser(context);
                    // The current user is marked as being on the check only when a ticket actually
                    // came back.
                    if (currentUser != null) {
                        currentUser.setUserOnCheck(true);
                    }
                    // The field is replaced before the redraw, so guest count, points and subtotal
                    // all reflect the fetched ticket; a successful response without a ticket
                    // leaves the page unchanged.
                    ticket = ticketReturn.getTicket();
                    setupPageFromCurrentTicket();
                }
            } else {
                //show the proper error message
                if (!isFinishing() && errorMessage != null && !TextUtils.isEmpty(errorMessage.getMessage())) {
                    // Shows the message from the server or the 404 handler when it is present and
                    // non-empty; the isFinishing check avoids opening a dialog on an activity that
                    // is closing.
                    new AlertDialog.Builder(context)
                            .setTitle("There was a problem")
                            .setMessage(errorMessage.getMessage())
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            }).show();
                } else if (!isFinishing()) {
                    // Generic fallback used when no usable error message was captured.
                    new AlertDialog.Builder(context)
                            .setTitle("There was a problem")
                            .setMessage("Something went wrong.  Please try again.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Cancelling only closes the alert; no retry is started.
                                    dialog.cancel();
                                }
                            }).show();
                }
            }
        }
    }
}
