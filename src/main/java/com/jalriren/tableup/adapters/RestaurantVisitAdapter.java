/*
 * Feeds a RecyclerView from one mixed list of restaurant visits and user activities, and picks a
 * card layout for each entry by its exact runtime class. getItemViewType maps each entry to a type
 * code, onCreateViewHolder inflates the matching card and holder, and onBindViewHolder casts the
 * entry at that position, fills the holder's views and stores the entry on the holder. The
 * holders' click listeners read that stored entry, so a click only works after binding. Visit
 * cards open a web page or the restaurant screen directly, while activity cards first fetch the
 * restaurant over HTTP in a background task.
 */
package com.jalriren.tableup.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.jalriren.tableup.R;
import com.jalriren.tableup.RestaurantActivity;
import com.jalriren.tableup.WebActivity;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.RestaurantVisit;
import com.jalriren.tableup.models.UserActivity;
import com.jalriren.tableup.models.wrappers.RestaurantSingleWrapper;
import com.jalriren.tableup.services.FontService;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Custom RecyclerView.Adapter
 */
public class RestaurantVisitAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used for resource strings, fonts, dialogs and starting activities; click paths cast it to
     * Activity, so anything else throws ClassCastException there.
     */
    private Context context;

    /**
     * Codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; the -1 fallback matches neither.
     */
    private static final int TYPE_VISIT = 1;
    private static final int TYPE_ACTIVITY = 2;

     /**
      * Kept by reference as passed in; entries must be exactly RestaurantVisit or UserActivity,
      * since subclasses fail the getClass comparison.
      */
     private List<Object> validActivities;

    public RestaurantVisitAdapter(List<Object> validActivities, Context context) {
        this.validActivities = validActivities;
        this.context = context;
    }

    /**
     * The visit field is filled by onBindViewHolder and read by the click listener, so it must be
     * bound before any click.
     */
    public class RestaurantVisitListViewHolder extends RecyclerView.ViewHolder {

        RestaurantVisit visit;
        TextView nameTextView;
        TextView visitDateTextView;
        TextView balanceTextView;
        ImageView primaryImageView;
        TextView feedbackPointsTextView;
        TextView feedbackTextView;
        ImageView feedbackCompletedImage;

        public RestaurantVisitListViewHolder(View itemView) {
            super(itemView);
            nameTextView = (TextView)itemView.findViewById(R.id.name);
            visitDateTextView = (TextView)itemView.findViewById(R.id.visitDate);
            balanceTextView = (TextView)itemView.findViewById(R.id.balance);

            feedbackPointsTextView = (TextView)itemView.findViewById(R.id.feedbackPointsTextView);
            feedbackTextView = (TextView)itemView.findViewById(R.id.feedbackTextView);
            primaryImageView = (ImageView)itemView.findViewById(R.id.primaryImage);
            feedbackCompletedImage = (ImageView)itemView.findViewById(R.id.feedbackCompletedImage);


            // The font is loaded per holder and handed to FontService for the feedback view;
            // binding only ever sets that view invisible again, never visible.
            Typeface font = FontService.getTypeface(context, "fonts/fontawesome-webfont.ttf");
            FontService.markAsIconContainer(itemView.findViewById(R.id.feedbackTextView), font);

            feedbackTextView.setVisibility(View.INVISIBLE);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = (Activity) context;

                    String baseUrl = context.getString(R.string.api_url_base) + context.getString(R.string.api_url_prefix);


                    // The wait-list id is checked first, so a visit with both a positive wait-list
                    // id and a positive reservation id opens the "/rwl/" page; null or zero ids
                    // fall through. Both web branches need a non-null unique id for toString.
                    if (visit.getRwlId() != null && visit.getRwlId() > 0) {
                        String dispatchUrl = baseUrl + "/rwl/" + visit.getUniqueId().toString();
                        Intent i = new Intent(context, WebActivity.class);
                        // CLEAR_TOP: if a WebActivity is already in the task, the activities above
                        // it are finished and that instance receives the intent.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("url", dispatchUrl);
                        context.startActivity(i);
                    }else if (visit.getReservationId() != null && visit.getReservationId() > 0) {
                        String dispatchUrl2 = baseUrl + "/rr/" + visit.getUniqueId().toString();
                        Intent i = new Intent(context, WebActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("url", dispatchUrl2);
                        context.startActivity(i);
                    }
                    else {
                        // Plain visits open the restaurant screen with the restaurant, visit id
                        // and any feedback as extras.
                        Intent intent = new Intent(activity, RestaurantActivity.class);
                        intent.putExtra("restaurant", visit.getRestaurant());
                        intent.putExtra("visitId", visit.getVisitId());
                        intent.putExtra("feedback", visit.getFeedback());
                        context.startActivity(intent);
                    }
                }
            });

        }
    }

    /**
     * The userActivity field is set during binding and read on click.
     */
    public class RestaurantUserActivityListViewHolder extends RecyclerView.ViewHolder {

        UserActivity userActivity;
        TextView nameTextView;
        TextView activityDateTextView;
        TextView activityTextView;
        ImageView primaryImageView;

        public RestaurantUserActivityListViewHolder(View itemView) {
            super(itemView);
            nameTextView = (TextView)itemView.findViewById(R.id.name);
            activityDateTextView = (TextView)itemView.findViewById(R.id.activityDate);
            activityTextView = (TextView)itemView.findViewById(R.id.activityTextView);
            primaryImageView = (ImageView)itemView.findViewById(R.id.primaryImage);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Group activities do nothing on click; for the others each click builds a new
                    // task, because an AsyncTask can only execute once.
                    if(!userActivity.isGroupType()) {
                        new getRestaurantByIdTask(userActivity.getRestaurantId()).execute();
                    }
                }
            });

        }
    }

    /**
     * doInBackground stores the fetched restaurant in a field, and onPostExecute reads it on the
     * UI thread after the background step finishes.
     */
    public class getRestaurantByIdTask extends AsyncTask<Void, Void, Boolean> {

        private final Integer mRestaurantId;
        private Restaurant restaurant;

        getRestaurantByIdTask(Integer restaurantId) {
            mRestaurantId = restaurantId;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // For restaurant id 42 the request is base + prefix +
            // "/restaurantNativeMobileAPI/getRestaurantById?restaurantId=42".
            String uri = context.getString(R.string.api_url_base)+context.getString(R.string.api_url_prefix)+"/restaurantNativeMobileAPI/getRestaurantById";

            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(uri);
            // The id must be non-null, or toString throws before the request is built.
            uriBuilder.queryParam("restaurantId", mRestaurantId.toString());
            // Add the JSON message converter
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            // call the getRestaurantById web service and return success or failure.
            try {
                // GET the URI and map the JSON body onto the wrapper. A null wrapper counts as
                // failure, and any network or parsing exception is printed and also ends in false.
                RestaurantSingleWrapper wrapper = restTemplate.getForObject(uriBuilder.build().toUriString(), RestaurantSingleWrapper.class);
                if(wrapper != null) {
                    restaurant = wrapper.getRestaurant();
                    return true;
                }
                else {
                    return false;
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // True only when a wrapper came back; its restaurant is passed on even if the wrapper
            // held none.
            if (success) {
                Activity activity = (Activity) context;
                Intent intent = new Intent(activity, RestaurantActivity.class);
                intent.putExtra("restaurant", restaurant);
                context.startActivity(intent);
            } else {
                // On failure a dialog with a single OK button is shown, and that button cancels
                // it.
                new AlertDialog.Builder(context)
                        .setTitle("There was a problem")
                        .setMessage("Something went wrong.  Please try again.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public int getItemCount() {
        // One row per list entry.
        return validActivities.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Switches on the holder's type, which matches this position because the holder was
        // created for the type getItemViewType returned here.
        switch(viewHolder.getItemViewType()) {
            case TYPE_VISIT:
                RestaurantVisitListViewHolder vhVisit = (RestaurantVisitListViewHolder) viewHolder;
                RestaurantVisit visit = (RestaurantVisit)validActivities.get(i);
                vhVisit.visit = visit;

                //Set name text
                vhVisit.nameTextView.setText(visit.getRestaurant().getName());

                //Set visit date
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                // Two-digit month and day plus four-digit year, slash separated, always in US
                // locale whatever the device's setting.
                vhVisit.visitDateTextView.setText(sdf.format(visit.getDateCreated()));

                vhVisit.primaryImageView.setTag(visit.getRestaurant().getRestaurantId());
                vhVisit.primaryImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // hidden unless feedback has been given
                vhVisit.feedbackCompletedImage.setVisibility(View.INVISIBLE);

                vhVisit.primaryImageView.setTag(visit.getRestaurant().getRestaurantId());
                // Ion shows the placeholder drawable until the restaurant's primary photo has
                // loaded into the view.
                Ion.with(vhVisit.primaryImageView)
                        .placeholder(R.drawable.placeholder)
                        .load(visit.getRestaurant().getPrimaryPhotoURL());

            // Points show only when positive; null or zero clears the text so a recycled card
            // keeps no stale value. The wait-list and reservation branches below may overwrite it.
            if (visit.getPoints() != null && visit.getPoints() > 0) {
                vhVisit.balanceTextView.setText(String.format("You Earned %d Points", visit.getPoints()));
            } else {
                vhVisit.balanceTextView.setText("");

            }

            // Because the completed image is reset to invisible earlier in each bind, only cards
            // whose visit has feedback show it.
            if (visit.getFeedback() != null) {
                // Show completed image
                vhVisit.feedbackCompletedImage.setVisibility(View.VISIBLE);
                vhVisit.feedbackTextView.setVisibility(View.INVISIBLE);
            }

            // Null-checked before unboxing the Boolean; with feedback active and 50 points
            // configured, the text reads "50 Points".
            if (visit.getRestaurant().getConnectionFeedbackActive() != null &&
                    visit.getRestaurant().getConnectionFeedbackActive() &&
                    visit.getRestaurant().getConnectionFeedbackPoints() != null) {

                vhVisit.feedbackPointsTextView.setText(visit.getRestaurant().getConnectionFeedbackPoints() + " Points");
            } else {
                vhVisit.feedbackPointsTextView.setText("");
            }
            // Reset to visible on every bind because the reservation branch sets it GONE on a
            // holder that may be reused.
            vhVisit.feedbackPointsTextView.setVisibility(View.VISIBLE);

            // Same precedence as the click handler: wait-list text wins over reservation text, and
            // both replace the points text.
            if (visit.getRwlId() != null && visit.getRwlId() > 0) {
                vhVisit.balanceTextView.setText("Currently on Wait List");
            } else if (visit.getReservationId() != null && visit.getReservationId() > 0){

                vhVisit.feedbackPointsTextView.setVisibility(View.GONE);
                // Unlike the date above, these formatters use the device's default locale; a party
                // of 4 at 7:30 in the evening yields "4 Guests at 7:30PM on" followed by the
                // formatted date, in an English locale.
                SimpleDateFormat formatter = new SimpleDateFormat("MMM. d, yyyy");
                SimpleDateFormat formatter2 = new SimpleDateFormat("h:mma");
                String reservationDate = formatter.format(visit.getReservationDate());
                String reservationTime = formatter2.format(visit.getReservationDate());

                vhVisit.balanceTextView.setText("Upcoming Reservation:\n"  + visit.getNumberInParty() + " Guests at " + reservationTime +" on " + reservationDate );

            }

            // The hide-host flag hides the balance line whatever it holds: points, wait-list or
            // reservation text.
            if (visit.getRestaurant().getIsHideHostInfo() != null && visit.getRestaurant().getIsHideHostInfo()) {
                vhVisit.balanceTextView.setVisibility(View.INVISIBLE);
            } else {
                vhVisit.balanceTextView.setVisibility(View.VISIBLE);
            }


                break;

            case TYPE_ACTIVITY:
                RestaurantUserActivityListViewHolder vhActivity = (RestaurantUserActivityListViewHolder) viewHolder;

                UserActivity userActivity = (UserActivity)validActivities.get(i);
                vhActivity.userActivity = userActivity;


                // Group activities show a blank name, the app's built-in photo and the
                // description, and their click does nothing.
                if(userActivity.isGroupType()) {
                    // group activities have no restaurant, so use the app's own photo
                    vhActivity.nameTextView.setText("");
                    SimpleDateFormat sdfGroup = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                    vhActivity.activityDateTextView.setText(sdfGroup.format(userActivity.getDateCreated()));

                    vhActivity.primaryImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    vhActivity.primaryImageView.setImageResource(R.drawable.appprimaryphoto);

                    vhActivity.activityTextView.setText(userActivity.getActivityDescription());

                } else {
                    // Restaurant activities mirror the visit card: name, US-format date and the
                    // restaurant photo loaded through Ion.
                    vhActivity.nameTextView.setText(userActivity.getRestaurantName());
                    //Set visit date
                    SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                    vhActivity.activityDateTextView.setText(sdf2.format(userActivity.getDateCreated()));

                    vhActivity.primaryImageView.setTag(userActivity.getRestaurantId());
                    vhActivity.primaryImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    vhActivity.primaryImageView.setTag(userActivity.getRestaurantId());
                    Ion.with(vhActivity.primaryImageView)
                            .placeholder(R.drawable.placeholder)
                            .load(userActivity.getRestaurantPrimaryPhotoURL());

                    vhActivity.activityTextView.setText(userActivity.getActivityDescription());
                }
                break;

        }
    }

    @Override
    public int getItemViewType(int position) {
        // The position must lie within the list; null entries and any other class fall through to
        // -1.
        Object listObj = validActivities.get(position);

        if(listObj != null) {
            if (listObj.getClass() == RestaurantVisit.class) {
                return TYPE_VISIT;
            } else if (listObj.getClass() == UserActivity.class) {
                return TYPE_ACTIVITY;
            }
        }
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflating with the parent but not attaching lets the card take its layout params while
        // RecyclerView does the attaching itself.
        switch (viewType) {
            case TYPE_VISIT:
                View itemView1 = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.restaurant_visit_card_layout, viewGroup, false);
                return new RestaurantVisitListViewHolder(itemView1);

            case TYPE_ACTIVITY:
                View itemView2 = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.user_activity_card_layout, viewGroup, false);

                return new RestaurantUserActivityListViewHolder(itemView2);


        }
        // Reached for any view type other than the two codes.
        return null;
    }

}
