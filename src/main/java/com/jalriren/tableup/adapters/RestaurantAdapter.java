/*
 * Feeds a RecyclerView with restaurant cards, plus an optional header row holding a view-check
 * button and an optional footer row holding a view-more button. How each card is drawn and what a
 * tap does both depend on the type of the selected AppOption: loyalty, order, location, visit-us
 * or Untappd. A tap may open another activity, show a dialog or start one of two AsyncTasks. Those
 * tasks store results in adapter fields from the background thread and read them back in
 * onPostExecute on the main thread. The view-more footer pages through results by moving the
 * shared RestaurantParameter offset in steps of 20 and appending each fetched page.
 */
package com.jalriren.tableup.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.koushikdutta.ion.Ion;
import com.jalriren.tableup.CheckDetailActivity;
import com.jalriren.tableup.ChooseReservationDate;
import com.jalriren.tableup.JoinWaitListActivity;
import com.jalriren.tableup.LoginActivity;
import com.jalriren.tableup.ProfileActivity;
import com.jalriren.tableup.R;
import com.jalriren.tableup.RestaurantActivity;
import com.jalriren.tableup.RestaurantLoyaltyActivity;
import com.jalriren.tableup.VisitUsActivity;
import com.jalriren.tableup.WebActivity;
import com.jalriren.tableup.models.AppOption;
import com.jalriren.tableup.models.DiningOption;
import com.jalriren.tableup.models.POSMenu;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.RestaurantParameter;
import com.jalriren.tableup.models.Ticket;
import com.jalriren.tableup.models.TicketReturn;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.wrappers.POSMenusWrapper;
import com.jalriren.tableup.models.wrappers.RestaurantReturnWrapper;
import com.jalriren.tableup.services.FontService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Rows are laid out as an optional header at position 0, then one card per restaurant, then an
 * optional footer. getItemCount, getItemViewType and onBindViewHolder must agree on that layout.
 */
