/*
 * Builds the home screen, a list of configurable app options, and routes each tap to a browser, a
 * restaurant list, a loyalty screen or one of three background fetches. LongRunningGetRestaurants
 * loads the group's restaurants and picks a screen from the first one. For ordering and
 * pay-at-table it goes on to getPOSMenusForRestaurant, which gates on login and cart ownership
 * before orderLogic chooses the menu flow. LongRunningGetRewards loads rewards and reward blocks
 * and turns them into loyalty rows. Each task writes fields in doInBackground that its
 * onPostExecute and the helper methods read, and fetchTask holds the latest task so onDestroy can
 * cancel it.
 */
package com.jalriren.tableup.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriren.tableup.ApplicationSettings;
import com.jalriren.tableup.ChooseDiningOptionActivity;
import com.jalriren.tableup.ChooseMenuActivity;
import com.jalriren.tableup.ChooseReservationDate;
import com.jalriren.tableup.ChooseTableActivity;
import com.jalriren.tableup.FindBeersActivity;
import com.jalriren.tableup.JoinWaitListActivity;
import com.jalriren.tableup.LoginActivity;
import com.jalriren.tableup.MainActivity;
import com.jalriren.tableup.MenuListActivity;
import com.jalriren.tableup.PassportDetailActivity;
import com.jalriren.tableup.ProfileActivity;
import com.jalriren.tableup.PunchCardActivity;
import com.jalriren.tableup.R;
import com.jalriren.tableup.RestaurantActivity;
import com.jalriren.tableup.RestaurantListActivity;
import com.jalriren.tableup.RestaurantLoyaltyActivity;
import com.jalriren.tableup.TakeoutLaterDateActivity;
import com.jalriren.tableup.VisitUsActivity;
import com.jalriren.tableup.WebActivity;
import com.jalriren.tableup.adapters.AppOptionAdapter;
import com.jalriren.tableup.models.AppOption;
import com.jalriren.tableup.models.CurrentTier;
import com.jalriren.tableup.models.DiningOption;
import com.jalriren.tableup.models.LoyaltyOption;
import com.jalriren.tableup.models.POSMenu;
import com.jalriren.tableup.models.PassportCard;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.RestaurantParameter;
import com.jalriren.tableup.models.Reward;
import com.jalriren.tableup.models.RewardBlock;
import com.jalriren.tableup.models.RewardMilestone;
import com.jalriren.tableup.models.Ticket;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.wrappers.POSMenusWrapper;
import com.jalriren.tableup.models.wrappers.RestaurantReturnWrapper;
import com.jalriren.tableup.models.wrappers.RewardWrapper;
import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Results of the most recent network fetch live in instance fields rather than being passed along.
 * They rely on AsyncTask running onPostExecute after doInBackground has finished, so a field
 * written in the background is complete before the UI thread reads it.
 */
public class HomeFragment extends Fragment {
    /**
     * Key under which newInstance stores the section number in the argument bundle.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Option from the last list tap. LongRunningGetRestaurants.onPostExecute reads it to choose
     * the next screen, so it must be set before that task starts.
     */
    private AppOption selectedAppOption;
    /**
     * Set by orderLogic only when the restaurant offers exactly one dining option, and passed on
     * to the menu and takeout screens.
     */
    private DiningOption selectedDiningOption;
    private AppOptionAdapter appOptionAdapter;
    private ListView homeListView;
    /**
     * Restaurants from the last LongRunningGetRestaurants call. onPostExecute uses only the first
     * element for every option type.
     */
    private List<Restaurant> restaurants;
    private ProgressDialog progressDialog;
    /**
     * Sent as the "restaurant" extra to FindBeersActivity, PunchCardActivity and
     * PassportDetailActivity.
     */
    private Restaurant restaurant;
    /**
     * Holds both LoyaltyOption rows and RewardBlock entries, hence the Object type. The click
     * handler replaces it before each rewards fetch so rows from earlier taps do not pile up.
     */
    private List<Object> loyaltyOptions;
    private String pointString;
    /**
     * All reward blocks from the last rewards fetch, sorted by name. Both generateLoyaltyItems and
     * generateEarnPointBlocks read it, so it must be filled before either is called.
     */
    private List<RewardBlock> rewardBlocks;
    private List<Reward> rewards;
    /**
     * Hosting activity, captured in onCreateView. The click handler, the launch helpers and the
     * rewards task start activities and dialogs through it.
     */
    Context context;
    private List<RewardMilestone> redeemedMilestones;
    private List<CurrentTier> currentTiers;
    private List<Reward> eligibleRewards;
    private RewardBlock rewardBlock;
    /**
     * Point balance from the rewards response. It is shown in the balance row and sent to
     * PassportDetailActivity.
     */
    private Integer currentBalance;
    /**
     * Passport cards from the rewards response. getPassportForRewardBlock searches them, and a
     * copy is sent to PassportDetailActivity.
     */
    private List<PassportCard> passportCards;
    /**
     * Blocks whose type is set and is not PASSPORTLOYALTY. If at least one exists, an Earn Points
     * row is added.
     */
    private List<RewardBlock> eligiblePointBlocks;
    /**
     * Blocks of type PASSPORTLOYALTY. Each one becomes its own row in loyaltyOptions.
     */
    private List<RewardBlock> eligibleLoyaltyItems;
    private TextView rewardBalanceTextView;

    /**
     * Every menu from the last POS fetch, whether or not it is currently available. It is copied
     * into extras for the menu and dining-option screens.
     */
    private List<POSMenu> posMenus;
    /**
     * Menus usable right now. The caller must set it to an empty list before
     * getPOSMenusForRestaurant runs, because its onPostExecute appends to it. orderLogic may
     * replace it with the menus that match a single dining option.
     */
    private List<POSMenu> availablePOSMenus;
    /**
     * Set to true by orderLogic when the only dining option is DINEIN.
     */
    private Boolean isDineIn;
    /**
     * The most recently started fetch. Starting a new task overwrites this reference, so onDestroy
     * cancels only the task held here.
     */
    private AsyncTask<Void, Void, Boolean> fetchTask;

