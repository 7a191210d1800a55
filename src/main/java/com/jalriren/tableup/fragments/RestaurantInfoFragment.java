/*
 * Shows a restaurant's details (background photo, feedback buttons, an optional events button, and
 * tappable directions, phone and website entries) and launches the screen or external app each one
 * needs. The restaurant, and optionally a visit id and an existing feedback record, come in
 * through one of the two newInstance factories and are read in onCreate. onCreateView wires the
 * buttons according to whether feedback already exists: feedback screens use request code 1 and
 * login uses code 2. onActivityResult turns a successful login into a second press of the feedback
 * button and a successful submit into a thank-you dialog. Calling goes through onCall, which asks
 * for the phone permission with code 123 and is called again from onRequestPermissionsResult once
 * it is granted.
 */
package com.jalriren.tableup.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.jalriren.tableup.ApplicationSettings;
import com.jalriren.tableup.FeedbackActivity;
import com.jalriren.tableup.FindEventsActivity;
import com.jalriren.tableup.LoginActivity;
import com.jalriren.tableup.R;
import com.jalriren.tableup.WebActivity;
import com.jalriren.tableup.models.Feedback;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.UserConnectReward;
import com.jalriren.tableup.models.wrappers.RestaurantSingleWrapper;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement
 * {@link OnFragmentInteractionListener}.
 * Use the {@link RestaurantInfoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RestaurantInfoFragment extends Fragment {
    private OnFragmentInteractionListener mListener;
    private Restaurant restaurant;
    Context context;
    private ImageView imageViewFacebook;
    private ImageView imageViewTwitter;
    private ImageView imageViewInstagram;
    private ImageView imageViewEmail;
    private ProgressDialog connectionProgressDialog;
    /**
     * Filled by the background wait-time request with the restaurant the server sends back.
     */
    private Restaurant restaurantReturn;
    private Button feedbackButton;
    private Button findEventsButton;
    private Button leaveFeedbackFullButton;
    private LinearLayout findEventLinearLayout;
    private LinearLayout buttonLayout;
    private UserConnectReward connectReward;
    ViewGroup restaurantDetailContainer;
    /**
     * Visit the feedback belongs to; null when built with the one-argument factory, and passed
     * unchanged to the feedback screen.
     */
    private Integer visitId;
    /**
     * Existing feedback for this visit; when non-null the buttons show a completed state and hand
     * this record to the feedback screen.
     */
    Feedback feedback;
    private Integer feedbackId;


    public static RestaurantInfoFragment newInstance(Restaurant restaurant) {
        RestaurantInfoFragment fragment = new RestaurantInfoFragment();

        Bundle args = new Bundle();
        args.putSerializable("restaurant", restaurant);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Stores the visit id as a Serializable Integer and the feedback as a Parcelable, so Feedback
     * must implement Parcelable; null values are stored and read back as null.
     */
    public static RestaurantInfoFragment newInstance(Restaurant restaurant, Integer visitId, Feedback feedback) {
        RestaurantInfoFragment fragment = new RestaurantInfoFragment();

        Bundle args = new Bundle();
        args.putSerializable("visitId", visitId);
        args.putSerializable("restaurant", restaurant);
        args.putParcelable("feedback", feedback);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the one-argument factory the visitId and feedback keys are absent, so both read
        // back as null and the fragment treats feedback as not yet left.
        visitId = (Integer) getArguments().getSerializable("visitId");
        restaurant = (Restaurant) getArguments().getSerializable("restaurant");
        feedback = getArguments().getParcelable("feedback");
        context = getActivity();
        // Retained across rotation; setHasOptionsMenu lets this fragment add to the host's options
        // menu.
        this.setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_restaurant_info, container, false);

        restaurantDetailContainer = container;

        feedbackButton = (Button) view.findViewById(R.id.leaveFeedbackButton);
        findEventsButton = (Button) view.findViewById(R.id.findEventsButton);
        leaveFeedbackFullButton = (Button) view.findViewById(R.id.leaveFeedbackFullButton);


        ImageView img = (ImageView) view.findViewById(R.id.backgroundImageView);

        findEventLinearLayout = (LinearLayout) view.findViewById(R.id.findEventLinearLayout);
        // The events row and the full-width feedback button start hidden; the events row is shown
        // below only when the application setting enables it.
        findEventLinearLayout.setVisibility(View.GONE);
        leaveFeedbackFullButton.setVisibility(View.GONE);

        findEventsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FindEventsActivity.class);
                intent.putExtra("restaurant", restaurant);

                startActivity(intent);
            }
        });

        if(restaurant != null)
        {
            if(restaurant.getBackgroundPhotoURL() != null && restaurant.getBackgroundPhotoURL().length() > 0)
            {
                Ion.with(img).load(restaurant.getBackgroundPhotoURL());
            }
            else
            {
                img.setImageResource(R.drawable.placeholder);
            }
        }

        if (ApplicationSettings.getInstance(context).getIsFindEvents()) {
            findEventLinearLayout.setVisibility(View.VISIBLE);
        }

        // Feedback already given: both feedback buttons get a completed label and icon and open
        // the feedback screen with the existing record, using request code 1.
        if(feedback != null)
        {
            feedbackButton.setText("Feedback Completed");
            // Places the completed icon at the start (left) of the text; the zeros mean no
            // drawable on the other three sides.
            feedbackButton.setCompoundDrawablesWithIntrinsicBounds( R.drawable.completedfeedback, 0, 0, 0);

            feedbackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, FeedbackActivity.class);
                    intent.putExtra("visitId", visitId);
                    intent.putExtra("restaurant", restaurant);
                    intent.putExtra("feedback", feedback);

                    startActivityForResult(intent, 1);
                }
            });

            leaveFeedbackFullButton.setText("Feedback Completed");
            leaveFeedbackFullButton.setCompoundDrawablesWithIntrinsicBounds( R.drawable.completedfeedback, 0, 0, 0);

            leaveFeedbackFullButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, FeedbackActivity.class);
                    intent.putExtra("visitId", visitId);
                    intent.putExtra("restaurant", restaurant);
                    intent.putExtra("feedback", feedback);

                    startActivityForResult(intent, 1);
                }
            });
        }
        else
        {
            // No feedback yet: a logged-out user (no user, or no user id) goes to login with
            // request code 2 so onActivityResult can resume the feedback flow. A logged-in user
            // goes straight to the feedback screen with code 1.
            feedbackButton.setText("Leave Feedback");

            feedbackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (User.getCurrentUser(context) == null || User.getCurrentUser(context).getUserId() == null) {
                        Intent intent = new Intent(RestaurantInfoFragment.this.getActivity(), LoginActivity.class);
                        startActivityForResult(intent, 2);
                    }
                    else {
                        Intent intent = new Intent(context, FeedbackActivity.class);
                        intent.putExtra("visitId", visitId);
                        intent.putExtra("restaurant", restaurant);

                        startActivityForResult(intent, 1);
                    }
                }
            });

            leaveFeedbackFullButton.setText("Leave Feedback");

            leaveFeedbackFullButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (User.getCurrentUser(context) == null || User.getCurrentUser(context).getUserId() == null) {
                        Intent intent = new Intent(RestaurantInfoFragment.this.getActivity(), LoginActivity.class);
                        startActivityForResult(intent, 2);
                    }
                    else {
                        Intent intent = new Intent(context, FeedbackActivity.class);
                        intent.putExtra("visitId", visitId);
                        intent.putExtra("restaurant", restaurant);

                        startActivityForResult(intent, 1);
                    }
                }
            });
        }

        TextView directionsTextView = (TextView) view.findViewById(R.id.directionsTextView);
        directionsTextView.setText("Directions to " + restaurant.getAddress1());
        directionsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String map = "http://maps.google.co.in/maps?q=";

                // Joins street, city, state and zip with single spaces into the map query, e.g.
                // "12 Main St Springfield IL 62701"; ACTION_VIEW on the resulting http URL lets
                // the system choose a browser or maps app.
                String address = restaurant.getAddress1() + " " + restaurant.getCityName() + " " + restaurant.getState() + " " + restaurant.getZipcode();

                map = map + address;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(map));
                startActivity(intent);
            }
        });
        TextView phoneNumberTextView = (TextView) view.findViewById(R.id.phoneNumberTextView);
        phoneNumberTextView.setText("Call " + restaurant.getPhoneNumber());
        phoneNumberTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCall();
            }
        });
        TextView websiteTextView = (TextView) view.findViewById(R.id.websiteTextView);
        websiteTextView.setText("Website");
        websiteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://" + restaurant.getWebsite();

                Intent intent = new Intent(context, WebActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Places a direct call, which needs the CALL_PHONE runtime permission. When it is not granted,
     * the permission is requested with code 123 and nothing else happens until
     * onRequestPermissionsResult calls back in. When it is granted, ACTION_CALL dials the
     * restaurant's number at once without showing the dialer.
     */
    public void onCall() {
        int permissionCheck;

        permissionCheck = ContextCompat.checkSelfPermission(this.getActivity(),
                Manifest.permission.CALL_PHONE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The fragment's own requestPermissions sends the answer to this fragment's
            // onRequestPermissionsResult; code 123 must match the case there.
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 123);
        } else {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + restaurant.getPhoneNumber()));
            startActivity(callIntent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 123: {

                // An empty result array means the request was cancelled; only a grant of the
                // single requested permission retries the call, and anything else just logs.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    onCall();
                } else {
                    Log.d("TAG", "Call Permission Not Granted");
                }
                return;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {   // logged in: go on to the feedback
            // performClick reruns the feedback button's listener, which checks the user again and,
            // now that they are logged in, opens the feedback screen with code 1.
            feedbackButton.performClick();
        }
        // A successful return from a feedback screen shows a thank-you dialog and switches the
        // small feedback button to the completed label and icon.
        if (requestCode == 1) {
            if(resultCode == Activity.RESULT_OK){

                // Show Dialog for Feedback Submitted
                new AlertDialog.Builder(context)
                        .setTitle("Feedback Submitted")
                        .setMessage("Thank You!  Your feedback was submitted.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();

                feedbackButton.setText("Feedback Completed");
                feedbackButton.setCompoundDrawablesWithIntrinsicBounds( R.drawable.completedfeedback, 0, 0, 0);
            }
        }
    }

    @Override
    public void onResume() {
        // Asks the host to rebuild its options menu before the base class resumes; skipped when no
        // activity is attached.
        if(getActivity() != null)
            getActivity().invalidateOptionsMenu();

        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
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

    /**
     * Callback the host activity must implement; the cast in onAttach enforces this.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Background request for the restaurant's estimated wait. doInBackground builds the endpoint
     * from string resources, adds the restaurant id as a query parameter, and fetches a
     * RestaurantSingleWrapper. The Boolean result reports whether a body came back.
     */
    private class getEstimatedWaitTime extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Map<String, String> urlparams = new HashMap<String, String>();
            String url = RestaurantInfoFragment.this.getActivity().getResources().getString(R.string.api_url_base) + RestaurantInfoFragment.this.getString(R.string.api_url_prefix) + "/restaurantNativeMobileAPI/getEstimatedWaitForRestaurant";

            RestTemplate restTemplate = new RestTemplate();

            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
            builder.queryParam("restaurantId", RestaurantInfoFragment.this.restaurant.getRestaurantId());

            // The Jackson converter lets RestTemplate map the JSON response body onto the wrapper
            // class.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            Log.i("Tobin", "getEstimatedWaitTime Inside calling URL is -- " + builder.build().toUriString());

            try {
                // The URL already carries its query string, so the empty urlparams map fills no
                // template variables. Any exception, network or parsing, is printed and reported
                // as false instead of being thrown.
                RestaurantSingleWrapper value = restTemplate.getForObject(builder.build().toUriString(), RestaurantSingleWrapper.class, urlparams);
                if(value != null) {
                    // Keeps only the restaurant inside the wrapper, written from the background
                    // thread.
                    RestaurantInfoFragment.this.restaurantReturn = value.getRestaurant();
                    return true;
                }
                else return false;
            }
            catch(Exception e)
            {
                System.out.println(e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
            }

            return;

        }
        }
}
