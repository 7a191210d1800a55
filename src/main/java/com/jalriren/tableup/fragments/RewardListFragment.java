/*
 * Shows the signed-in user's reward check-ins in a three-page pager whose pages are a card list, a
 * login prompt and an empty-list message, switched only by calls to setCurrentItem. On each resume
 * it re-reads the current user. With no user or no user id it selects the login page; otherwise it
 * starts a background task that requests the user's check-ins from the rewards API. The task
 * stores the returned list in the shared checkIns field, then showRewards fills the list page or
 * selects the empty page, and a failed request shows an alert. Each page, when the pager builds
 * it, also selects itself if it matches the current state.
 */
package com.jalriren.tableup.fragments;

import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalriren.tableup.LoginActivity;
import com.jalriren.tableup.MainActivity;
import com.jalriren.tableup.NoSwipeViewPager;
import com.jalriren.tableup.R;
import com.jalriren.tableup.adapters.RewardCheckInAdapter;
import com.jalriren.tableup.models.RewardCheckIn;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.wrappers.RewardCheckInWrapper;

import java.util.HashMap;
import java.util.List;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class RewardListFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the section number that onAttach later reads and
     * reports to the host activity.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    private ProgressDialog progressDialog;
    private NoSwipeViewPager mViewPager;
    private RecyclerView recList;
    private ViewPagerAdapter pagerAdapter;
    /**
     * Written by the task's doInBackground on a worker thread and read on the UI thread by
     * showRewards and the pager adapter. It is null until the first successful fetch, and stays
     * null if the response carries no list.
     */
    private List<RewardCheckIn> checkIns;
    private User mCurrentUser;
    /**
     * Kept so onPause can cancel the fetch started by the latest onResume.
     */
    private LongRunningGetCheckIns checkInsTask;


    public RewardListFragment() {
        // Required empty public constructor
    }

    /**
     * Only creation path that sets the section-number argument; onAttach reads that argument
     * without a null check, so it expects the fragment to come from here.
     */
    public static RewardListFragment newInstance(int sectionNumber) {
        RewardListFragment fragment = new RewardListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCurrentUser = User.getCurrentUser(getActivity());
        // Created once per fragment instance and handed to the pager again in onViewCreated each
        // time the view is rebuilt.
        pagerAdapter = new ViewPagerAdapter();
    }

    /**
     * Requires the host to be MainActivity and passes this fragment's section number to it through
     * onSectionAttached.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_reward_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mViewPager = (NoSwipeViewPager)view.findViewById(R.id.viewpager);
        // The pager needs its adapter before onResume calls setCurrentItem on it.
        mViewPager.setAdapter(pagerAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-read on every resume, so a login finished in LoginActivity (opened from the login
        // page) takes effect when the user comes back.
        mCurrentUser = User.getCurrentUser(getActivity());
        if (mCurrentUser == null || mCurrentUser.getUserId() == null) {
            // Page 1 is the login prompt. No fetch is made without a user id, because the request
            // is keyed by it.
            mViewPager.setCurrentItem(1);
        } else {
            // A new task is created each time because an AsyncTask instance can be executed only
            // once.
            checkInsTask = new LongRunningGetCheckIns();
            checkInsTask.execute();
        }

        if(getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // the screen is left: its fetch would find no activity; onResume starts it again
        if (checkInsTask != null) checkInsTask.cancel(true);
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Runs on the UI thread after a successful fetch: page 0 when there is at least one check-in,
     * otherwise page 2. It relies on recList having been assigned by setupListView when the pager
     * built page 0.
     */
    private void showRewards() {
        if (checkIns != null && checkIns.size() > 0) {
            // A fresh adapter is built from the current list after every fetch instead of updating
            // an existing one.
            recList.setAdapter(new RewardCheckInAdapter(checkIns, getActivity()));
            mViewPager.setCurrentItem(0);
        } else {
            mViewPager.setCurrentItem(2);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Opens LoginActivity from the login page's button. The outcome is picked up by the user
     * re-read in onResume, not by a result callback.
     */
    private void setupLoginView(View v) {
        Button loginButton = (Button)v.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                getActivity().startActivity(loginIntent);
            }
        });
    }

    private void setupEmptyView(View v) {
        TextView textView = (TextView)v.findViewById(R.id.emptyTextView);
        textView.setText(R.string.empty_reward_list);
    }

    /**
     * Stores the page's RecyclerView in recList so showRewards can attach an adapter later, and
     * gives it a vertical linear layout.
     */
    private void setupListView(View v) {
        recList = (RecyclerView)v.findViewById(R.id.restaurantListCardList);
        recList.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(this.getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recList.setLayoutManager(llm);
    }

    /**
     * Fetches check-ins off the UI thread. It returns true only when a response body was parsed,
     * and false on a null body or any exception, which is only printed.
     */
    private class LongRunningGetCheckIns extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, String> vars = new HashMap<String, String>();
            // The base and prefix come from string resources and only the endpoint path is fixed
            // here; getString needs the fragment to be attached.
            String url = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) + "/rewardCheckInMobileAPI/getCheckInsForUser";

            RestTemplate restTemplate = new RestTemplate();

            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url);
            builder.queryParam("userId", mCurrentUser.getUserId());
            // Always requests from offset 0; no later offsets are requested anywhere here.
            builder.queryParam("offset", 0);
            builder.queryParam("groupId", getString(R.string.group_id));

            // Adds a Jackson converter so the JSON body can be mapped onto RewardCheckInWrapper.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            try {
                RewardCheckInWrapper result = restTemplate.getForObject(builder.build().toUriString(), RewardCheckInWrapper.class, vars);
                if (result != null) {
                    // A wrapper whose list is null still counts as success, and showRewards then
                    // shows the empty page.
                    checkIns = result.getCheckIns();
                    return true;
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }

            return false;
        }

        @Override
        protected void onPreExecute() {
            // Stored in the field rather than a local so both onPause and onPostExecute can
            // dismiss it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Fetching Rewards...");
            if (progressDialog != null) progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (progressDialog != null)	progressDialog.dismiss();

            if (result) {
                showRewards();
            } else {
                // Offers only an OK button. A retry happens when the user leaves and returns,
                // because onResume starts a new fetch.
                new AlertDialog.Builder(getActivity())
                        .setTitle("There was a problem")
                        .setMessage("Something went wrong getting your rewards.  Please try again.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    }

    /**
     * Fixed three-page adapter in which each page's view is its own key: instantiateItem returns
     * the inflated view, and isViewFromObject compares by identity.
     */
    class ViewPagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object object) {

            return (view == object);
        }

        @Override
        public int getCount() {

            return 3;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The pager may build pages after onResume or showRewards has already chosen one, so
            // each page selects itself here when the state matches. For example, a signed-in user
            // with two loaded check-ins makes page 0 select itself; with zero check-ins it is page
            // 2 that does.
            if (position == 0) { // List-View
                View view = getActivity().getLayoutInflater().inflate(R.layout.reward_list_layout, container, false);
                setupListView(view);
                container.addView(view);
                if (mCurrentUser != null && mCurrentUser.getUserId() != null && checkIns != null && checkIns.size() > 0) {
                    (((ViewPager) container)).setCurrentItem(position);
                }

                return view;
            } else if (position == 1) { // Login View
                View view = getActivity().getLayoutInflater().inflate(R.layout.need_login_layout, container, false);
                setupLoginView(view);
                container.addView(view);
                if (mCurrentUser == null || mCurrentUser.getUserId() == null) {
                    (((ViewPager) container)).setCurrentItem(position);
                }

                return view;
            } else { // Empty view
                View view = getActivity().getLayoutInflater().inflate(R.layout.empty_list_layout, container, false);
                setupEmptyView(view);
                container.addView(view);
                if (mCurrentUser != null && mCurrentUser.getUserId() != null && (checkIns == null || checkIns.size() == 0)) {
                    (((ViewPager) container)).setCurrentItem(position);
                }

                return view;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes exactly the view that instantiateItem returned for this position.
            container.removeView((View)object);
        }
    }
}
