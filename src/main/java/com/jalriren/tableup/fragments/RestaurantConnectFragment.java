/*
 * Shows a restaurant's background photo and a tappable list of ways to connect with it, and sends
 * each tap to a web page, a feedback screen, a preferences screen or a gift-card screen. The
 * restaurant arrives in the argument bundle from newInstance and is read back in onCreate.
 * onCreateView builds two lists that must stay in step: the visible labels, and the URLs for link
 * entries only. The click handler maps a tapped position back to a URL using that shared order.
 * The fragment is retained across configuration changes, so onAttach refreshes the stored context
 * each time a new activity hosts it, and the host must implement OnFragmentInteractionListener.
 */
package com.jalriren.tableup.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.koushikdutta.ion.Ion;
import com.jalriren.tableup.FeedbackActivity;
import com.jalriren.tableup.GiftCardActivity;
import com.jalriren.tableup.GuestPreferencesActivity;
import com.jalriren.tableup.R;
import com.jalriren.tableup.WebActivity;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.User;

import java.util.ArrayList;
import java.util.List;

public class RestaurantConnectFragment extends Fragment {
    /**
     * Host activity cast to the callback interface; non-null only between onAttach and onDetach.
     */
    private OnFragmentInteractionListener mListener;
    private ListView connectListView;
    private Restaurant restaurant;
    /**
     * One URL per link entry, in the same order those entries were added to the label list.
     * Feedback, preferences and gift-card linking have no slot here, which is why the click
     * handler offsets the index.
     */
    private List<String> connectUrls;
    /**
     * Hosting activity, used for intents, the adapter and dialogs; replaced on every attach.
     */
    Context context;


    /**
     * Puts the restaurant in the fragment arguments so it survives the framework re-creating the
     * fragment; the key "restaurant" must match the read in onCreate, and Restaurant must be
     * Serializable for putSerializable.
     */
    public static RestaurantConnectFragment newInstance(Restaurant restaurant) {
        RestaurantConnectFragment fragment = new RestaurantConnectFragment();

        Bundle args = new Bundle();
        args.putSerializable("restaurant", restaurant);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads back the restaurant stored by newInstance; getArguments() returns null if the
        // fragment was built without that factory, so newInstance is the way to create it.
        restaurant = (Restaurant) getArguments().getSerializable("restaurant");
        context = getActivity();
        // Keeps this instance, with its restaurant, alive across rotation instead of re-creating
        // it.
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_restaurant_connect, container, false);

        // Final so the click listener can look up the tapped label by position. Both lists are
        // rebuilt on every view creation, so a retained instance does not collect duplicate
        // entries.
        final List<String> connects = new ArrayList<String>();
        connectUrls = new ArrayList<String>();

        ImageView img = (ImageView) view.findViewById(R.id.backgroundImageView);

        if(restaurant != null)
        {
            // A non-empty photo URL is loaded asynchronously into the image view by Ion; otherwise
            // the bundled placeholder is shown.
            if(restaurant.getBackgroundPhotoURL() != null && restaurant.getBackgroundPhotoURL().length() > 0)
            {
                Ion.with(img).load(restaurant.getBackgroundPhotoURL());
            }
            else
            {
                img.setImageResource(R.drawable.placeholder);
            }
        }

        // Feedback is added first and has no URL, so when it is present each link label sits one
        // position after its URL; the click handler depends on this.
        if(restaurant.getIsFeedbackEnabled())
        {
            connects.add("Leave Feedback");
        }
        if(restaurant.getFacebookURL() != null && restaurant.getFacebookURL().length() > 0)
        {
            connects.add("Facebook");
            connectUrls.add("https://" + restaurant.getFacebookURL());
        }
        if(restaurant.getTwitterUserName() != null && restaurant.getTwitterUserName().length() > 0)
        {
            connects.add("Twitter");
            connectUrls.add("https://twitter.com/" + restaurant.getTwitterUserName());
        }
        if(restaurant.getInstagram() != null && restaurant.getInstagram().length() > 0)
        {
            connects.add("Instagram");
            connectUrls.add("https://instagram.com/" + restaurant.getInstagram());
        }
        if(restaurant.getUntappdURL() != null && restaurant.getUntappdURL().length() > 0)
        {
            connects.add("Untappd");
            connectUrls.add("http://" + restaurant.getUntappdURL());
        }
        if(restaurant.getBeermenusURL() != null && restaurant.getBeermenusURL().length() > 0)
        {
            connects.add("BeerMenus");
            connectUrls.add("https://" + restaurant.getBeermenusURL());
        }
        if(restaurant.getFoursquareURL() != null && restaurant.getFoursquareURL().length() > 0)
        {
            connects.add("Foursquare");
            connectUrls.add("http://" + restaurant.getFoursquareURL());
        }
        if(restaurant.getGoingOutURL() != null && restaurant.getGoingOutURL().length() > 0)
        {
            connects.add("Going Out");
            connectUrls.add("http://" + restaurant.getGoingOutURL());
        }
        if(restaurant.getRestaurantEventsURL() != null && restaurant.getRestaurantEventsURL().length() > 0)
        {
            connects.add("Restaurant Events");
            connectUrls.add("http://" + restaurant.getRestaurantEventsURL());
        }
        if(restaurant.getGiftCardLink() != null && restaurant.getGiftCardLink().length() > 0)
        {
            connects.add("Purchase Gift Cards");
            connectUrls.add("http://" + restaurant.getGiftCardLink());
        }

