/*
 * Shows a restaurant's menus as a tappable list, with the restaurant's background photo behind it.
 * onCreate reads the restaurant from the arguments. onCreateView loads the photo with Ion, or a
 * placeholder, and starts an AsyncTask that fetches the menus from a REST endpoint with
 * RestTemplate and Jackson. The task's onPreExecute shows a progress dialog, doInBackground stores
 * the result in the shared menus field, and onPostExecute closes the dialog, may prepend a "Find
 * Beers" entry and binds an ArrayAdapter with a click handler. Tapping an entry opens
 * FindBeersActivity or the menu's web address. The fragment is retained, so context is reset in
 * onAttach and the running task is cancelled in onDestroy.
 */
package com.jalriren.tableup.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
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
import com.jalriren.tableup.ApplicationSettings;
import com.jalriren.tableup.FindBeersActivity;
import com.jalriren.tableup.R;
import com.jalriren.tableup.models.Menu;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.wrappers.MenusWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link RestaurantMenusFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link RestaurantMenusFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RestaurantMenusFragment extends Fragment {

    /**
     * Created in onPreExecute and closed in onPostExecute or onDestroy; it stays null until the
     * first fetch starts.
     */
    private ProgressDialog menuProgressDialog;
    /**
     * Filled by doInBackground and used both by the adapter and by the click handler, so a list
     * position is also an index here, including the prepended Find Beers entry.
     */
    private List<Menu> menus;
    /**
     * Supplies the restaurantId query parameter and is passed on to FindBeersActivity.
     */
    private Restaurant restaurant;

    private ListView menuListView;

    /**
     * Holds the latest fetch, so onDestroy can cancel it.
     */
    private LongRunningGetMenus menusTask;

    private OnFragmentInteractionListener mListener;

    /**
     * Used for the adapter, the settings lookup and the intents built in the click handler.
     */
    Context context;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment RestaurantMenusFragment.
     */
    public static RestaurantMenusFragment newInstance(Restaurant item) {
        // The restaurant is stored under the "restaurant" key, which onCreate reads back, so
        // Restaurant must be Serializable.
        RestaurantMenusFragment fragment = new RestaurantMenusFragment();

        Bundle args = new Bundle();
        args.putSerializable("restaurant", item);
        fragment.setArguments(args);

        return fragment;
    }

    public RestaurantMenusFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() returns null when the fragment was not built by newInstance, and this
        // line would then throw.
        restaurant = (Restaurant) getArguments().getSerializable("restaurant");
        context = getActivity();
        // A retained instance keeps restaurant and menus across a configuration change, and
        // onCreate is not called again for it.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_restaurant_menus, container, false);

        // link views
        menuListView = (ListView) rootView.findViewById(R.id.menuListView);

        ImageView imageView = (ImageView) rootView.findViewById(R.id.backgroundImageView);

        if (restaurant != null) {
            // A null or empty URL falls back to the placeholder; when restaurant is null, the
            // image view keeps whatever its layout sets.
            if (restaurant.getBackgroundPhotoURL() != null && restaurant.getBackgroundPhotoURL().length() > 0) {
                Ion.with(imageView).load(restaurant.getBackgroundPhotoURL());
            } else {
                imageView.setImageResource(R.drawable.placeholder);
            }
        }

        // start fetching menus
        menusTask = new LongRunningGetMenus();
        // onCreateView runs again for each new view, including after a rotation, so every new view
        // starts a new fetch.
        menusTask.execute();

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;   // a retained fragment is attached again to the new screen after a rotation
        try {
            // The cast makes the host implement the listener, and the rethrow names the host class
            // in the message.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.getActivity() != null) {
            // Asks the host to rebuild its options menu for this screen.
            this.getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // the screen is closed: its fetch would find no activity
        if (menusTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the list and
            // dialog code is skipped.
            menusTask.cancel(true);
        }
        if (menuProgressDialog != null) {
            menuProgressDialog.dismiss();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Async process for Getting menus
     */
    private class LongRunningGetMenus extends AsyncTask<Void, Void, Boolean> {

        /**
         * Runs on a worker thread. The URL is the two string resources followed by a fixed path,
         * plus a restaurantId parameter. The method returns true only when the response maps to a
         * non-null wrapper, and any exception yields false.
         */
        @Override
        protected Boolean doInBackground(Void ... args) {
            // setup query parameters
            Map<String, String> param = new HashMap<String, String>();

            // build URI to call REST service.
            String urlString = getActivity().getResources().getString(R.string.api_url_base)+getString(R.string.api_url_prefix)+"/restaurantMobileAPI/getMenusForRestaurant";
            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(urlString);

            // append parameters
            builder.queryParam("restaurantId", restaurant.getRestaurantId());

            // Lets the JSON response body be mapped onto MenusWrapper.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            try {
                String newURL = builder.build().toUriString();
                // The builder already produced a complete URL, so the empty map supplies no
                // template variables.
                MenusWrapper wrapper = restTemplate.getForObject(newURL, MenusWrapper.class, param);
                if (wrapper != null) {
                    menus = wrapper.getMenus();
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
            // Runs on the UI thread before doInBackground starts.
            menuProgressDialog = new ProgressDialog(getActivity());
            menuProgressDialog.setMessage("Loading...");
            if (menuProgressDialog != null) {
                menuProgressDialog.show();
            }
        }

        protected void onPostExecute(final Boolean success) {
            if (menuProgressDialog != null) {
                menuProgressDialog.dismiss();
            }
            // On failure the dialog is closed and the list is left as it was, with no message
            // shown.
            if (success) {
                // The entry is placed at index 0 so it is listed first; the click handler
                // recognises it by its name together with the same setting.
                if (ApplicationSettings.getInstance(context).getIsFindBeers()) {

                    Menu findBeersMenu = new Menu();
                    findBeersMenu.setName("Find Beers");

                    menus.add(0, findBeersMenu);
                }

                // simple_list_item_1 shows each Menu's toString() as the row text.
                ArrayAdapter<Menu> menuAdapter = new ArrayAdapter<Menu>(context, android.R.layout.simple_list_item_1, menus);

                menuListView.setAdapter(menuAdapter);
                menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int postition, long id) {
                        Menu menu = menus.get(postition);
                        // Both the name and the setting must match, so a menu named "Find Beers"
                        // while the setting is off goes to the URL branch instead.
                        if (menu.getName().equals("Find Beers") && ApplicationSettings.getInstance(context).getIsFindBeers()) {
                            Intent findBeersIntent = new Intent(context, FindBeersActivity.class);
                            findBeersIntent.putExtra("restaurant", restaurant);
                            startActivity(findBeersIntent);
                        } else {
                            // determine to use external URL or bundled
                            String url;

                            if (menu.getUrl() != null) {
                                url = menu.getUrl();
                            } else {
                                url = "http://" + menu.getExternalMenuURL();
                            }

                            try {
                                Intent browserIntent = new Intent(Intent.ACTION_MAIN);
                                // Starts one browser activity by its explicit component name; if
                                // that is not installed, startActivity throws
                                // ActivityNotFoundException.
                                browserIntent.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
                                browserIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                browserIntent.setData(Uri.parse(url));
                                startActivity(browserIntent);
                            } catch (ActivityNotFoundException exc) {
                                // open generic chooser dialog
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                // The ACTION_VIEW fallback lets the system choose any app that can
                                // open the URL.
                                startActivity(intent);
                            }
                        }
                    }
                });
            }
        }
    }
}