    /**
     * The framework re-creates fragments through a public no-argument constructor, so this must
     * stay.
     */
    public HomeFragment() {
    }

    /**
     * Puts the section number in the argument bundle, which the framework keeps across re-creation
     * of the fragment.
     */
    public static HomeFragment newInstance(int sectionNumber) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inflates the layout and adds a non-selectable header. It applies the photo and background
     * settings, binds the option adapter, links the push user, and installs the click handler that
     * dispatches by option type.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Stored before anything else that needs it. Every later use of context depends on this
        // view having been created first.
        context = getActivity();

        homeListView = (ListView) view.findViewById(R.id.homeListView);
        ViewGroup listHeader = (ViewGroup) inflater.inflate(
                R.layout.home_list_header, homeListView, false);

        // Passing false for isSelectable keeps the header from taking taps. It still takes list
        // position 0, which is why the click handler subtracts one.
        homeListView.addHeaderView(listHeader, null, false);
        ImageView homeImageView = (ImageView) view.findViewById(R.id.homeImageView);

        // getHideHomeScreenPhoto returns a Boolean that may be null. The null check makes null
        // mean the photo is shown.
        if (ApplicationSettings.getInstance(context)
                .getHideHomeScreenPhoto() != null
                && ApplicationSettings.getInstance(context)
                .getHideHomeScreenPhoto()) {
            // Resource id 0 clears the image view.
            homeImageView.setImageResource(0);
        }

        // Rows appear in the order ApplicationSettings returns them, and the click handler maps
        // positions back into this same list.
        List<AppOption> homeOptions = ApplicationSettings.getInstance(context).getApplicationOptions();
        appOptionAdapter = new AppOptionAdapter(getActivity(),
                R.layout.app_option_list_item, homeOptions);
        homeListView.setAdapter(appOptionAdapter);


        if (ApplicationSettings.getInstance(context).getHasHomeBackgroundImage()) {
            view.setBackgroundResource(R.drawable.backgroundimg);
        }

        // Registers the username as the UAirship named user so push messages can target this
        // account. This only happens when a logged-in user has a username.
        if (User.getCurrentUser(context) != null && User.getCurrentUser(context).getUsername() != null) {
            UAirship.shared().getNamedUser().setId(User.getCurrentUser(context).getUsername());
        }



        homeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // position 0 is the list header
                selectedAppOption = (AppOption) appOptionAdapter.getItem(position - 1);

