/*
 * Feeds a RecyclerView with restaurant cards and, while more results remain, one trailing "view
 * more" footer row. Tapping the footer moves the shared offset in RestaurantParameter forward by
 * 20 and starts a background REST fetch. The fetched page is appended to the same list the adapter
 * shows, and the footer's presence is then recomputed from the total the server reports. Tapping a
 * card opens JoinCheckActivity straight away, or, in pay-at-table mode, first fetches that
 * restaurant's POS menus in the background and passes on the first one currently available. Both
 * background tasks leave their results in adapter fields and share a single progressDialog field.
 */
package com.jalriren.tableup.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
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
import com.jalriren.tableup.JoinCheckActivity;
import com.jalriren.tableup.R;
import com.jalriren.tableup.models.POSMenu;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.RestaurantParameter;
import com.jalriren.tableup.models.RewardMilestone;
import com.jalriren.tableup.models.wrappers.POSMenusWrapper;
import com.jalriren.tableup.models.wrappers.RestaurantReturnWrapper;
import com.jalriren.tableup.services.FontService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Two view types share one position space: positions 0 to size-1 are restaurants, and position
 * size is the footer, but only while showViewMoreButton is true.
 */
public class RestaurantListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept by reference and grown in place with addAll, so the list the caller passed in also
     * receives every appended page.
     */
    private List<Restaurant> restaurants;
    /**
     * Latest page and server total, written by the fetch task's doInBackground and read in its
     * onPostExecute.
     */
    private List<Restaurant> restaurantsReturn;
    private Integer restaurantsCount;
    private Location lastLocation;
    /**
     * Starts from the constructor argument and is recomputed after each successful page fetch; it
     * decides whether the extra footer row exists.
     */
    private boolean showViewMoreButton;
    /**
     * Each task puts a new dialog here in onPreExecute and dismisses whatever is stored here in
     * onPostExecute.
     */
    private ProgressDialog progressDialog;
    private Boolean isRedeemReady;
    private Boolean isPayAtTable;
    private RewardMilestone rewardMilestone;
    /**
     * posMenus holds whatever the last menu fetch returned; availablePOSMenus is replaced by a new
     * empty list on every pay-at-table click and filled in onPostExecute.
     */
    private List<POSMenu> posMenus;
    private List<POSMenu> availablePOSMenus;

    private GoogleApiClient googleApiClient;

    private Context context;
    private static final int FOOTER_VIEW = 1;
    private static final int ITEM_VIEW = 2;

    //constructor
    public RestaurantListAdapter(List<Restaurant> restaurants, boolean showViewMoreButton, Location lastLocation, Boolean isRedeemReady
                                    ,Boolean isPayAtTable, RewardMilestone rewardMilestone, Context context) {
        this.restaurants = restaurants;
        this.context = context;
        this.showViewMoreButton = showViewMoreButton;
        this.lastLocation = lastLocation;
        this.isRedeemReady = isRedeemReady;
        this.isPayAtTable = isPayAtTable;
        this.rewardMilestone = rewardMilestone;
    }
    @Override
    public int getItemCount() {
        // Example: 10 restaurants with the button shown gives 11 rows, and index 10 is the footer.
        if (showViewMoreButton) {
            return restaurants.size() + 1;
        } else {
            return restaurants.size();
        }

    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {

            if (holder instanceof RestaurantListViewHolder) {
                RestaurantListViewHolder restaurantListViewHolder = (RestaurantListViewHolder) holder;
                // Safe to index because getItemViewType sends position == size to the footer, so
                // only restaurant positions reach this branch.
                Restaurant restaurant = restaurants.get(position);
                restaurantListViewHolder.restaurant = restaurant;
                restaurantListViewHolder.nameTextView.setText(restaurant.getName());
                restaurantListViewHolder.cuisineTextView.setText(restaurant.getAddress1() + ", - " + restaurant.getCityName() + ", " + restaurant.getState());
                Double distance = restaurant.getDistance();
                if (distance != null) {
                    // Rounds to two decimals in the default locale, e.g. 1.236 becomes "1.24 mi";
                    // a null distance leaves the text view unchanged.
                    restaurantListViewHolder.distanceTextView.setText(String.format("%.2f mi", distance));
                }

                // All four overlays are hidden on every bind, and nothing in this adapter makes
                // them visible again.
                restaurantListViewHolder.notAvailableImage.setVisibility(View.INVISIBLE);
                restaurantListViewHolder.isRewardsTextView.setVisibility(View.INVISIBLE);
                restaurantListViewHolder.kitchenTimesTextView.setVisibility(View.INVISIBLE);
                restaurantListViewHolder.clockPinTextView.setVisibility(View.INVISIBLE);

                restaurantListViewHolder.primaryImageView.setScaleType(ImageView.ScaleType.FIT_XY);

                restaurantListViewHolder.primaryImageView.setTag(restaurant.getRestaurantId());

                // Ion shows the placeholder drawable until the photo from the restaurant's URL has
                // loaded into the view.
                Ion.with(restaurantListViewHolder.primaryImageView)
                        .placeholder(R.drawable.placeholder)
                        .load(restaurant.getPrimaryPhotoURL());

            } else if (holder instanceof FooterViewHolder) {
                // The footer needs no per-position binding; its button listener is attached once
                // in FooterViewHolder's constructor.
                FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            }
        } catch (Exception ex) {
            // Any failure while binding is printed and swallowed, so the row keeps whatever was
            // set before the exception.
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 10 restaurants and the button on, position 10 is FOOTER_VIEW and 0 to 9
        // are ITEM_VIEW; with the button off, every position is ITEM_VIEW.
        return (showViewMoreButton && position == restaurants.size()) ? FOOTER_VIEW : ITEM_VIEW;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        if (viewType == FOOTER_VIEW) {
            // attachToRoot is false because the RecyclerView attaches the row itself.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.restaurant_list_footer, parent, false);
            return new FooterViewHolder(v);
        }
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.restaurant_list_card_layout, parent, false);

        return new RestaurantListViewHolder(v);
    }

    /**
     * Fetches the next page of restaurants at the offset that the footer click has already
     * advanced.
     */
    private class LongRunningGetRestaurants extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            Map<String, String> uriVariables = new HashMap<String, String>();
            // The endpoint is built from two string resources plus a fixed path.
            String url = context.getString(R.string.api_url_base) + context.getString(R.string.api_url_prefix) + "/mobile/native/restaurants";

            RestTemplate restTemplate = new RestTemplate();

            UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(url);
            // The offset is read here on the background thread, after the click has changed it;
            // lat and long are added only when a location is known.
            uriComponentsBuilder.queryParam("offset", RestaurantParameter.getInstance().getOffset());
            uriComponentsBuilder.queryParam("reduced", true);
            uriComponentsBuilder.queryParam("waitListOnly", true);
            uriComponentsBuilder.queryParam("groupId", context.getString(R.string.group_id));
            uriComponentsBuilder.queryParam("withCount", true);

            if (lastLocation != null) {
                uriComponentsBuilder.queryParam("lat", lastLocation.getLatitude());
                uriComponentsBuilder.queryParam("long", lastLocation.getLongitude());
            }


            // Adds Jackson so the JSON body can be mapped onto RestaurantReturnWrapper.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());



            try {


                // uriVariables is empty; the built URI string already holds every parameter.
                final RestaurantReturnWrapper restaurantReturnWrapper = restTemplate.getForObject(uriComponentsBuilder.build().toUriString(),
                        RestaurantReturnWrapper.class, uriVariables);
                // A non-null body stores the page and total count and yields true; a null body or
                // any exception yields false.
                if (restaurantReturnWrapper != null) {
                    restaurantsReturn = restaurantReturnWrapper.getRestaurantReturn().getRestaurants();
                    restaurantsCount = restaurantReturnWrapper.getRestaurantReturn().getTotalCount();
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
            // Runs on the UI thread before doInBackground, so the dialog is visible while the
            // request is in flight.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Fetching Restaurants...");
            if (null != progressDialog) progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (null != progressDialog) progressDialog.dismiss();
            if (result) {
                // Checked before the new page is appended, so it fires whenever the adapter held
                // no restaurants before this fetch, whatever the page contains.
                if (restaurants != null && restaurants.size() == 0) {

                    Toast toast = Toast.makeText(context, "There are currently no restaurants near you.  Please check back soon!",
                            Toast.LENGTH_LONG);

// Add custom view to the toast message
                    TextView tv = new TextView(context);
                    tv.setBackgroundColor(Color.DKGRAY);  // optional
                    tv.setTextColor(Color.WHITE);  // optional
                    tv.setTextSize(30);  // optional
                    tv.setTypeface(Typeface.create("serif", Typeface.BOLD));  // optional
                    tv.setPadding(10, 10, 10, 10);  // optional
                    tv.setText("There are currently no deals available.  Please check back soon!");
                    // The custom TextView replaces the toast's default view, so its own text is
                    // what appears on screen.
                    toast.setView(tv);
                    toast.show();

                }

                // Example: a total of 45 with 40 now shown keeps the footer; once 45 are shown,
                // the footer is removed.
                restaurants.addAll(restaurantsReturn);
                if (restaurants.size() < restaurantsCount) {
                    showViewMoreButton = true;
                } else {
                    showViewMoreButton = false;
                }
                // A full refresh is needed because the footer row may have appeared or disappeared
                // as well as new rows added.
                notifyDataSetChanged();
            } else {
                // the page was not shown: the next tap asks for it again
                RestaurantParameter.getInstance().setOffset(RestaurantParameter.getInstance().getOffset() - 20);
            }

        }


    }

    /**
     * Started once per pay-at-table card click for the tapped restaurant.
     */
    private class getPOSMenusForRestaurant extends AsyncTask<Void, Void, Boolean> {

            Restaurant mRestaurant;

        getPOSMenusForRestaurant(Restaurant restaurant) {
            mRestaurant = restaurant;
        }

            @Override
        protected Boolean doInBackground(Void... params) {
            Map<String, String> uriVariables = new HashMap<String, String>();
            String url = context.getString(R.string.api_url_base) + context.getString(R.string.api_url_prefix) + "/posMenuMobileAPI/getPOSMenusForRestaurant";

            RestTemplate restTemplate = new RestTemplate();

            UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(url);
            // The restaurant id is the only query parameter.
            uriComponentsBuilder.queryParam("restaurantId", mRestaurant.getRestaurantId());

            Log.i("Tobin", "get Inside POS calling URL is -- " + uriComponentsBuilder.build().toUriString());

            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());



            try {


                final POSMenusWrapper wrapper = restTemplate.getForObject(uriComponentsBuilder.build().toUriString(),
                        POSMenusWrapper.class, uriVariables);
                if (wrapper != null) {
                    // Overwrites any menus from an earlier click before onPostExecute filters
                    // them.
                    posMenus = wrapper.getPosMenus();
                    Log.i("Tobin", "get Inside getting posMenu -- " + posMenus.toString());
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
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Fetching menus...");
            if (null != progressDialog) progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (null != progressDialog) progressDialog.dismiss();
            if (posMenus != null) {
                for (POSMenu posMenu : posMenus) {
                    // Boolean.TRUE.equals treats a null availability flag as not available.
                    if (Boolean.TRUE.equals(posMenu.getMenuCurrentlyAvailable())) {
                        availablePOSMenus.add(posMenu);
                    }
                }
            }

            // With no available menu the task ends after dismissing the dialog, and no screen
            // opens.
            if (availablePOSMenus.size() > 0) {

                // Start the check-in activity to check-in to the restaurant and show the menu

                Intent intent = new Intent(context, JoinCheckActivity.class);
                // This path sends the restaurant, isPayAtTable and the first available menu in
                // server order, but not isRedeemReady or rewardMilestone.
                intent.putExtra("restaurant", mRestaurant);

                intent.putExtra("isPayAtTable", isPayAtTable);
                intent.putExtra("posMenu", availablePOSMenus.get(0));
                context.startActivity(intent);
            }



        }


    }
    public class RestaurantListViewHolder extends RecyclerView.ViewHolder {
        protected Restaurant restaurant;
        protected TextView cuisineTextView;
        protected TextView nameTextView;
        protected TextView distanceTextView;
        protected TextView kitchenTimesTextView;
        protected TextView isRewardsTextView;
        protected TextView clockPinTextView;
        protected ImageView primaryImageView;
        protected ImageView notAvailableImage;

        public RestaurantListViewHolder(View view) {
            super(view);
            this.nameTextView = (TextView) view.findViewById(R.id.name);
            this.cuisineTextView = (TextView) view.findViewById(R.id.cuisine);
            this.distanceTextView = (TextView) view.findViewById(R.id.distance);
            this.kitchenTimesTextView = (TextView) view.findViewById(R.id.kitchenTimes);
            this.primaryImageView = (ImageView) view.findViewById(R.id.primaryImage);
            this.isRewardsTextView = (TextView) view.findViewById(R.id.rewardsPin);
            this.clockPinTextView = (TextView) view.findViewById(R.id.clockPin);
            this.notAvailableImage = (ImageView) view.findViewById(R.id.notAvailableImage);
            // The icon-font typeface makes the clock and rewards pins show glyphs instead of plain
            // text.
            Typeface tfFa = FontService.getTypeface(context, "fonts/fontawesome-webfont.ttf");
            FontService.markAsIconContainer(view.findViewById(R.id.clockPin), tfFa);
            FontService.markAsIconContainer(view.findViewById(R.id.rewardsPin), tfFa);
            // The listener reads holder.restaurant when the click happens, so after recycling it
            // uses the restaurant that onBindViewHolder last assigned.
            final RestaurantListViewHolder holder = this;
            view.setOnClickListener(view1 -> {
                    // A null isPayAtTable is treated as false and falls through to the direct
                    // check-in below.
                    if (isPayAtTable != null && isPayAtTable) {
                        // pay at table: the menus task hands the flag and the restaurant's POS menu on to JoinCheckActivity
                        availablePOSMenus = new ArrayList<POSMenu>();
                        new getPOSMenusForRestaurant(holder.restaurant).execute();
                        return;
                    }
                    // Start the check-in activity to check-in to the restaurant and show the menu

                    Intent intent = new Intent(context, JoinCheckActivity.class);
                    intent.putExtra("restaurant", holder.restaurant);
                    // The direct path passes the redeem flag and reward milestone along with the
                    // restaurant, but no POS menu.
                    intent.putExtra("isRedeemReady", isRedeemReady);
                    intent.putExtra("rewardMilestone", rewardMilestone);
                    context.startActivity(intent);
                }
            );
        }
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {

        Button viewMoreButton;

        public FooterViewHolder(View view) {
            super(view);
            // The listener is set once per inflated footer; each tap starts a new fetch task.
            this.viewMoreButton = (Button) view.findViewById(R.id.viewMoreButton);
            this.viewMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Advances the offset before the task reads it in doInBackground, e.g. 0
                    // becomes 20 on the first tap.
                    RestaurantParameter.getInstance().setOffset(RestaurantParameter.getInstance().getOffset() + 20);
                    new LongRunningGetRestaurants().execute();
                }
            });
        }
    }
}