        // Preferences show unless the flag is explicitly true; a null flag counts as not hidden.
        // This entry and the gift-card one come after all link entries and have no URL, so they
        // are matched by label before the URL lookup.
        if(restaurant.getHideUserPreferences() == null || !restaurant.getHideUserPreferences())
        {
            connects.add("Add Your Preferences");
        }
        // Shown only when the flag is non-null and true.
        if(restaurant.getIsGiftCardIntegrated() != null && restaurant.getIsGiftCardIntegrated())
        {
            connects.add("Link My Gift Cards");
        }

        connectListView = (ListView) view.findViewById(R.id.connectListView);

        // Uses the platform's one-line row layout, with the connects list as its data.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1, connects);

        // Set The Adapter
        connectListView.setAdapter(adapter);

        connectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int i, final long id) {

                String url;

                // Dispatch is by label text, so these strings must match the ones added above
                // exactly.
                String label = connects.get(i);

                // Feedback
                if(label.equals("Leave Feedback"))
                {
                    // A set external form link opens in the in-app web screen with an http prefix.
                    // Otherwise the native feedback screen opens for a result with request code 1.
                    if(restaurant.getFeedBackFormLink() != null && restaurant.getFeedBackFormLink().length() > 0)
                    {
                        Intent intent = new Intent(context, WebActivity.class);
                        // Any activities above an existing web screen in the task are closed
                        // before it is shown, instead of stacking another copy on top.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("url", "http://" + restaurant.getFeedBackFormLink());
                        startActivity(intent);
                    }
                    else
                    {
                        Intent intent = new Intent(context, FeedbackActivity.class);
                        intent.putExtra("restaurant", restaurant);
                        startActivityForResult(intent, 1);
                    }
                }
                else if(label.equals("Add Your Preferences"))
                {
                    // A missing user or one without an id counts as logged out; the user only sees
                    // a dialog asking them to log in, and no screen opens.
                    if (User.getCurrentUser(context) == null || User.getCurrentUser(context).getUserId() == null) {
                        new AlertDialog.Builder(context)
                                .setTitle("Login")
                                .setMessage("You must be logged in to leave preferences for a restaurant.  Please login and come back to leave preferences.")
                                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .show();
                    }
                    else {
                        Intent intent = new Intent(context, GuestPreferencesActivity.class);
                        intent.putExtra("restaurant", restaurant);

                        startActivityForResult(intent, 1);
                    }
                }
                else if(label.equals("Link My Gift Cards"))
                {
                    if (User.getCurrentUser(context) == null || User.getCurrentUser(context).getUserId() == null) {
                        new AlertDialog.Builder(context)
                                .setTitle("Login")
                                .setMessage("You must be logged in to add gift cards for a restaurant.  Please login and come back to add gift cards.")
                                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .show();
                    }
                    else {
                        Intent intent = new Intent(context, GiftCardActivity.class);
                        intent.putExtra("restaurant", restaurant);

                        startActivityForResult(intent, 1);
                    }
                }
                // Link entries; "Leave Feedback" has no URL, so the index shifts by one when it is shown
                else {
                    // Worked example: with feedback enabled and labels [Leave Feedback, Facebook,
                    // Twitter], tapping Twitter at position 2 reads connectUrls[1], the Twitter
                    // URL. With feedback disabled, Twitter sits at position 1 and reads
                    // connectUrls[1] directly.
                    if (restaurant.getIsFeedbackEnabled())
                        url = connectUrls.get(i - 1);
                    else
                        url = connectUrls.get(i);

                    Intent intent = new Intent(context, WebActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;   // a retained fragment is attached again to the new screen after a rotation
        try {
            // Fails fast, with a message naming the host, if the activity does not implement the
            // callback interface.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference so the fragment does not hold on to an activity it has left.
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Asks the host to rebuild its options menu each time this fragment returns to the
        // foreground; the null check guards against no attached activity.
        if(getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }

    /**
     * Callback the host activity must implement; the cast in onAttach enforces this.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
