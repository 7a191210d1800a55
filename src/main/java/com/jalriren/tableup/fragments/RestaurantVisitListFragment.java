/*
 * Shows the signed-in user's restaurant visits and activity feed inside a three-page pager that
 * does not swipe: page 0 is the list, page 1 a login prompt and page 2 an empty-list message.
 * onResume picks a path. Without a user id it shows page 1; otherwise it starts an AsyncTask that
 * calls a REST endpoint with the user id, phone number, group id and a filter. On success,
 * showActivities builds a list of visits followed by user activities and selects page 0 or page 2;
 * on failure an alert is shown. The pager adapter also selects a page as each page is created,
 * using the same user and visit state. onPause cancels the task and closes its dialog.
 */
package com.jalriren.tableup.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalriren.tableup.LoginActivity;
import com.jalriren.tableup.MainActivity;
import com.jalriren.tableup.NoSwipeViewPager;
import com.jalriren.tableup.R;
import com.jalriren.tableup.adapters.RestaurantVisitAdapter;
import com.jalriren.tableup.models.Activity;
import com.jalriren.tableup.models.RestaurantVisit;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.UserActivity;
import com.jalriren.tableup.models.wrappers.ActivityWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link RestaurantVisitListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RestaurantVisitListFragment extends Fragment {

    /**
     * Arguments key for the section number, which onAttach passes to MainActivity.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * Refreshed in onCreate and on every onResume; a null user, or a user with a null id, counts
     * as signed out.
     */
    private User mCurrentUser;

    /**
     * Assigned only when the pager creates page 0; showActivities sets its adapter.
     */
    private RecyclerView recList;

    /**
     * The server's activity model, not an Android Activity; onAttach therefore names
     * android.app.Activity in full.
     */
    private Activity activity;

    /**
     * Visits from the last successful fetch; the pager adapter reads it to decide whether page 0
     * or page 2 should be current.
     */
    private List<RestaurantVisit> restaurantVisits;

    private NoSwipeViewPager mViewPager;

    private ViewPagerAdapter pagerAdapter;

    private ProgressDialog progressDialog;

    /**
     * Started by onResume and cancelled by onPause.
     */
    private LongRunningGetVisitsAndFeed visitsTask;

    /**
     *
     * @return A new instance of fragment RestaurantVisitListFragment.
     */
    public static RestaurantVisitListFragment newInstance(int sectionNumber) {
        RestaurantVisitListFragment fragment = new RestaurantVisitListFragment();
        Bundle args = new Bundle();
        // onAttach reads this value back, so instances built without newInstance have no arguments
        // for it.
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public RestaurantVisitListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCurrentUser = User.getCurrentUser(getActivity());

        // Created once per fragment and attached to each new pager in onViewCreated.
        pagerAdapter = new ViewPagerAdapter();
    }

    @Override
    public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);
        // Compares the simple class name, so only a host class named exactly MainActivity receives
        // onSectionAttached.
        if (activity.getClass().getSimpleName().equals("MainActivity")) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_restaurant_visit_list, container, false);

        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mViewPager = (com.jalriren.tableup.NoSwipeViewPager) view.findViewById(R.id.viewpager);
        // Attaching the adapter creates the pages, and instantiateItem may then set the current
        // page from the user state.
        mViewPager.setAdapter(pagerAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // get current user
        mCurrentUser = User.getCurrentUser(getActivity());

        // A signed-out user gets the login page, and no fetch is made.
        if (mCurrentUser == null || (mCurrentUser != null && mCurrentUser.getUserId() == null)) {
            mViewPager.setCurrentItem(1);
        } else {
            // start service
            visitsTask = new LongRunningGetVisitsAndFeed();
            // Every resume starts a new fetch, so returning to the screen refreshes the list.
            visitsTask.execute();
        }

        if (this.getActivity() != null) {
            this.getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // the screen is left: its fetch would find no activity; onResume starts it again
        if (visitsTask != null) {
            // Cancelling skips onPostExecute, so no page switch or alert happens after the screen
            // is left.
            visitsTask.cancel(true);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void setupLoginView(View rootView) {
        Button loginButton = (Button) rootView.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                getActivity().startActivity(loginIntent);
            }

        });
    }

    private void setupEmptyView(View rootView) {
        TextView emptyTextView = (TextView) rootView.findViewById(R.id.emptyTextView);
        emptyTextView.setText(R.string.empty_restaurant_visit_list);
    }

    /**
     * The adapter is set later, by showActivities; this only fixes the size policy and a vertical
     * layout.
     */
    private void setupListView(View rootView) {
        recList = (RecyclerView) rootView.findViewById(R.id.restaurantListCardList);
        recList.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recList.setLayoutManager(llm);
    }

    /**
     * A private helper method to show the event list result.
     */
    private void showActivities() {
        // The helper never returns null; a non-empty list goes to page 0 and an empty one to page
        // 2.
        List<Object> items = setupValidActivityItems();
        if (items != null && items.size() > 0) {
            RestaurantVisitAdapter adapter = new RestaurantVisitAdapter(items, getActivity());
            recList.setAdapter(adapter);
            mViewPager.setCurrentItem(0);
        } else {
            mViewPager.setCurrentItem(2);
        }
    }

    /**
     * Visits come before user activities. Two visits and three activities give [v1, v2, a1, a2,
     * a3]; with no visits only the three activities are returned, and a null activity gives an
     * empty list. The list is typed Object because it mixes both types.
     */
    private List<Object> setupValidActivityItems() {
        List<Object> items = new ArrayList<Object>();
        if (activity != null) {
            // visits come first when there are any
            if (activity.getVisits().size() > 0) {
                for (RestaurantVisit visit : activity.getVisits()) {
                    items.add(visit);
                }

                // now get the other items and stuff them in
                for (UserActivity userActivity : activity.getUserActivities()) {
                    items.add(userActivity);
                }
            } else {
                // now get the other items and stuff them in
                for (UserActivity userActivity : activity.getUserActivities()) {
                    items.add(userActivity);
                }
            }
        }

        return items;
    }

    /**
     * Async process for Getting Visits and Feed
     */
    private class LongRunningGetVisitsAndFeed extends AsyncTask<Void, Void, Boolean> {

        /**
         * Runs on a worker thread and returns true only when the response maps to a non-null
         * wrapper; any exception yields false.
         */
        @Override
        protected Boolean doInBackground(Void ... args) {
            // setup query parameters
            Map<String, String> param = new HashMap<String, String>();

            // build URI to call REST service.
            String urlString = getActivity().getResources().getString(R.string.api_url_base)+getString(R.string.api_url_prefix)+"/restaurantVisitMobileAPI/getVisitsAndFeedForUser";
            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(urlString);

            // append parameters
            builder.queryParam("userId", mCurrentUser.getUserId());
            builder.queryParam("phoneNumber", mCurrentUser.getCellphone1());
            builder.queryParam("groupId", getString(R.string.group_id));
            // A fixed filter value is sent on every request.
            builder.queryParam("filter", "pointsearned");

            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            try {
                String newURL = builder.build().toUriString();

                Log.i("Alex", "get Inside calling URL is -- " + newURL);

                // The builder already produced the full URL, so the empty map adds nothing.
                ActivityWrapper wrapper = restTemplate.getForObject(newURL, ActivityWrapper.class, param);
                if (wrapper != null) {
                    // Both fields are read later, on the UI thread, by showActivities and by the
                    // pager adapter.
                    activity = wrapper.getActivity();
                    restaurantVisits = activity.getVisits();
                    return true;
                }
                return false;
            } catch(Exception e) {
                System.out.println(e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Fetching Visits...");
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        protected void onPostExecute(final Boolean success) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (success) {

                showActivities();
            } else if (getActivity() != null) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("There was a problem")
                        .setMessage("Something went wrong getting your visits.  Please try again.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    }

    /**
     * Three fixed pages. Each is inflated, added to the collection and, if the current state
     * matches it, made the current page. This way the right page is selected even when the pages
     * are created after the state is known.
     */
    class ViewPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {

            if (position == 0) {
                View rootView = getActivity().getLayoutInflater().inflate(R.layout.restaurant_visit_list_layout, collection, false);
                setupListView(rootView);
                collection.addView(rootView);

                if (mCurrentUser != null && mCurrentUser.getUserId() != null
                        && restaurantVisits != null && restaurantVisits.size() > 0) {
                    ViewPager pager = (ViewPager) collection;
                    pager.setCurrentItem(position);
                }

                return rootView;
            }

            // Page 1 is the login prompt; its button opens LoginActivity.
            if (position == 1) {
                View rootView = getActivity().getLayoutInflater().inflate(R.layout.need_login_layout, collection, false);
                setupLoginView(rootView);
                collection.addView(rootView);

                if (mCurrentUser == null || (mCurrentUser != null && mCurrentUser.getUserId() == null)) {
                    ViewPager pager = (ViewPager) collection;
                    pager.setCurrentItem(position);
                }

                return rootView;
            }

            // Any position other than 0 or 1, which here means page 2, the empty-list message.
            View rootView = getActivity().getLayoutInflater().inflate(R.layout.empty_list_layout, collection, false);
            setupEmptyView(rootView);
            collection.addView(rootView);

            // A signed-in user with no visits, or none fetched yet, is sent to the empty page.
            if (mCurrentUser != null && mCurrentUser.getUserId() != null
                    && (restaurantVisits == null || restaurantVisits.size() == 0)) {
                ViewPager pager = (ViewPager) collection;
                pager.setCurrentItem(position);
            }

            return rootView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are the views themselves, so removing the view is all that destroying a page
            // needs.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Must stay 3 to match the page indexes passed to setCurrentItem.
            return 3;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // The object returned by instantiateItem is the page view itself, so identity
            // comparison is enough.
            return arg1 == arg0;
        }
    }

}