                // With group loyalty on, rewards are fetched for the whole restaurant group and no
                // restaurant is chosen. Without it, a loyalty tap falls through to the final else
                // branch. loyaltyOptions is reset here because onPostExecute appends to it.
                if (selectedAppOption.getAppOptionType() == AppOption.AppOptionType.AppOptionTypeLoyalty
                        && ApplicationSettings.getInstance(context).getIsGroupLoyalty()) {
                    loyaltyOptions = new ArrayList<Object>();
                    fetchTask = new LongRunningGetRewards().execute();
                } else if (selectedAppOption.getAppOptionType() ==  AppOption.AppOptionType.AppOptionTypeBrassTap
                        && !ApplicationSettings.getInstance(context).getIsSkipLocationsScreen()) {
                    // Only when the locations screen is shown does this open the beer finder
                    // directly. When that screen is skipped, the tap falls to the final else
                    // branch, and the restaurant fetch later opens the beer finder with the first
                    // restaurant.
                    Intent beerIntent = new Intent(context, FindBeersActivity.class);
                    beerIntent.putExtra("restaurant", restaurant);
                    startActivity(beerIntent);
                } else if (selectedAppOption.getAppOptionType() ==  AppOption.AppOptionType.AppOptionTypeWebSite) {
                    // First tries an explicit Chrome component. If Chrome is not installed,
                    // startActivity throws ActivityNotFoundException and the catch uses a plain
                    // ACTION_VIEW, which lets the system pick a handler.
                    try {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.setComponent(ComponentName
                                .unflattenFromString("com.android.chrome/com.android.chrome.Main"));
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.setData(Uri.parse(selectedAppOption.getUrl()));
                        context.startActivity(intent);

                    } catch (ActivityNotFoundException e) {
                        Intent dryveIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(selectedAppOption.getUrl()));
                        context.startActivity(dryveIntent);
                    }

                } else if (selectedAppOption.getAppOptionType() ==  AppOption.AppOptionType.AppOptionTypePayAtTable) {

                    // With the locations screen skipped, restaurants are fetched and then the
                    // first one's POS menus. Otherwise RestaurantListActivity opens with the
                    // isPayAtTable flag so that screen knows which flow it serves.
                    if (ApplicationSettings.getInstance(context).getIsSkipLocationsScreen()) {
                        fetchTask = new LongRunningGetRestaurants().execute();
                    } else {
                        Intent intent = new Intent(context, RestaurantListActivity.class);
                        intent.putExtra("isPayAtTable", true);
                        startActivity(intent);
                    }
                } else {
                    // Covers any option type not matched above, such as location, order, visit us
                    // and non-group loyalty. The option travels to RestaurantListFragment in its
                    // arguments. addToBackStack lets the back button return to this home list.
                    if (ApplicationSettings.getInstance(context).getIsSkipLocationsScreen()) {
                        fetchTask = new LongRunningGetRestaurants().execute();
                    } else {
                        Bundle args = new Bundle();
                        args.putSerializable("selectedAppOption", selectedAppOption);
                        Fragment fragment = new RestaurantListFragment();
                        fragment.setArguments(args);
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager
                                .beginTransaction();
                        fragmentTransaction.replace(R.id.container,
                                fragment, "RestaurantListFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                }
            }
        });

        return view;
    }

    /**
     * Opens the store listing through the market scheme. If no store app can handle it, it falls
     * back to the same listing on the web.
     */
    private void appRating() {
        Uri uri = Uri.parse("market://details?id=YOUR_APP_ID");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {

            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=YOUR_APP_ID")));

        }
    }

    /**
     * The cast requires the host to be MainActivity; any other host throws ClassCastException. The
     * title is reset on every resume, not just on first display.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity)getActivity()).setActionBarTitle("Home");




    }

    /**
     * cancel(true) interrupts doInBackground if it is running. A cancelled AsyncTask calls
     * onCancelled instead of onPostExecute, so no dialog or activity start happens after this
     * fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fetchTask != null) {
            fetchTask.cancel(true);
        }
    }

    /**
     * Keeps blocks whose type equals "PASSPORTLOYALTY" exactly, with case mattering, and keeps
     * their sorted order. Example: [A PASSPORTLOYALTY, B POINTS, C no type] gives [A].
     * rewardBlocks must be non-null.
     */
    private List<RewardBlock> generateLoyaltyItems() {
        List<RewardBlock> results = new ArrayList<RewardBlock>();
        for (RewardBlock currentBlock : rewardBlocks) {
            if (currentBlock.getRewardBlockType() != null
                    && currentBlock.getRewardBlockType().equals("PASSPORTLOYALTY")) {
                results.add(currentBlock);
            }
        }

        return results;
    }

    /**
     * Complement of generateLoyaltyItems, except that blocks with no type are dropped from both
     * lists. With the same input [A PASSPORTLOYALTY, B POINTS, C no type] this gives [B], and C
     * appears in neither list.
     */
    private List<RewardBlock> generateEarnPointBlocks() {

        List<RewardBlock> results = new ArrayList<RewardBlock>();
        for (RewardBlock currentBlock : rewardBlocks) {
            if (currentBlock.getRewardBlockType() != null
                    && !currentBlock.getRewardBlockType().equals("PASSPORTLOYALTY")) {
                results.add(currentBlock);
            }
        }

        return results;
    }

    /**
     * Linear search that matches on intValue of the reward block ids. Comparing with == on two
     * Integer objects would test identity, so the ints are compared instead. Returns the first
     * matching card, or null if none matches.
     */
    private PassportCard getPassportForRewardBlock(RewardBlock currentRewardBlock) {

        for (PassportCard currentPassport : passportCards) {
            if (currentPassport.getRewardBlock().getRewardBlockId().intValue() == currentRewardBlock
                    .getRewardBlockId().intValue()) {
                return currentPassport;
            }
        }

        return null;
    }

    /**
     * Handles a restaurant with both in-app reservation types off by using its external links: the
     * ordering link first, then the reservations link, then a dialog. With either reservation type
     * on, the user goes to ChooseReservationDate, ProfileActivity or LoginActivity depending on
     * login and phone verification.
     */
    private void makeReservationLogic(Restaurant currentRestaurant) {
        if ((!currentRestaurant.getIsUserOnlineReservationsEnabled() && !currentRestaurant
                .getIsAdvancedOnlineReservationEnabled())) {

            if (currentRestaurant.getExternalReservationsURL() != null
                    && currentRestaurant.getExternalReservationsURL().length() > 0) {
                // External ordering takes priority. When it is enabled and has a URL, the ordering
                // page opens even though a reservations URL is also present.
                if (currentRestaurant.getIsExternalOrdering() != null
                        && currentRestaurant.getIsExternalOrdering()
                        && currentRestaurant.getExternalOrderingURL() != null
                        && currentRestaurant.getExternalOrderingURL().length() > 0) {
                    String url = "http://"
                            + currentRestaurant
                            .getExternalOrderingURL();
                    Intent intent = new Intent(context,
                            WebActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP reuses an existing WebActivity in the back stack and
                    // closes the activities above it, instead of stacking a new copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("url", url);
                    context.startActivity(intent);
                } else {
                    String url = "http://"
                            + currentRestaurant
                            .getExternalReservationsURL();
                    Intent intent = new Intent(context,
                            WebActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("url", url);
                    context.startActivity(intent);
                }
            } else {

                // Reached when there is neither in-app booking nor an external reservations URL.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        context);

                builder.setTitle("Visit The Restaurant")
                        .setMessage(
                                "Currently, joining the wait list is not available. Please stop by the restaurant.")

                        .setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {

                                        dialog.cancel();
                                    }
                                });
                builder.show();

            }

        } else {
            // A user object without a userId counts as logged out.
            if (User.getCurrentUser(context) != null
                    && User.getCurrentUser(context)
                    .getUserId() != null) {
                // An unverified phone number sends the user to ProfileActivity first. The
                // reservation screen is not opened until the number is verified.
                if (User.getCurrentUser(context)
                        .getPhoneNumberVerified()) {
                    Intent openViewDetailsActivity = new Intent(
                            context,
                            ChooseReservationDate.class);
                    openViewDetailsActivity
                            .putExtra("restaurant",
                                    currentRestaurant);
                    context.startActivity(openViewDetailsActivity);
                } else {
                    Intent openViewDetailsActivity = new Intent(
                            context,
                            ProfileActivity.class);
                    context.startActivity(openViewDetailsActivity);
                }
            } else {
                Intent openViewDetailsActivity = new Intent(
                        context, LoginActivity.class);
                context.startActivity(openViewDetailsActivity);

            }
        }
    }

    /**
     * Checks run in order: the restaurant must be open, then known zero wait, then whether the
     * online waitlist is off, then login and phone verification. Example: open, estimatedWait 15,
     * online waitlist on, verified user gives JoinWaitListActivity. Open with estimatedWait 0
     * gives the "Currently No Wait" dialog.
     */
    private void joinWaitlistLogic(Restaurant currentRestaurant) {
        // A null isOpen is treated as closed and leads to the kitchen-closed dialog.
        if (currentRestaurant.getIsOpen() != null && currentRestaurant.getIsOpen()) {
            // A null estimated wait skips the no-wait dialog and moves on to the online waitlist
            // check.
            if (currentRestaurant.getEstimatedWait() != null
                    && currentRestaurant.getEstimatedWait() == 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity());

                builder.setTitle("Currently No Wait")
                        .setMessage(
                                "But we don't know how long that will last.  Stop by soon!")

                        .setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {

                                        dialog.cancel();
                                    }
                                });
                builder.show();

            } else if (!currentRestaurant
                    .getIsWaitListOnlineReservationsEnabled()) {

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        getActivity());

                builder.setTitle("Visit The Restaurant")
                        .setMessage(
                                "Currently, joining the wait list is not available. Please stop by the restaurant.")

                        .setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {

                                        dialog.cancel();
                                    }
                                });
                builder.show();

            } else {

                // Same login and verification gate as in makeReservationLogic, but here the target
                // is JoinWaitListActivity.
                if (User.getCurrentUser(getActivity()) != null
                        && User.getCurrentUser(getActivity())
                        .getUserId() != null) {
                    if (User.getCurrentUser(getActivity())
                            .getPhoneNumberVerified()) {
                        Intent openViewDetailsActivity = new Intent(
                                getActivity(),
                                JoinWaitListActivity.class);
                        openViewDetailsActivity
                                .putExtra("restaurant",
                                        currentRestaurant);
                        getActivity().startActivity(
                                openViewDetailsActivity);
                    } else {
                        Intent openViewDetailsActivity = new Intent(
                                getActivity(),
                                ProfileActivity.class);
                        getActivity().startActivity(
                                openViewDetailsActivity);
                    }
                } else {
                    Intent openViewDetailsActivity = new Intent(
                            getActivity(), LoginActivity.class);
                    getActivity().startActivity(openViewDetailsActivity);

                }

            }
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle("The Kitchen is Closed")
                    .setMessage(
                            "Joining the wait list isn't available because the kitchen is currently closed.")

                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    dialog.cancel();
                                }
                            });
            builder.show();

        }
    }

    /**
     * Picks the ordering screen from the number of dining options and the available menus. Zero
     * options with one menu goes straight to that menu; zero options otherwise goes to
     * ChooseMenuActivity. One option is routed by its dining type, and any other count goes to
     * ChooseDiningOptionActivity. Lists are copied into ArrayList because that class is
     * Serializable and can be put in an Intent extra.
     */
    private void orderLogic(Restaurant restaurant) {
        Intent intent = null;

        // Example: no dining options and available menus [Lunch] opens MenuListActivity with
        // Lunch, which skips menu selection.
        if (restaurant.getDiningOptions() != null && restaurant.getDiningOptions().size() == 0 &&
                availablePOSMenus != null && availablePOSMenus.size() == 1) {
            intent = new Intent(getActivity(), MenuListActivity.class);
            intent.putExtra("restaurant", restaurant);
            intent.putExtra("posMenu", availablePOSMenus.get(0));
        } else if (restaurant.getDiningOptions() != null && restaurant.getDiningOptions().size() == 0) {
            intent = new Intent(getActivity(), ChooseMenuActivity.class);
            ArrayList<POSMenu> passedPOSMenus = new ArrayList<POSMenu>();
            passedPOSMenus.addAll(posMenus);
            ArrayList<POSMenu> passedAvailablePOSMenus = new ArrayList<POSMenu>();
            passedAvailablePOSMenus.addAll(availablePOSMenus);
            intent.putExtra("availablePOSMenus", passedAvailablePOSMenus);
            intent.putExtra("posMenus", passedPOSMenus);
            intent.putExtra("restaurant", restaurant);
        } else if (restaurant.getDiningOptions() != null && restaurant.getDiningOptions().size() == 1) {

            // With a single dining option there is no choice to show the user, so it is taken as
            // the selection.
            selectedDiningOption = restaurant
                    .getDiningOptions().get(0);
            // Replaces the list built in onPostExecute with only the available menus that serve
            // this dining type.
            availablePOSMenus = getAvailablePOSMenusForDiningOption(selectedDiningOption);

            // The dining type is compared by name, and the names are case-sensitive strings.
            if (selectedDiningOption.getDiningType().getName().equals("DINEIN")) {
                isDineIn = true;
                // Example: DINEIN with available menus [Dinner] opens ChooseTableActivity with
                // Dinner. With two menus, ChooseMenuActivity opens first.
                if (availablePOSMenus != null && availablePOSMenus.size() == 1) {
                    intent = new Intent(getActivity(), ChooseTableActivity.class);
                    intent.putExtra("posMenu", availablePOSMenus.get(0));
                    intent.putExtra("restaurant", restaurant);
                } else {
                    intent = new Intent(getActivity(), ChooseMenuActivity.class);
                    ArrayList<POSMenu> passedPOSMenus = new ArrayList<POSMenu>();
                    passedPOSMenus.addAll(posMenus);
                    ArrayList<POSMenu> passedAvailablePOSMenus = new ArrayList<POSMenu>();
                    passedAvailablePOSMenus.addAll(availablePOSMenus);
                    intent.putExtra("availablePOSMenus", passedAvailablePOSMenus);
                    intent.putExtra("posMenus", passedPOSMenus);
                    intent.putExtra("restaurant", restaurant);
                    intent.putExtra("selectedDiningOption", selectedDiningOption);
                }
            } else if (selectedDiningOption.getDiningType().getName().equals("TAKEOUTNOW")) {
                if (availablePOSMenus != null && availablePOSMenus.size() == 1) {
                    intent = new Intent(getActivity(), MenuListActivity.class);
                    intent.putExtra("restaurant", restaurant);
                    intent.putExtra("posMenu", availablePOSMenus.get(0));
                } else {
                    intent = new Intent(getActivity(), ChooseMenuActivity.class);
                    ArrayList<POSMenu> passedPOSMenus = new ArrayList<POSMenu>();
                    passedPOSMenus.addAll(posMenus);
                    ArrayList<POSMenu> passedAvailablePOSMenus = new ArrayList<POSMenu>();
                    passedAvailablePOSMenus.addAll(availablePOSMenus);
                    intent.putExtra("availablePOSMenus", passedAvailablePOSMenus);
                    intent.putExtra("posMenus", passedPOSMenus);
                    intent.putExtra("restaurant", restaurant);
                    intent.putExtra("selectedDiningOption", selectedDiningOption);
                }
            } else if (selectedDiningOption.getDiningType().getName().equals("TAKEOUTLATER")) {
                // Takeout for later needs a pickup date first, so menus are not passed here.
                intent = new Intent(getActivity(), TakeoutLaterDateActivity.class);
                intent.putExtra("selectedDiningOption", selectedDiningOption);
                intent.putExtra("restaurant", restaurant);
            } else if (selectedDiningOption.getDiningType().getName().equals("THIRDPARTY")){
                intent = new Intent(context, WebActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("url", selectedDiningOption.getThirdPartyURL());
            }
        } else {
            // Also reached when getDiningOptions returns null, because each earlier test needs a
            // non-null list.
            intent = new Intent(getActivity(), ChooseDiningOptionActivity.class);
            ArrayList<POSMenu> passedPOSMenus = new ArrayList<POSMenu>();
            passedPOSMenus.addAll(posMenus);
            ArrayList<POSMenu> passedAvailablePOSMenus = new ArrayList<POSMenu>();
            passedAvailablePOSMenus.addAll(availablePOSMenus);
            intent.putExtra("availablePOSMenus", passedAvailablePOSMenus);
            intent.putExtra("posMenus", passedPOSMenus);
            intent.putExtra("restaurant", restaurant);
        }

        getActivity().startActivity(intent);
    }


    /**
     * Checks every dining option of every menu against the selected dining type by name. Only
     * menus whose getMenuCurrentlyAvailable is TRUE count, so null counts as unavailable. A menu
     * that lists the same dining type twice is added twice. Example: Breakfast (DINEIN, available)
     * and Dinner (DINEIN and TAKEOUTNOW, unavailable), with TAKEOUTNOW selected, gives an empty
     * list.
     */
    private List<POSMenu> getAvailablePOSMenusForDiningOption(DiningOption selectedDiningOption){
        List<POSMenu> foundMenus = new ArrayList<POSMenu>();

        for (POSMenu currentMenu : posMenus){
            for (DiningOption currentMenuDiningOption : currentMenu.getDiningOptions()){
                if (selectedDiningOption.getDiningType().getName().equals(currentMenuDiningOption.getDiningType().getName())
                        && Boolean.TRUE.equals(currentMenu.getMenuCurrentlyAvailable())){
                    foundMenus.add(currentMenu);
                }
            }
        }

        return foundMenus;
    }





    /**
     * Fetches the POS menus of a restaurant from the api server and then
     * continues to the ordering flow.
     */
    private class getPOSMenusForRestaurant extends AsyncTask<Void, Void, Boolean> {

        /**
         * The restaurant whose menus are fetched. onPostExecute uses it again for the cart ticket
         * and passes it to orderLogic.
         */
        Restaurant mRestaurant;


        getPOSMenusForRestaurant(Restaurant restaurant) {
            mRestaurant = restaurant;
        }

        /**
         * Builds the request url and GETs the POSMenusWrapper from the api server.
         * Returns true if the menus were retrieved.
         *
         * @param arg0
         * @return Boolean success with retrieval
         */
        @Override
        protected Boolean doInBackground(Void... arg0) {
            // Empty map: the URL has no {placeholders}, so getForObject has nothing to expand.
            HashMap<String, String> urlVariables = new HashMap<String, String>();
            String url = getActivity().getString(R.string.api_url_base) + getActivity().getString(R.string.api_url_prefix) +
                    "/posMenuMobileAPI/getPOSMenusForRestaurant";
            // create a new RestTemplate

            RestTemplate restTemplate = new RestTemplate();

            // create a new UriComponentsBuilder from the service url and add
            // query parameters
            UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder
                    .fromUriString(url);
            // The restaurant id is the only query parameter for this endpoint.
            uriComponentsBuilder.queryParam("restaurantId", mRestaurant.getRestaurantId());

            Log.i("Alex", "get Inside POS calling URL is -- " + uriComponentsBuilder.build().toUriString());

            // Adds Jackson so the JSON response body can be mapped onto POSMenusWrapper.
            restTemplate.getMessageConverters().add(
                    new MappingJackson2HttpMessageConverter());

            try {
                // getForObject throws on HTTP error statuses and connection failures. The catch
                // below turns any exception into false.
                POSMenusWrapper response = restTemplate.getForObject(
                        uriComponentsBuilder.build().toUriString(), POSMenusWrapper.class,
                        urlVariables);

                if (response != null) {

                    // Written on the background thread. It is read in onPostExecute, which
                    // AsyncTask runs on the UI thread after this method returns.
                    posMenus = response
                            .getPosMenus();

                    Log.i("Alex", "get Inside getting posMenu -- " + posMenus.toString());

                    return true;
                } else {
                    return false;
                }

            } catch (Exception e) {
                System.out.println(e.getMessage());
                return false;
            }

        }

        /**
         * Launches the progress dialog while the doInBackground of this task executes
         */
        @Override
        protected void onPreExecute() {

            // Created in onPreExecute because dialogs must be built on the UI thread, and this
            // method runs there before doInBackground.
            progressDialog = new ProgressDialog(getActivity());

            progressDialog.setMessage("Fetching menus...");

            if (progressDialog != null) {
                progressDialog.show();
            }

        }

        /**
         * Collects the currently available menus, makes sure the user is logged in
         * and verified and that the cart belongs to this restaurant, then continues
         * to the ordering flow.
         */
        @Override
        protected void onPostExecute(Boolean result) {


            // Dismissed first so that no return path below leaves the dialog on screen.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Appends the menus whose availability flag is TRUE to the list the caller set before
            // starting this task.
            if (posMenus != null){

                for (POSMenu currentMenu : posMenus){
                    if (Boolean.TRUE.equals(currentMenu.getMenuCurrentlyAvailable())){
                        availablePOSMenus.add(currentMenu);
                    }
                }
            }

            // The login and verification checks come before the result check. A logged-out user is
            // therefore sent to login even when the fetch failed.
            if (User.getCurrentUser(getActivity()) != null
                    && User.getCurrentUser(getActivity())
                    .getUserId() != null) {
                if (User.getCurrentUser(getActivity())
                        .getPhoneNumberVerified()) {

                    // A failed fetch for a verified user just ends here, with no message.
                    if (!result) {
                        return;
                    }
                    // Creates an empty cart ticket for this restaurant when the user has none.
                    // This makes sure the ticket comparisons below have something to compare.
                    if (User.getCurrentUser(getActivity()).getCurrentTicket() == null) {
                        User.getCurrentUser(getActivity()).setCurrentTicket(new Ticket(mRestaurant.getRestaurantId(),
                                User.getCurrentUser(getActivity()).getUserId(),
                                User.getCurrentUser(getActivity()).getPassword()));
                    }

                    // The cart belongs to another restaurant and has items. Only OK is offered,
                    // and it swaps in a new ticket before continuing. Dismissing the dialog any
                    // other way keeps the old cart and stops the ordering flow.
                    if (User.getCurrentUser(getActivity()).getCurrentTicket().getRestaurantId().intValue() != mRestaurant.getRestaurantId().intValue() &&
                            User.getCurrentUser(getActivity()).getCurrentTicket().getTicketItems().size() > 0){

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        builder.setTitle("Items are in cart from a different restaurant")
                                .setMessage("In order to proceed we need to empty your cart, press OK to proceed")

                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        User.getCurrentUser(getActivity()).setCurrentTicket(new Ticket(mRestaurant.getRestaurantId(),
                                                User.getCurrentUser(getActivity()).getUserId(),
                                                User.getCurrentUser(getActivity()).getPassword()));

                                        dialog.cancel();


                                        orderLogic(mRestaurant);
                                    }
                                });
                        builder.show();

                    } else if (User.getCurrentUser(getActivity()).getCurrentTicket().getRestaurantId().intValue() != mRestaurant.getRestaurantId().intValue()) {
                        User.getCurrentUser(getActivity()).setCurrentTicket(new Ticket(mRestaurant.getRestaurantId(),
                                User.getCurrentUser(getActivity()).getUserId(),
                                User.getCurrentUser(getActivity()).getPassword()));
                        orderLogic(mRestaurant);
                    } else {
                        // The cart already belongs to this restaurant, so its items are kept.
                        orderLogic(mRestaurant);
                    }

                } else {
                    Intent openViewDetailsActivity = new Intent(
                            getActivity(),
                            ProfileActivity.class);
                    getActivity().startActivity(
                            openViewDetailsActivity);
                }
            } else {
                Intent openViewDetailsActivity = new Intent(
                        getActivity(), LoginActivity.class);
                // The restaurant is passed to LoginActivity along with the login request.
                openViewDetailsActivity.putExtra("restaurant", mRestaurant);
                getActivity().startActivity(openViewDetailsActivity);

            }
        }
    }


    /**
     * Fetches the restaurants of the group from the api server and opens the
     * screen for the selected app option.
     */
    private class LongRunningGetRestaurants extends AsyncTask<Void, Void, Boolean> {

        /**
         * Builds the request url and GETs the RestaurantReturnWrapper from the api
         * server. Returns true if the restaurants were retrieved.
         *
         * @param params
         * @return Boolean success with retrieval
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            // Empty map: all request parameters are added as query parameters below, not as URL
            // template variables.
            HashMap<String, String> urlVariables = new HashMap<String, String>();
            String url = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) +
                    "/mobile/native/restaurants";
            // create a new RestTemplate

            RestTemplate restTemplate = new RestTemplate();


            // create a new UriComponentsBuilder from the service url and add
            // query parameters
            UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder
                    .fromUriString(url);
            // offset comes from the shared RestaurantParameter singleton, so this request uses
            // whatever offset other screens have set there.
            uriComponentsBuilder.queryParam("offset",
                    RestaurantParameter.getInstance().getOffset());
            // reduced, waitListOnly, groupId and withCount are fixed flags for this request.
            // groupId comes from the app's resources.
            uriComponentsBuilder.queryParam("reduced", true);
            uriComponentsBuilder.queryParam("waitListOnly", true);
            uriComponentsBuilder.queryParam("groupId", getString(R.string.group_id));
            uriComponentsBuilder.queryParam("withCount", true);

            restTemplate.getMessageConverters().add(
                    new MappingJackson2HttpMessageConverter());

            try {
                Log.i("Alex", "get Inside calling URL is -- " + uriComponentsBuilder.build().toUriString());
                RestaurantReturnWrapper response = restTemplate.getForObject(
                        uriComponentsBuilder.build().toUriString(), RestaurantReturnWrapper.class,
                        urlVariables);

                if (response != null) {
                    // If the wrapper has no restaurant return, this line throws
                    // NullPointerException, and the catch below turns it into false.
                    restaurants = response
                            .getRestaurantReturn().getRestaurants();
                    return true;
                } else {
                    return false;
                }

            } catch (Exception e) {
                System.out.println(e.getMessage());
                return false;
            }
        }

        /**
         * Launches the progress dialog while the doInBackground of this task executes
         */
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog
                    .setMessage("Fetching Restaurants...");

            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        /**
         * When the restaurants were retrieved, opens the screen for the selected
         * app option with the first returned restaurant, or tells the user that
         * none were found.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // Dismissed before any branching so the dialog does not stay on screen after a
            // failure.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (result) {

                // An empty list shows a custom toast. setView replaces the default toast layout,
                // so the TextView text is the one shown, not the makeText message.
                if (restaurants != null && restaurants.size() == 0) {
                    Toast toast = Toast
                            .makeText(
                                    getActivity(),
                                    "There are currently no restaurants near you.  Please check back soon!",
                                    Toast.LENGTH_LONG);
                    TextView view = new TextView(getActivity());
                    view.setBackgroundColor(Color.DKGRAY);
                    view.setTextColor(Color.WHITE);
                    view.setTextSize(30);
                    view.setTypeface(Typeface.create("serif", Typeface.BOLD));

                    view.setPadding(10, 10, 10, 10);
                    view.setText("There are currently no restaurants nearby. " +
                            "Please check back soon!");
                    toast.setView(view);
                    toast.show();
                } else if (selectedAppOption.getAppOptionType() == AppOption.AppOptionType.AppOptionTypeLocation) {
                    Restaurant restaurant = restaurants.get(0);
                    Intent openViewDetailsActivity = new Intent(
                            getActivity(), RestaurantActivity.class);
                    openViewDetailsActivity.putExtra("restaurant",
                            restaurant);
                    getActivity().startActivity(openViewDetailsActivity);
                } else if (selectedAppOption.getAppOptionType() == AppOption.AppOptionType.AppOptionTypeLoyalty) {
                    Restaurant restaurant = restaurants.get(0);
                    // A null loyalty flag counts as disabled and shows the "not available" dialog.
                    if (restaurant.getIsLoyaltyProgramEnabled() == null ||
                            !restaurant.getIsLoyaltyProgramEnabled()) {
                        AlertDialog.Builder loyaltyAlert = new AlertDialog.Builder(getActivity());

                        loyaltyAlert.setTitle("Currently not available")
                                .setMessage("Currently not available")

                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                        dialog.cancel();
                                    }
                                });
                        loyaltyAlert.show();
                    } else {
                        Intent openViewDetailsActivity = new Intent(
                                getActivity(), RestaurantLoyaltyActivity.class);
                        openViewDetailsActivity.putExtra("restaurant",
                                restaurant);
                        getActivity().startActivity(openViewDetailsActivity);
                    }
                } else if (selectedAppOption.getAppOptionType() ==  AppOption.AppOptionType.AppOptionTypeOrder) {
                    Restaurant restaurant = restaurants.get(0);
                    // The menus are fetched only when online ordering is enabled. Otherwise
                    // nothing happens and no message is shown.
                    if (restaurant.getIsOnlineOrderingEnabled() != null &&
                            restaurant.getIsOnlineOrderingEnabled()) {
                        // A fresh empty list is needed because
                        // getPOSMenusForRestaurant.onPostExecute appends to it.
                        availablePOSMenus = new ArrayList<POSMenu>();
                        fetchTask = new getPOSMenusForRestaurant(restaurant).execute();
                    }
                } else if (selectedAppOption.getAppOptionType() ==  AppOption.AppOptionType.AppOptionTypePayAtTable) {
                    // Pay at table fetches menus without checking whether online ordering is
                    // enabled.
                    Restaurant restaurant = restaurants.get(0);
                    availablePOSMenus = new ArrayList<POSMenu>();
                    fetchTask = new getPOSMenusForRestaurant(restaurant).execute();
                }  else if (selectedAppOption.getAppOptionType() ==  AppOption.AppOptionType.AppOptionTypeVisitUs) {
                    Restaurant restaurant = restaurants.get(0);

                    // Any reservation path leads to VisitUsActivity. Without one, hidden host info
                    // goes to makeReservationLogic, and with no reservation flags and no URL that
                    // shows the "Visit The Restaurant" dialog. Otherwise the waitlist checks run.
                    if ((restaurant.getIsUserOnlineReservationsEnabled()) || (restaurant.getIsAdvancedOnlineReservationEnabled()) ||
                            (restaurant.getExternalReservationsURL() != null && restaurant.getExternalReservationsURL().length() > 0)){

                        Intent openViewDetailsActivity = new Intent(
                                getActivity(), VisitUsActivity.class);
                        openViewDetailsActivity.putExtra("restaurant", restaurant);
                        getActivity().startActivity(openViewDetailsActivity);
                    } else if (restaurant.getIsHideHostInfo()) {
                        makeReservationLogic(restaurant);
                    } else {
                        joinWaitlistLogic(restaurant);
                    }
                } else if (selectedAppOption.getAppOptionType() ==  AppOption.AppOptionType.AppOptionTypeUntapped){
                    Restaurant restaurant = restaurants.get(0);
                    if (restaurant.getUntappdURL() != null && restaurant.getUntappdURL().length() > 0) {
                        Intent intent = new Intent(context, WebActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("url", "http://" + restaurant.getUntappdURL());
                        context.startActivity(intent);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                getActivity());

                        builder.setTitle("Currently Unavailable")
                                .setMessage("Currently Unavailable")

                                .setPositiveButton(
                                        android.R.string.ok,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {

                                                dialog.cancel();
                                            }
                                        });
                        builder.show();
                    }
                } else if (selectedAppOption.getAppOptionType() ==  AppOption.AppOptionType.AppOptionTypeBrassTap) {
                    // Reached for the beer finder only when the locations screen is skipped;
                    // otherwise the click handler opens it directly.
                    Intent beerIntent = new Intent(getActivity(), FindBeersActivity.class);
                    beerIntent.putExtra("restaurant", restaurants.get(0));
                    startActivity(beerIntent);
                }
            }
        }
    }




    /**
     * Fetches the rewards and rewardBlocks of the restaurant group from the
     * api server and opens the matching loyalty screen.
     */
    private class LongRunningGetRewards extends AsyncTask<Void, Void, Boolean> {

        /**
         * Builds the request url and GETs the RewardWrapper object from the api
         * server. Returns true if retrieval of the RewardWrapper object was
         * successful.
         *
         * @param arg0
         * @return Boolean success with retrieval
         */
        @Override
        protected Boolean doInBackground(Void... arg0) {
            // Empty map, as in the other fetches. The request parameters go through the query
            // builder instead.
            HashMap<String, String> urlVariables = new HashMap<String, String>();
            String url = getActivity().getResources().getString(R.string.api_url_base) +
                    getActivity().getResources().getString(R.string.api_url_prefix) +
                    "/restaurantRewardAPI/getRewardsAndRewardBlocksForRestaurantGroup";
            // create a new RestTemplate
            RestTemplate restTemplate = new RestTemplate();

            // create a new UriComponentsBuilder from the service url and add
            // query parameters
            UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder
                    .fromUriString(url);
            // Rewards are requested for the whole restaurant group. showItems is sent as false.
            uriComponentsBuilder.queryParam("restaurantGroupId", (getActivity().getResources()
                    .getString(R.string.group_id)));
            uriComponentsBuilder.queryParam("showItems", "false");

            // userId is added only when there is a current user, so a logged-out request gets
            // group-level data without a balance for a user.
            if (User.getCurrentUser(getActivity()) != null) {

                uriComponentsBuilder.queryParam("userId",
                        User.getCurrentUser(context)
                                .getUserId());
            }

            restTemplate.getMessageConverters().add(
                    new MappingJackson2HttpMessageConverter());

            Log.i("Alex", "Inside calling URL is -- " + uriComponentsBuilder.build().toUriString());
            try {
                RewardWrapper response = restTemplate.getForObject(
                        uriComponentsBuilder.build().toUriString(), RewardWrapper.class,
                        urlVariables);

                if (response != null) {
                    rewards = response.getRewardWrapper()
                            .getRewards();

                    passportCards = response.getRewardWrapper()
                            .getPassportCards();
                    rewardBlocks = response.getRewardWrapper()
                            .getRewardBlocks();
                    currentBalance = response.getRewardWrapper()
                            .getCurrentBalance();

                    redeemedMilestones = response.getRewardWrapper()
                            .getRedeemedMilestones();

                    currentTiers = response.getRewardWrapper()
                            .getCurrentTiers();

                    // Sorted by name, ignoring case, before the lists are split, so both derived
                    // lists stay alphabetical. Example: "beer club", "Coffee", "apple" become
                    // apple, beer club, Coffee. A block without a name throws, and the catch turns
                    // that into false.
                    Collections.sort(rewardBlocks,
                            new Comparator<RewardBlock>() {

                                @Override
                                public int compare(RewardBlock lhs,
                                                   RewardBlock rhs) {

                                    return lhs.getName().compareToIgnoreCase(
                                            rhs.getName());
                                }
                            });

                    // Both derived lists are built here in the background, so onPostExecute only
                    // reads them.
                    eligiblePointBlocks = generateEarnPointBlocks();

                    eligibleLoyaltyItems = generateLoyaltyItems();
                    return true;
                } else {
                    return false;
                }

            } catch (Exception e) {
                System.out.println(e.getMessage());
                return false;
            }
        }

        /**
         * Launches the progress dialog while the doInBackground of this task
         * executes
         */
        @Override
        protected void onPreExecute() {
            // No dialog is shown if context is still null, which is the case before onCreateView
            // has run.
            if (context != null) {
                progressDialog = new ProgressDialog(context);

                progressDialog.setMessage("Loading...");

                if (progressDialog != null) {
                    progressDialog.show();
                }
            }
        }

        /**
         * This function launches the next activity when the doInBackground
         * function is completed. It uses the result from the doInBackground
         * function to ensure it was completed successfully. It also handles the
         * retrieved reward and rewardBlock information appropriately to setup
         * the activity.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (result) {

                if (User.getCurrentUser(context) != null
                        && User.getCurrentUser(context).getUserId() != null) {
                    // Example: a currentBalance of 120 gives "You Have 120 Points".
                    pointString = "You Have " + String.valueOf(currentBalance)
                            + " Points";

                    loyaltyOptions.add(new LoyaltyOption(pointString,
                            "Tap to view available rewards", LoyaltyOption.LoyaltyOptionType.LoyaltyOptionTypeBalance));
                } else {
                    // A logged-out user sees a login prompt in place of a balance.
                    loyaltyOptions.add(new LoyaltyOption("Login to see your points",
                            "", LoyaltyOption.LoyaltyOptionType.LoyaltyOptionTypeBalance));
                }

                // The Earn Points row is added only when at least one block that is not a passport
                // exists.
                if (eligiblePointBlocks.size() > 0) {
                    loyaltyOptions.add(new LoyaltyOption("Earn Points",
                            "View the different ways you can earn points", LoyaltyOption.LoyaltyOptionType.LoyaltyOptionTypeEarnPoints));
                }

                for (RewardBlock currentBlock : eligibleLoyaltyItems) {
                    loyaltyOptions.add(currentBlock);
                }

                // The screen depends on how many rows were collected. Only a single-row list is
                // examined further; more rows go to RestaurantLoyaltyActivity.
                if (loyaltyOptions.size() == 1) {
                    if (loyaltyOptions.get(0).getClass() == RewardBlock.class) {
                        rewardBlock = eligibleLoyaltyItems.get(0);

                        // getShowPunchCard picks the punch-card screen. Otherwise the passport
                        // detail screen opens with the matching card, the balance and every
                        // passport card.
                        if (rewardBlock.getShowPunchCard()) {
                            Intent openPunchDetail = new Intent(context,
                                    PunchCardActivity.class);
                            openPunchDetail.putExtra("rewardBlock", rewardBlock);
                            openPunchDetail.putExtra("restaurant",
                                    restaurant);
                            startActivity(openPunchDetail);
                        } else {
                            Intent openViewDetailsActivity = new Intent(context,
                                    PassportDetailActivity.class);
                            openViewDetailsActivity.putExtra("rewardBlock",
                                    rewardBlock);
                            openViewDetailsActivity.putExtra(
                                    "restaurant", restaurant);
                            openViewDetailsActivity.putExtra("passportCard",
                                    getPassportForRewardBlock(rewardBlock));

                            openViewDetailsActivity.putExtra("currentBalance",
                                    currentBalance);
                            // Copied into an ArrayList because that class is Serializable and can
                            // be carried as an Intent extra.
                            ArrayList<PassportCard> sendPassportCards = new ArrayList<PassportCard>();
                            sendPassportCards.addAll(passportCards);
                            openViewDetailsActivity.putExtra("passportCards",
                                    sendPassportCards);
                            startActivity(openViewDetailsActivity);
                        }
                    } else {

                        // Opens RestaurantLoyaltyActivity with no extras. The non-group loyalty
                        // path in LongRunningGetRestaurants sends the restaurant instead.
                        Intent openViewDetailsActivity = new Intent(getActivity(),
                                RestaurantLoyaltyActivity.class);
                        getActivity().startActivity(openViewDetailsActivity);
                    }
                } else {
                    // More than one row opens the same loyalty screen, also with no extras.
                    Intent openViewDetailsActivity = new Intent(getActivity(),
                            RestaurantLoyaltyActivity.class);
                    getActivity().startActivity(openViewDetailsActivity);
                }
            }
        }
    }


}