public class RestaurantAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    /**
     * Used to inflate nothing but to start activities, build dialogs, read string resources and
     * look up the current User. The header's click handler casts it to Activity, so it must be an
     * Activity when that button is tapped.
     */
    private Context context;
    private Boolean isDineIn;

    /**
     * Backing list for the cards. The view-more task appends to it in place, so the caller's list
     * object grows too.
     */
    private List<Restaurant> restaurants;
    /**
     * Last page fetched by the view-more task. It is written in doInBackground and appended to
     * restaurants in onPostExecute.
     */
    private List<Restaurant> restaurantsReturn;
    /**
     * Total count reported by the server. It is compared against restaurants.size() to decide
     * whether the footer stays.
     */
    private Integer restaurantsCount;

    /**
     * Menus from the last POS menu fetch. They are written on the background thread and read in
     * onPostExecute and getAvailablePOSMenusForDiningOption.
     */
    private List<POSMenu> posMenus;
    /**
     * Filled with the currently available menus in onPostExecute. The click handler replaces it
     * with a new empty list before each fetch so it starts empty.
     */
    private List<POSMenu> availablePOSMenus;

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int HEADER_VIEW = 0;
    private static final int FOOTER_VIEW = 1;
    private static final int ITEM_VIEW = 2;

    /**
     * These two flags decide whether the footer and header rows exist. The view-more task rewrites
     * showViewMoreButton after each page.
     */
    private boolean showViewMoreButton;
    private boolean showViewCheckButton;

    /**
     * Passed on to RestaurantActivity and read by the header's view-check button for its ticket,
     * balance and passport cards.
     */
    private TicketReturn currentTicketReturn;

    private GoogleApiClient googleApiClient;
    private Location lastLocation;
    private AppOption selectedAppOption;

    private DiningOption selectedDiningOption;
    /**
     * Shared by both AsyncTasks. Each onPreExecute replaces it, and the matching onPostExecute
     * dismisses whichever dialog it then holds.
     */
    private ProgressDialog progressDialog;

    /**
     * All values are kept by reference; none are copied.
     */
    public RestaurantAdapter(List<Restaurant> restaurants, TicketReturn currentTicketReturn,
            boolean showViewCheckButton, boolean showViewMoreButton, Location lastLocation, AppOption selectedAppOption,
            Context context){
        this.restaurants = restaurants;
        this.context = context;
        this.showViewMoreButton = showViewMoreButton;
        this.showViewCheckButton = showViewCheckButton;
        this.lastLocation = lastLocation;
        this.currentTicketReturn = currentTicketReturn;
        this.selectedAppOption = selectedAppOption;
    }

    @Override
    public int getItemCount() {
        // Each shown button adds one row. For example, 10 restaurants with both buttons give 12
        // rows (header 0, cards 1 to 10, footer 11), and with only the footer they give 11.
        if (showViewMoreButton && showViewCheckButton){
            return this.restaurants.size() + 2;
        } else if (!showViewCheckButton && !showViewMoreButton){
            return this.restaurants.size();
        } else {
            return this.restaurants.size() + 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try{
            // If the item view type is set as restaurant list item
            if(holder instanceof RestaurantListViewHolder){
                RestaurantListViewHolder nItem = (RestaurantListViewHolder) holder;

                Restaurant restaurant = null;

                // In case of view check button, take index -1 to get the correct restaurant entry
                if (showViewCheckButton){
                    // Example: with the header shown, position 1 binds restaurants.get(0).
                    restaurant = restaurants.get(position - 1);
                } else {
                    restaurant = restaurants.get(position);
                }

                // The click listener is attached once, in the holder constructor, and reads this
                // field. Setting it here makes a recycled holder act on the restaurant it now
                // shows.
                nItem.restaurant = restaurant;

                nItem.nameTextView.setText(restaurant.getName());
                nItem.cuisineTextView.setText(restaurant.getAddress1() + ", - " + restaurant.getCityName() + ", " + restaurant.getState());

                Double distance = restaurant.getDistance();
                if (distance != null) {
                    // The distance is rounded to two decimals, so 3.456 is shown as "3.46 mi".
                    nItem.distanceTextView.setText(String.format("%.2f mi", distance));
                }

                // Holders are recycled, so these are reset on every bind. Without the reset, a
                // badge made visible for an earlier restaurant would stay on this card.
                nItem.notAvailableImage.setVisibility(View.INVISIBLE);
                nItem.isRewardsTextView.setVisibility(View.INVISIBLE);
                nItem.primaryImageView.setScaleType(ImageView.ScaleType.FIT_XY);

                nItem.primaryImageView.setTag(restaurant.getRestaurantId());

                // Ion loads the photo into the view asynchronously and shows the placeholder
                // drawable until it arrives.
                Ion.with(nItem.primaryImageView)
                        .placeholder(R.drawable.placeholder)
                        .load(restaurant.getPrimaryPhotoURL());

                Boolean isOpen = restaurant.getIsOpen();

                // The wait estimate and clock icon appear only in visit-us mode, for an open
                // restaurant that does not hide host info. Every other path hides both, which also
                // clears state left by a recycled holder.
                if (selectedAppOption.getAppOptionType() == AppOption.AppOptionType.AppOptionTypeVisitUs){
                    if (isOpen != null && isOpen) {
                        if(restaurant.getIsHideHostInfo() != null && restaurant.getIsHideHostInfo()) {
                            nItem.kitchenTimesTextView.setVisibility(View.INVISIBLE);
                            nItem.clockPinTextView.setVisibility(View.INVISIBLE);

                        } else {
                            nItem.kitchenTimesTextView.setVisibility(View.VISIBLE);
                            nItem.clockPinTextView.setVisibility(View.VISIBLE);
                            nItem.kitchenTimesTextView.setText(restaurant.calculatedEstimatedWait());
                            nItem.kitchenTimesTextView.setTextColor(context.getResources().getColor(R.color.success_font_color));
                        }
                    } else {
                        nItem.kitchenTimesTextView.setVisibility(View.INVISIBLE);
                        nItem.clockPinTextView.setVisibility(View.INVISIBLE);
                    }
                } else {
                    nItem.kitchenTimesTextView.setVisibility(View.INVISIBLE);
                    nItem.clockPinTextView.setVisibility(View.INVISIBLE);
                }

                // In loyalty or order mode, a card whose matching feature flag is null or false
                // gets the not-available image. A tap on such a card does nothing, because the
                // click handler checks the same flag.
                if (selectedAppOption.getAppOptionType() == AppOption.AppOptionType.AppOptionTypeLoyalty) {
                    if(restaurant.getIsLoyaltyProgramEnabled() != null && restaurant.getIsLoyaltyProgramEnabled()) {
                        nItem.notAvailableImage.setVisibility(View.INVISIBLE);
                    }
                    else {
                        nItem.notAvailableImage.setVisibility(View.VISIBLE);
                    }
                }

                if (selectedAppOption.getAppOptionType() == AppOption.AppOptionType.AppOptionTypeOrder) {
                    if(restaurant.getIsOnlineOrderingEnabled() != null && restaurant.getIsOnlineOrderingEnabled()) {
                        nItem.notAvailableImage.setVisibility(View.INVISIBLE);
                    }
                    else {
                        nItem.notAvailableImage.setVisibility(View.VISIBLE);
                    }
                }
            } else if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder nHeader = (HeaderViewHolder) holder;
            } else if (holder instanceof FooterViewHolder) {
                FooterViewHolder nFooter = (FooterViewHolder) holder;
            }
        } catch (Exception e){
            // Any exception while binding is printed and swallowed, so that row stays as it was
            // and the list keeps drawing.
            e.printStackTrace();
        }

    }

    @Override
    public int getItemViewType(int position) {
        // The header check comes first, so position 0 with the header shown is never treated as a
        // card.
        if (showViewCheckButton){
            if (position == 0){
                return HEADER_VIEW;
            }
        }
        // The footer is always the last row, after the optional header and all restaurants
        if(showViewMoreButton && position == getItemCount() - 1) {
            return FOOTER_VIEW;
        }
        return ITEM_VIEW;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type gets its own layout. Any type other than footer or header falls through
        // to a restaurant card.
        if(viewType == FOOTER_VIEW) {
            View itemView = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.restaurant_list_footer, parent, false);
            return new FooterViewHolder(itemView);
        } else if (viewType == HEADER_VIEW){
            View itemView = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.restaurant_list_header, parent, false);
            return new HeaderViewHolder(itemView);
        }

        View itemView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.restaurant_list_card_layout, parent, false);

        return new RestaurantListViewHolder(itemView);
    }

    /**
     * Holds the card's views and the restaurant bound to it. Its constructor wires the tap routing
     * for the card.
     */
    public class RestaurantListViewHolder extends RecyclerView.ViewHolder{
        protected TextView nameTextView;
        protected TextView cuisineTextView;
        protected TextView distanceTextView;
        protected TextView kitchenTimesTextView;
        protected ImageView primaryImageView;
        protected TextView isRewardsTextView;
        protected TextView clockPinTextView;
        protected ImageView notAvailableImage;

        /**
         * Set on every bind by onBindViewHolder and read in the click listener below.
         */
        protected Restaurant restaurant;

        public RestaurantListViewHolder(View v) {
            super(v);
            nameTextView = v.findViewById(R.id.name);
            cuisineTextView = v.findViewById(R.id.cuisine);
            distanceTextView = v.findViewById(R.id.distance);
            kitchenTimesTextView = v.findViewById(R.id.kitchenTimes);
            primaryImageView = v.findViewById(R.id.primaryImage);
            isRewardsTextView = v.findViewById(R.id.rewardsPin);
            clockPinTextView = v.findViewById(R.id.clockPin);
            notAvailableImage = v.findViewById(R.id.notAvailableImage);

            // The clock and rewards pins display glyphs from the icon font, so the typeface is
            // applied to them once, when the holder is created.
            Typeface fontAwesomeTypeface = FontService.getTypeface(context, "fonts/fontawesome-webfont.ttf");
            FontService.markAsIconContainer(v.findViewById(R.id.clockPin), fontAwesomeTypeface);
            FontService.markAsIconContainer(v.findViewById(R.id.rewardsPin), fontAwesomeTypeface);

            // Only the branch for the current app option runs, and option types not listed here
            // leave the tap with no effect.
            v.setOnClickListener(view -> {
                // Route the tap according to the selected app option
                if (selectedAppOption.getAppOptionType() == AppOption.AppOptionType.AppOptionTypeLoyalty) {
                    // Loyalty mode opens the loyalty screen only when the program flag is true.
                    // Null and false both do nothing.
                    if(restaurant.getIsLoyaltyProgramEnabled() != null && restaurant.getIsLoyaltyProgramEnabled()) {
                        Intent intent = new Intent(context, RestaurantLoyaltyActivity.class);
                        intent.putExtra("restaurant", restaurant);
                        context.startActivity(intent);
                    }
                } else if (selectedAppOption.getAppOptionType() == AppOption.AppOptionType.AppOptionTypeOrder) {
                    if(restaurant.getIsOnlineOrderingEnabled() != null && restaurant.getIsOnlineOrderingEnabled()) {
                        // A fresh list is made before the task runs, because onPostExecute adds to
                        // it and expects it to be non-null and empty.
                        availablePOSMenus = new ArrayList<>();
                        new getPOSMenusForRestaurant(restaurant).execute();
                    }
                }  else if (selectedAppOption.getAppOptionType() == AppOption.AppOptionType.AppOptionTypeLocation) {
                    // Location mode always opens the restaurant screen and also passes the current
                    // ticket return.
                    Intent intent = new Intent(context, RestaurantActivity.class);
                    intent.putExtra("restaurant", restaurant);
                    intent.putExtra("currentTicketReturn", currentTicketReturn);
                    context.startActivity(intent);
                } else if (selectedAppOption.getAppOptionType() == AppOption.AppOptionType.AppOptionTypeVisitUs) {
                     // The card goes to VisitUsActivity when either in-app reservation flag is
                     // true, or when an external reservations URL exists and host info is not
                     // hidden. Otherwise the tap is handled here directly. These Boolean
                     // comparisons unbox, so the flags read here need non-null values.
                     if (restaurant.getIsUserOnlineReservationsEnabled() != true && restaurant.getIsAdvancedOnlineReservationEnabled() != true &&
                      ((restaurant.getExternalReservationsURL() == null || restaurant.getExternalReservationsURL().length() <= 0) || restaurant.getIsHideHostInfo() == true) ) {
                        // With no in-app reservations available, a restaurant that hides host info
                        // follows the reservation path, and one that shows host info follows the
                        // wait-list path.
                        if(restaurant.getIsHideHostInfo()) {
                            makeReservationLogic(restaurant);
                        } else {
                            joinWaitlistLogic(restaurant);
                        }
                    } else {
                        Intent intent = new Intent(context, VisitUsActivity.class);
                        intent.putExtra("restaurant", restaurant);
                        context.startActivity(intent);
                    }
                } else if (selectedAppOption.getAppOptionType() == AppOption.AppOptionType.AppOptionTypeUntapped) {
                     // An empty or missing Untappd address shows a dialog instead of opening a
                     // page.
                     if (restaurant.getUntappdURL() == null || restaurant.getUntappdURL().length() <= 0) {
                        new AlertDialog.Builder(context)
                                .setTitle("Currently Unavailable")
                                .setMessage("Currently Unavailable")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .show();
                    } else {
                        String url = "http://" + restaurant.getUntappdURL();
                        Intent intent = new Intent(context, WebActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("url", url);
                        context.startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Header row shown when showViewCheckButton is set. Its button opens the check detail for
     * currentTicketReturn.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder{
        Button viewCheckButton;

        public HeaderViewHolder(View view) {
            super(view);
            viewCheckButton = view.findViewById(R.id.viewCheckButton);

            viewCheckButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This cast needs the adapter's context to be an Activity.
                    Activity a = (Activity)context;
                    Intent intent = new Intent(a, CheckDetailActivity.class);

                    intent.putExtra("ticket", currentTicketReturn.getTicket());
                    intent.putExtra("currentBalance", currentTicketReturn.getCurrentBalance());

                    // The passport cards are copied into an ArrayList so the list can go through
                    // the Serializable overload of putExtra.
                    ArrayList passportCardArrayList = new ArrayList<>();
                    passportCardArrayList.addAll(currentTicketReturn.getPassportCards());
                    intent.putExtra("passportCards", passportCardArrayList);

                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Footer row whose button asks the server for the next page of restaurants.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder {
        Button viewMoreButton;

        public FooterViewHolder(View view) {
            super(view);
            viewMoreButton = view.findViewById(R.id.viewMoreButton);

            viewMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The offset moves forward by one page of 20 before the fetch. For example, 0
                    // becomes 20, and if the fetch fails onPostExecute moves it back to 0.
                    RestaurantParameter.getInstance().setOffset(RestaurantParameter.getInstance().getOffset() + 20);
                    new LongRunningGetRestaurants().execute();
                }
            });
        }
    }

    /**
     * Fetches one page of restaurants at the current shared offset, appends it to the list and
     * decides whether the footer should stay.
     */
    private class LongRunningGetRestaurants extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... arg0) {

            // No URI template variables are used, so this map stays empty.
            HashMap<String,String> vars = new HashMap<String,String>();
            String baseURL = context.getString(R.string.api_url_base);
            String apiURLPrefix = context.getString(R.string.api_url_prefix);
            String routeURL = "/mobile/native/restaurants";

            String url = baseURL + apiURLPrefix + routeURL;

            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);

            // The query always asks for the reduced, wait-list-only form with a total count,
            // limited to the app's group id.
            builder.queryParam("offset", RestaurantParameter.getInstance().getOffset());
            builder.queryParam("reduced", true);
            builder.queryParam("waitListOnly", true);


            builder.queryParam("groupId", context.getString(R.string.group_id));
            builder.queryParam("withCount", true);

            // Latitude and longitude are sent only when a location is known, so without one the
            // server gets no position.
            if (lastLocation != null){
                builder.queryParam("lat", lastLocation.getLatitude());
                builder.queryParam("long", lastLocation.getLongitude());
            }

            // The Jackson converter lets getForObject turn the JSON body into a
            // RestaurantReturnWrapper.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            // Any failure, including a network error or a bad body, returns false. onPostExecute
            // then rolls the offset back.
            try {
                RestaurantReturnWrapper payload = restTemplate.getForObject(builder.build().toUriString(), RestaurantReturnWrapper.class, vars);
                if (payload != null) {
                    restaurantsReturn = payload.getRestaurantReturn().getRestaurants();
                    restaurantsCount = payload.getRestaurantReturn().getTotalCount();
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            // A new dialog replaces whatever the shared field held, and onPostExecute dismisses
            // this one.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Fetching Restaurants...");
            if (progressDialog!=null) {progressDialog.show();}
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // This runs on the main thread, so touching the list and calling notifyDataSetChanged
            // here is allowed.
            if (progressDialog!=null) {progressDialog.dismiss();}

            if (result) {
                // This checks the list as it was before this page is appended.
                if (restaurants!=null && restaurants.size()==0) {

                    Toast restaurantToast = Toast.makeText(context, "There are currently no restaurants near you.  Please check back soon!", Toast.LENGTH_LONG);
                    TextView restaurantView = new TextView(context);
                    restaurantView.setBackgroundColor(Color.DKGRAY);
                    restaurantView.setTextColor(Color.WHITE);
                    restaurantView.setTextSize(30);
                    restaurantView.setTypeface(Typeface.create("serif", Typeface.BOLD));
                    restaurantView.setPadding(10, 10, 10, 10);
                    restaurantView.setText("There are currently no deals available.  Please check back soon!");
                    restaurantToast.setView(restaurantView);
                    restaurantToast.show();
                }

                // restaurantsReturn was set in doInBackground, and only a true result reaches this
                // line.
                restaurants.addAll(restaurantsReturn);

                // The footer stays while fewer rows are loaded than the server's total. For
                // example, 40 loaded of 55 keeps it, and 60 of 60 removes it.
                if (restaurants.size() < restaurantsCount) {
                    showViewMoreButton = true;
                } else {
                    showViewMoreButton = false;
                }
                // A full refresh is needed because the row count can change by a whole page plus
                // the footer.
                notifyDataSetChanged();
            } else {
                // the page was not shown: the next tap asks for it again
                RestaurantParameter.getInstance().setOffset(RestaurantParameter.getInstance().getOffset() - 20);
            }
        }
    }

    /**
     * Decides how to reserve. In-app reservations go through login and phone verification to the
     * date picker, an external link opens in WebActivity, and anything else gets a dialog.
     */
    private void makeReservationLogic(Restaurant restaurant) {
        // Either in-app reservation flag being true takes this branch before any external link is
        // considered.
        if (restaurant.getIsUserOnlineReservationsEnabled() == true || restaurant.getIsAdvancedOnlineReservationEnabled() == true) {

            // Check user is logged in
            if (User.getCurrentUser(context) != null && User.getCurrentUser(context).getUserId() != null) {

                // Check phone number is verified
                if (!User.getCurrentUser(context).getPhoneNumberVerified()) {

                    Intent intent = new Intent(context, ProfileActivity.class);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, ChooseReservationDate.class);
                    intent.putExtra("restaurant", restaurant);
                    context.startActivity(intent);
                }
            } else {
                // A user who is not logged in is sent to login, and no restaurant is passed along.
                Intent intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
            }
        } else if (restaurant.getExternalReservationsURL() != null && restaurant.getExternalReservationsURL().length() > 0) {
            if (restaurant.getIsExternalOrdering() != null && restaurant.getIsExternalOrdering() && restaurant.getExternalOrderingURL() != null && restaurant.getExternalOrderingURL().length() > 0) {
                String url = "http://" + restaurant.getExternalOrderingURL();
                Intent intent = new Intent(context, WebActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("url", url);
                context.startActivity(intent);
            } else if (restaurant.getExternalReservationsURL() != null && restaurant.getExternalReservationsURL().length() > 0) {
                String url = "http://" + restaurant.getExternalReservationsURL();
                Intent intent = new Intent(context, WebActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("url", url);
                context.startActivity(intent);
            }
        } else {
            // The final fallback when the restaurant offers neither in-app nor external
            // reservations.
            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setTitle("Visit The Restaurant")
                    .setMessage("Currently, joining the wait list is not available. Please stop by the restaurant.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .show();
        }

    }

    /**
     * Handles a wait-list tap. A closed kitchen, no current wait, or wait-list joining being
     * switched off each get a dialog. Otherwise the user goes through login and phone checks to
     * JoinWaitListActivity.
     */
    private void joinWaitlistLogic(final Restaurant restaurant) {

        if (restaurant.getIsOpen() != null && restaurant.getIsOpen()) {

            // A null wait and a zero wait both count as having no wait. For example, an estimate
            // of 0 shows the "Currently No Wait" dialog instead of the join flow.
            Boolean waitTimeNonZero = true;

            if (restaurant.getEstimatedWait() == null || (restaurant.getEstimatedWait() != null && restaurant.getEstimatedWait().intValue() == 0)) {
                waitTimeNonZero = false;
            }

            if (waitTimeNonZero) {
                // With a positive wait, joining online still requires this flag to be true. The
                // comparison unboxes the flag.
                if (restaurant.getIsWaitListOnlineReservationsEnabled() != true) {

                    AlertDialog alertDialog = new AlertDialog.Builder(context)
                            .setTitle("Visit The Restaurant")
                            .setMessage("Currently, joining the wait list is not available. Please stop by the restaurant.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();

                } else {
                    // Check if user is logged in
                    if (User.getCurrentUser(context) != null && User.getCurrentUser(context).getUserId() != null) {

                        // Check if phone number is verified
                        if (!User.getCurrentUser(context).getPhoneNumberVerified()) {
                            Intent intent = new Intent(context, ProfileActivity.class);
                            context.startActivity(intent);

                        } else {
                            Intent intent = new Intent(context, JoinWaitListActivity.class);
                            intent.putExtra("restaurant", restaurant);
                            context.startActivity(intent);
                        }

                    } else {
                        Intent intent = new Intent(context, LoginActivity.class);
                        context.startActivity(intent);
                    }
                }
            } else {

                // Shown when the restaurant is open but the estimated wait is null or 0.
                AlertDialog alertDialog = new AlertDialog.Builder(context)
                        .setTitle("Currently No Wait")
                        .setMessage("But we don't know how long that will last.  Stop by soon!")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        } else {
            // Shown whenever isOpen is null or false, before the wait is considered.
            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setTitle("The Kitchen is Closed")
                    .setMessage("Joining the wait list isn't available because the kitchen is currently closed.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .show();
        }

    }

    /**
     * Fetches the POS menus for one restaurant, keeps the currently available ones, then checks
     * login and phone verification and reconciles the user's cart before opening online ordering.
     */
    private class getPOSMenusForRestaurant extends AsyncTask<Void, Void, Boolean> {
        Restaurant mRestaurant;

        getPOSMenusForRestaurant(Restaurant restaurant) {
            mRestaurant = restaurant;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {

            HashMap<String,String> vars = new HashMap<>();
            String baseURL = context.getString(R.string.api_url_base);
            String apiURLPrefix = context.getString(R.string.api_url_prefix);
            String routeURL = "/posMenuMobileAPI/getPOSMenusForRestaurant";

            String url = baseURL + apiURLPrefix + routeURL;

            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);

            // The restaurant id is the only query parameter, so the server picks the menus by it.
            builder.queryParam("restaurantId", mRestaurant.getRestaurantId());

            Log.i("Casey", "get Inside POS calling URL is -- " + builder.build().toUriString());

            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            try {
                // On success the full menu list goes into the shared posMenus field. On failure
                // the field keeps whatever an earlier fetch left there.
                POSMenusWrapper payload = restTemplate.getForObject(builder.build().toUriString(), POSMenusWrapper.class, vars);
                if (payload != null) {
                    posMenus = payload.getPosMenus();
                    Log.i("Casey", "get Inside getting posMenu -- " + posMenus.toString());
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            // This task shares the progressDialog field with the restaurant-list task.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Fetching menus...");
            if (progressDialog!=null) {progressDialog.show();}
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog!=null) {progressDialog.dismiss();}

            // The code after this runs whatever the result, so the cart and login checks happen
            // even when the fetch failed. A menu counts as available only when its flag is exactly
            // TRUE, and null is skipped.
            if (posMenus!=null) {
                for (POSMenu posMenu : posMenus){
                    if (Boolean.TRUE.equals(posMenu.getMenuCurrentlyAvailable())) {
                        availablePOSMenus.add(posMenu);
                    }
                }
            }

            // A user who is not logged in is sent to login with the restaurant attached, and no
            // cart is touched.
            if (User.getCurrentUser(context) != null && User.getCurrentUser(context).getUserId() != null) {

                if (!User.getCurrentUser(context).getPhoneNumberVerified()) {

                    Intent intent = new Intent(context, ProfileActivity.class);
                    context.startActivity(intent);
                } else {
                    // A user without a cart gets a new ticket for this restaurant, so the checks
                    // below always have a ticket to compare.
                    if (User.getCurrentUser(context).getCurrentTicket() == null) {
                        User.getCurrentUser(context).setCurrentTicket(new Ticket(mRestaurant.getRestaurantId(), User.getCurrentUser(context).getUserId(), User.getCurrentUser(context).getPassword()));
                    }

                    // The cart belongs to another restaurant and holds items, so the user must
                    // confirm. OK replaces the ticket with one for this restaurant and then opens
                    // ordering. For example, a ticket for restaurant 7 with 2 items, followed by a
                    // tap on restaurant 9, shows this dialog.
                    if ((User.getCurrentUser(context).getCurrentTicket().getRestaurantId().intValue() != mRestaurant.getRestaurantId().intValue()) && User.getCurrentUser(context).getCurrentTicket().getTicketItems().size() > 0) {

                        new AlertDialog.Builder(context)
                                .setTitle("Items are in cart from a different restaurant")
                                .setMessage("In order to proceed we need to empty your cart, press OK to proceed")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The old ticket and its items are discarded here, and
                                        // only after the user confirms.
                                        User.getCurrentUser(context).setCurrentTicket(new Ticket(mRestaurant.getRestaurantId(), User.getCurrentUser(context).getUserId(), User.getCurrentUser(context).getPassword()));

                                        dialog.cancel();
                                        orderLogic(mRestaurant);
                                    }
                                })
                                .show();

                    } else if (User.getCurrentUser(context).getCurrentTicket().getRestaurantId().intValue() != mRestaurant.getRestaurantId().intValue()) {
                        // A ticket for another restaurant with no items is replaced without
                        // asking. A ticket that already belongs to this restaurant is kept as it
                        // is.
                        User.getCurrentUser(context).setCurrentTicket(new Ticket(mRestaurant.getRestaurantId(), User.getCurrentUser(context).getUserId(), User.getCurrentUser(context).getPassword()));
                        orderLogic(mRestaurant);
                    } else {
                        orderLogic(mRestaurant);
                    }
                }
            } else {
                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("restaurant", mRestaurant);
                context.startActivity(intent);
            }

        }
    }

    /**
     * Opens the online ordering page for the restaurant's id through an ACTION_VIEW intent, with
     * its component set from a package-name string.
     */
    private void orderLogic(Restaurant restaurant) {
        String url = "https://orders.dining-app.example/onlineOrdering/show?restaurantId=" + restaurant.getRestaurantId().toString();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setComponent(ComponentName.unflattenFromString("com.android.chrome"));
        browserIntent.setData(Uri.parse(url));
        context.startActivity(browserIntent);
    }

    /**
     * Returns the currently available menus that list a dining option whose dining type name
     * equals the given one. posMenus must have been fetched first.
     */
    private List<POSMenu> getAvailablePOSMenusForDiningOption(DiningOption diningOption){
        List<POSMenu> availablePOSMenus = new ArrayList<>();
        // The local list shadows the field of the same name, so the field is left unchanged.
        for (POSMenu posMenu : posMenus) {

            for (DiningOption diningOptionHelper : posMenu.getDiningOptions()){
                // A menu is added once for each matching dining option. A menu that lists the same
                // dining type twice therefore appears twice in the result.
                if (diningOption.getDiningType().getName().equals(diningOptionHelper.getDiningType().getName()) && Boolean.TRUE.equals(posMenu.getMenuCurrentlyAvailable())){
                    availablePOSMenus.add(posMenu);
                }
            }
        }

        return availablePOSMenus;
    }
}
