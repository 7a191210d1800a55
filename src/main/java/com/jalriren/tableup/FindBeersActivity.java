/*
 * Shows a list of beers loaded from a REST menu service, either the full catalogue or one
 * restaurant's menu, and lets the user narrow it with category filters and a free-text search.
 * Filter buttons open BeerFilterActivity with the candidate values collected from the loaded
 * beers. The choices come back through onActivityResult, where applyFilters rebuilds the shown
 * list and onResume tints the active buttons. Two AsyncTasks fetch beers off the UI thread,
 * replace the shared beers list, turn each ABV string into a number and install a fresh adapter.
 * Every reload or filter pass builds a new BeerListAdapter instead of changing the old one in
 * place.
 */
package com.jalriren.tableup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.jalriren.tableup.adapters.BeerListAdapter;
import com.jalriren.tableup.models.Beer;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.wrappers.BeersWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * The activity owns all list state in its fields, which are shared with the two inner AsyncTasks.
 * The beers field is only reassigned on a background thread in doInBackground and is then read on
 * the UI thread in onPostExecute.
 */
public class FindBeersActivity extends AppCompatActivity {

    private Context context;
    /**
     * Holds the current unfiltered source list: an empty list until a load task succeeds, then
     * whatever the service returned. All filter passes and candidate value lists are computed from
     * it.
     */
    private List<Beer> beers;
    private ListView beersListView;
    private BeerListAdapter beerListAdapter;
    private Button byLocationButton;
    private Button byABVButton;
    private Button byStyleButton;
    private Button byOriginButton;
    private Button byLoyaltyButton;
    private Button byColorButton;
    private Restaurant restaurant;
    /**
     * The category of the last pressed filter button, sent to BeerFilterActivity so that screen
     * knows which category to edit.
     */
    private String filterType;
    /**
     * Selected values per category, keyed "Style", "Color", "Origin" and "ABV". It stays null
     * until BeerFilterActivity first returns a map, so filterPressed may send null.
     */
    private HashMap<String, List<String>> enabledBeerFilters;
    /**
     * The four per-category match lists are rebuilt on every applyFilters call and stay empty for
     * categories with no selected values.
     */
    private List<Beer> originFilteredBeers;
    private List<Beer> colorFilteredBeers;
    private List<Beer> styleFilteredBeers;
    private List<Beer> ABVFilteredBeers;
    /**
     * The intersection of the active categories, shown instead of beers while isFiltered is true.
     */
    private List<Beer> filteredBeers;
    private EditText searchEditText;
    /**
     * True when at least one category has selected values or the search string passed to
     * applyFilters is non-empty. clearFilter resets it before it reapplies filters.
     */
    private Boolean isFiltered = false;
    /**
     * Shared by both load tasks: each creates and shows it in onPreExecute and dismisses it in
     * onPostExecute.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_beers);

        context = this;
        // A restaurant passed in by the launching screen makes the first load fetch that
        // restaurant's menu instead of the whole catalogue.
        restaurant = (Restaurant)getIntent().getSerializableExtra("restaurant");

        beersListView = (ListView) findViewById(R.id.beersListView);

        byLocationButton = (Button) findViewById(R.id.byLocationButton);

        byLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterType = "Location";
                filterPressed();
            }
        });

        byStyleButton = (Button) findViewById(R.id.byStyleButton);

        byStyleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterType = "Style";
                filterPressed();
            }
        });

        byABVButton = (Button) findViewById(R.id.byABVButton);

        byABVButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterType = "ABV";
                filterPressed();
            }
        });

        byOriginButton = (Button) findViewById(R.id.byOriginButton);

        byOriginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterType = "Origin";
                filterPressed();
            }
        });

        byLoyaltyButton = (Button) findViewById(R.id.byLoyaltyButton);

        byLoyaltyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterType = "Loyalty";
                filterPressed();
            }
        });

        byColorButton = (Button) findViewById(R.id.byColorButton);

        byColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterType = "Color";
                filterPressed();
            }
        });

        searchEditText = (EditText)findViewById(R.id.searchEditText);
        final Drawable x = getResources().getDrawable(R.drawable.text_field_clear_btn);
        // The icon is drawn 20 pixels smaller than its intrinsic size in each dimension, but the
        // tap test in the touch listener still measures with the full intrinsic width.
        x.setBounds(0, 0, x.getIntrinsicWidth() - 20, x.getIntrinsicHeight() - 20);
        // The clear icon appears only while the field has text. The same check is repeated on
        // every text change.
        searchEditText.setCompoundDrawables(null, null, searchEditText.getText().toString().equals("") ? null : x, null);

        // tapping the clear icon on the right edge empties the search field
        searchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Index 2 of getCompoundDrawables is the right-hand drawable, so a touch is
                // ignored when no clear icon is showing.
                if (searchEditText.getCompoundDrawables()[2] == null) {
                    return false;
                }
                if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                // The hit area is everything to the right of the icon's left edge. For example,
                // with a field 600 px wide, right padding 16 and an intrinsic icon width 48, any
                // tap whose x is above 536 clears the text.
                if (motionEvent.getX() > searchEditText.getWidth() - searchEditText
                        .getPaddingRight() - x.getIntrinsicWidth()) {
                    searchEditText.setText("");
                    searchEditText.setCompoundDrawables(null, null, null, null);
                }
                // Returning false even after clearing lets the EditText handle the touch as usual,
                // such as moving the cursor or taking focus.
                return false;
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                searchEditText.setCompoundDrawables(null, null, searchEditText.getText()
                        .toString().equals("") ? null : x, null);
                // When user changed the Text
                if (beerListAdapter != null) {
                    // The search runs through the adapter's own Filter on whatever list that
                    // adapter was built with. Before any load finishes there is no adapter, so
                    // typing then filters nothing.
                    beerListAdapter.getFilter().filter(charSequence);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        beers = new ArrayList<>();

        // Location loading first clears every category filter and then fetches the restaurant's
        // menu. Without a restaurant, the full catalogue is fetched.
        if (restaurant != null) {
            applyLocationFilter();
        } else {
            new LongRunningGetBeers().execute();
        }

        beersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The item comes from the adapter instead of the beers list, because the adapter
                // may be showing filteredBeers or a search-narrowed subset whose positions differ
                // from beers.
                Beer beer = (Beer) beerListAdapter.getItem(i);

                Intent intent = new Intent(context, BeerDetailActivity.class);
                intent.putExtra("beer", beer);
                startActivity(intent);
            }
        });
    }

    /**
     * Collects the distinct styles of the loaded beers in natural String order. For example,
     * styles IPA, Stout, IPA give [IPA, Stout]. Unlike color and origin, empty styles are kept as
     * a value.
     */
    private List<String> createStyleFilters() {
        List<String> styleFilters = new ArrayList<>();

        for (Beer restBeer : beers) {
            if (!styleFilters.contains(restBeer.getStyle())) {
                styleFilters.add(restBeer.getStyle());
            }
        }

        Collections.sort(styleFilters);

        return styleFilters;
    }

    /**
     * Same distinct-and-sort pass over beer colors, but a beer whose color is an empty string adds
     * nothing, so no blank choice is offered.
     */
    private List<String> createColorFilters() {
        List<String> colorFilters = new ArrayList<>();

        for (Beer restBeer : beers) {
            if (!colorFilters.contains(restBeer.getColor())) {
                if (restBeer.getColor().length() > 0) {
                    colorFilters.add(restBeer.getColor());
                }
            }
        }

        Collections.sort(colorFilters);

        return colorFilters;
    }

    /**
     * Distinct, sorted brewery locations with empty strings skipped. These become the Origin
     * choices in BeerFilterActivity.
     */
    private List<String> createOriginFilters() {
        List<String> originFilters = new ArrayList<>();

        for (Beer restBeer : beers) {
            if (!originFilters.contains(restBeer.getBreweryLocation())) {
                if (restBeer.getBreweryLocation().length() > 0) {
                    originFilters.add(restBeer.getBreweryLocation());
                }
            }
        }

        Collections.sort(originFilters);

        return originFilters;
    }

    /**
     * Opens the filter screen with every candidate list built fresh from the current beers, so the
     * choices always reflect the menu that is loaded now. The current selections go along so that
     * screen can show them.
     */
    private void filterPressed() {
        Intent intent = new Intent(context, BeerFilterActivity.class);
        intent.putExtra("filterType", filterType);
        intent.putExtra("selectedRestaurant", restaurant);
        ArrayList<String> styleFilterArray = new ArrayList<>();
        styleFilterArray.addAll(createStyleFilters());
        intent.putExtra("styleFilterArray", styleFilterArray);
        ArrayList<String> originFilterArray = new ArrayList<>();
        originFilterArray.addAll(createOriginFilters());
        intent.putExtra("originFilterArray", originFilterArray);
        ArrayList<String> colorFilterArray = new ArrayList<>();
        colorFilterArray.addAll(createColorFilters());
        intent.putExtra("colorFilterArray", colorFilterArray);
        intent.putExtra("enabledBeerFilters", enabledBeerFilters);

        // Request code 1 is the only code onActivityResult handles.
        startActivityForResult(intent, 1);
    }

    /**
     * onResume also runs after onActivityResult, so button tints follow the selections just
     * returned. Only Style, Color, Origin and ABV are tinted; the Location and Loyalty buttons
     * keep their look.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Before any filter map exists, the buttons keep their layout colors instead of being set
        // to black.
        if (enabledBeerFilters != null) {
            List<String> styleFilters = enabledBeerFilters.get("Style");
            List<String> colorFilters = enabledBeerFilters.get("Color");
            List<String> originFilters = enabledBeerFilters.get("Origin");
            List<String> abvFilters = enabledBeerFilters.get("ABV");

            if (styleFilters != null && styleFilters.size() > 0) {
                byStyleButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.success_background_color)));
            } else {
                byStyleButton.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));
            }

            if (colorFilters != null && colorFilters.size() > 0) {
                byColorButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.success_background_color)));
            } else {
                byColorButton.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));
            }

            if (originFilters != null && originFilters.size() > 0) {
                byOriginButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.success_background_color)));
            } else {
                byOriginButton.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));
            }

            if (abvFilters != null && abvFilters.size() > 0) {
                byABVButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.success_background_color)));
            } else {
                byABVButton.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));
            }
        }
    }

    /**
     * Stores the map as the current selections and recomputes which beers are shown. Each category
     * is an OR over its selected values, the categories are combined as an AND, and an empty or
     * missing category is ignored. Both callers in this class pass an empty search string, so only
     * category selections set isFiltered there. When the map is null, no lists are rebuilt and
     * isFiltered keeps its earlier value.
     */
    private void applyFilters(HashMap<String, List<String>> filters, String searchString) {
        enabledBeerFilters = filters;

        if (enabledBeerFilters != null) {
            List<String> styleFilters = enabledBeerFilters.get("Style");
            List<String> colorFilters = enabledBeerFilters.get("Color");
            List<String> originFilters = enabledBeerFilters.get("Origin");
            List<String> abvFilters = enabledBeerFilters.get("ABV");

            // Reset first so that clearing the last selection in every category brings back the
            // full unfiltered list.
            isFiltered = false;
            if ((originFilters != null && originFilters.size() > 0) || (colorFilters != null && colorFilters.size() > 0) ||
                (styleFilters != null && styleFilters.size() > 0) || (abvFilters != null && abvFilters.size() > 0) ||
                (searchString != null && searchString.length() > 0)) {
                isFiltered = true;
            }

            // filteredBeers is filled by the if/else chain after the loop. Once the first branch
            // has ruled out an active category with zero matches, an empty match list can only
            // mean that category is inactive. The branch that follows is therefore chosen by which
            // match lists are non-empty. Results keep the order of the first non-empty list in
            // style, ABV, origin, color order, which is the order of beers.
            filteredBeers = new ArrayList<>();
            // create an array list for each set of possible filters
            styleFilteredBeers = new ArrayList<>();
            ABVFilteredBeers = new ArrayList<>();
            colorFilteredBeers = new ArrayList<>();
            originFilteredBeers = new ArrayList<>();

            // Each beer is tested against every selected value of each active category and added
            // to that category's match list once per matching value.
            for (Beer beer : beers) {
                Log.i("Sam", "beer name and abv " + beer.getName() + " - " + beer.getAbvNumber());
                // style check
                if (styleFilters != null && styleFilters.size() > 0) {
                    for (String styleString : styleFilters) {
                        if (beer.getStyle().equals(styleString)) {
                            styleFilteredBeers.add(beer);
                        }
                    }
                }
                // color check
                if (colorFilters != null && colorFilters.size() > 0) {
                    for (String colorString : colorFilters) {
                        if (beer.getColor().equals(colorString)) {
                            colorFilteredBeers.add(beer);
                        }
                    }
                }
                // originFilters check
                if (originFilters != null && originFilters.size() > 0) {
                    for (String originString : originFilters) {
                        if (beer.getBreweryLocation().equals(originString)) {
                            originFilteredBeers.add(beer);
                        }
                    }
                }
                // abvFilters check
                if (abvFilters != null && abvFilters.size() > 0) {
                    // ABV bands compare the numeric abvNumber set by the load tasks. A beer whose
                    // ABV string was blank or unparsable has 0.0 and so lands in "Less Than 3.9%".
                    // A label not listed below matches nothing.
                    for (String abvString : abvFilters) {
                        if (abvString.equals("Less Than 3.9%")) {
                            // For example, a beer parsed as 3.5 is added here, while one at 4.2 is
                            // skipped and is picked up by the next band if that band is also
                            // selected.
                            if (beer.getAbvNumber() <= 3.9) {
                                ABVFilteredBeers.add(beer);
                            }
                            continue;
                        }
                        if (abvString.equals("4.0% - 4.9%")) {
                            if (beer.getAbvNumber() >= 4.0 && beer.getAbvNumber() <= 4.9) {
                                ABVFilteredBeers.add(beer);
                            }
                            continue;
                        }
                        if (abvString.equals("5.0% - 5.9%")) {
                            if (beer.getAbvNumber() >= 5.0 && beer.getAbvNumber() <= 5.9) {
                                ABVFilteredBeers.add(beer);
                            }
                            continue;
                        }
                        if (abvString.equals("6.0% - 6.9%")) {
                            if (beer.getAbvNumber() >= 6.0 && beer.getAbvNumber() <= 6.9) {
                                ABVFilteredBeers.add(beer);
                            }
                            continue;
                        }
                        if (abvString.equals("7.0% - 7.9%")) {
                            if (beer.getAbvNumber() >= 7.0 && beer.getAbvNumber() <= 7.9) {
                                ABVFilteredBeers.add(beer);
                            }
                            continue;
                        }
                        if (abvString.equals("8.0% - 8.9%")) {
                            if (beer.getAbvNumber() >= 8.0 && beer.getAbvNumber() <= 8.9) {
                                ABVFilteredBeers.add(beer);
                            }
                            continue;
                        }
                        if (abvString.equals("9.0% - 9.9%")) {
                            if (beer.getAbvNumber() >= 9.0 && beer.getAbvNumber() <= 9.9) {
                                ABVFilteredBeers.add(beer);
                            }
                            continue;
                        }
                        if (abvString.equals("10.0% and over")) {
                            if (beer.getAbvNumber() >= 10.0) {
                                ABVFilteredBeers.add(beer);
                            }
                            continue;
                        }
                    }
                }
            }
            // create the list to use for the filteres beers
            if ((styleFilters != null && styleFilters.size() > 0 && styleFilteredBeers.size() == 0) || (abvFilters != null && abvFilters.size() > 0 && ABVFilteredBeers.size() == 0) ||
                (originFilters != null && originFilters.size() > 0 && originFilteredBeers.size() == 0) || (colorFilters != null && colorFilters.size() > 0 && colorFilteredBeers.size() == 0)) {
                // an active filter matches no beer: none is shown
            } else if (styleFilteredBeers.size() > 0 && ABVFilteredBeers.size() == 0 &&
                        originFilteredBeers.size() == 0 && colorFilteredBeers.size() == 0
                        ) {
                // only style filters
                for (Beer restBeer : styleFilteredBeers) {
                    // Only style is active: every style match is shown unchanged.
                    filteredBeers.add(restBeer);
                }
            } else if (styleFilteredBeers.size() == 0 && ABVFilteredBeers.size() > 0 &&
                    originFilteredBeers.size() == 0 && colorFilteredBeers.size() == 0
                    ) {
                // only abv filters
                for (Beer restBeer : ABVFilteredBeers) {
                    filteredBeers.add(restBeer);
                }
            } else if (styleFilteredBeers.size() == 0 && ABVFilteredBeers.size() == 0 &&
                    originFilteredBeers.size() > 0 && colorFilteredBeers.size() == 0
                    ) {
                // only origin filters
                for (Beer restBeer : originFilteredBeers) {
                    filteredBeers.add(restBeer);
                }
            } else if (styleFilteredBeers.size() == 0 && ABVFilteredBeers.size() == 0 &&
                    originFilteredBeers.size() == 0 && colorFilteredBeers.size() > 0
                    ) {
                // only color filters
                for (Beer restBeer : colorFilteredBeers) {
                    filteredBeers.add(restBeer);
                }
            } else if (styleFilteredBeers.size() > 0 && ABVFilteredBeers.size() > 0 &&
                    originFilteredBeers.size() == 0 && colorFilteredBeers.size() == 0
                    ) {
                // style filters and abv filters
                for (Beer restBeer : styleFilteredBeers) {
                    // Walks the style matches and keeps those also in the ABV matches. For
                    // example, with beers A (IPA, 5.5), B (IPA, 7.0) and C (Stout, 5.2), Style
                    // {IPA} and ABV {"5.0% - 5.9%"} give style list [A, B] and ABV list [A, C], so
                    // only A is shown.
                    if (ABVFilteredBeers.contains(restBeer)) {
                        filteredBeers.add(restBeer);
                    }
                }
            } else if (styleFilteredBeers.size() > 0 && ABVFilteredBeers.size() == 0 &&
                    originFilteredBeers.size() > 0 && colorFilteredBeers.size() == 0
                    ) {
                // style filters and origin filters
                for (Beer restBeer : styleFilteredBeers) {
                    if (originFilteredBeers.contains(restBeer)) {
                        filteredBeers.add(restBeer);
                    }
                }
            } else if (styleFilteredBeers.size() > 0 && ABVFilteredBeers.size() == 0 &&
                    originFilteredBeers.size() == 0 && colorFilteredBeers.size() > 0
                    ) {
                // style filters and color filters
                for (Beer restBeer : styleFilteredBeers) {
                    if (colorFilteredBeers.contains(restBeer)) {
                        filteredBeers.add(restBeer);
                    }
                }
            } else if (styleFilteredBeers.size() > 0 && ABVFilteredBeers.size() > 0 &&
                    originFilteredBeers.size() > 0 && colorFilteredBeers.size() == 0
                    ) {
                // style filters and ABV filters and origin filters
                for (Beer restBeer : styleFilteredBeers) {
                    if (ABVFilteredBeers.contains(restBeer)) {
                        if (originFilteredBeers.contains(restBeer)) {
                            filteredBeers.add(restBeer);
                        }
                    }
                }
            } else if (styleFilteredBeers.size() > 0 && ABVFilteredBeers.size() == 0 &&
                    originFilteredBeers.size() > 0 && colorFilteredBeers.size() > 0
                    ) {
                // style filters and orign filters and color filters
                for (Beer restBeer : styleFilteredBeers) {
                    if (originFilteredBeers.contains(restBeer)) {
                        if (colorFilteredBeers.contains(restBeer)) {
                            filteredBeers.add(restBeer);
                        }
                    }
                }
            } else if (styleFilteredBeers.size() > 0 && ABVFilteredBeers.size() > 0 &&
                    originFilteredBeers.size() == 0 && colorFilteredBeers.size() > 0
                    ) {
                // style filters and abv filters and color filters
                for (Beer restBeer : styleFilteredBeers) {
                    if (ABVFilteredBeers.contains(restBeer)) {
                        if (colorFilteredBeers.contains(restBeer)) {
                            filteredBeers.add(restBeer);
                        }
                    }
                }
            } else if (styleFilteredBeers.size() > 0 && ABVFilteredBeers.size() > 0 &&
                    originFilteredBeers.size() > 0 && colorFilteredBeers.size() > 0
                    ) {
                // style filters and abv filters and origin filters and color filters
                for (Beer restBeer : styleFilteredBeers) {
                    // With all four categories active, a beer must appear in every match list to
                    // be shown.
                    if (ABVFilteredBeers.contains(restBeer)) {
                        if (originFilteredBeers.contains(restBeer)) {
                            if (colorFilteredBeers.contains(restBeer)) {
                                filteredBeers.add(restBeer);
                            }
                        }
                    }
                }
            } else if (styleFilteredBeers.size() == 0 && ABVFilteredBeers.size() > 0 &&
                    originFilteredBeers.size() > 0 && colorFilteredBeers.size() == 0
                    ) {
                // abv filters and origin filters
                for (Beer restBeer : ABVFilteredBeers) {
                    // No style is selected, so the ABV matches become the base list, which is
                    // checked against the origin matches.
                    if (originFilteredBeers.contains(restBeer)) {
                        filteredBeers.add(restBeer);
                    }
                }
            } else if (styleFilteredBeers.size() == 0 && ABVFilteredBeers.size() > 0 &&
                    originFilteredBeers.size() == 0 && colorFilteredBeers.size() > 0
                    ) {
                // abv filters and color filters
                for (Beer restBeer : ABVFilteredBeers) {
                    if (colorFilteredBeers.contains(restBeer)) {
                        filteredBeers.add(restBeer);
                    }
                }
            } else if (styleFilteredBeers.size() == 0 && ABVFilteredBeers.size() > 0 &&
                    originFilteredBeers.size() > 0 && colorFilteredBeers.size() > 0
                    ) {
                // abv filters and origin filters and color filters
                for (Beer restBeer : ABVFilteredBeers) {
                    if (originFilteredBeers.contains(restBeer)) {
                        if (colorFilteredBeers.contains(restBeer)) {
                            filteredBeers.add(restBeer);
                        }
                    }
                }
            } else if (styleFilteredBeers.size() == 0 && ABVFilteredBeers.size() == 0 &&
                    originFilteredBeers.size() > 0 && colorFilteredBeers.size() > 0
                    ) {
                // origin filters and color filters
                for (Beer restBeer : originFilteredBeers) {
                    // Only origin and color are active, so the origin matches are kept when they
                    // also appear among the color matches.
                    if (colorFilteredBeers.contains(restBeer)) {
                        filteredBeers.add(restBeer);
                    }
                }
            }
        }

        // A new adapter is built on each call, so the list view always reflects the lists just
        // computed. Text typed into the search field earlier is not carried over to it.
        if (isFiltered) {
            beerListAdapter = new BeerListAdapter(context, R.layout.beer_list_item, filteredBeers);
        } else {
            beerListAdapter = new BeerListAdapter(context, R.layout.beer_list_item, beers);
        }
        beersListView.setAdapter(beerListAdapter);
        beerListAdapter.notifyDataSetChanged();
    }

    /**
     * Result codes are handled separately: RESULT_OK carries either one category to clear or a
     * full selection map, and 5000 carries a newly chosen restaurant.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String filterType = data.getStringExtra("filterType");
                // A non-empty filterType in the result means the filter screen asked to clear that
                // one category rather than apply new selections.
                if (filterType != null && filterType.length() > 0) {
                    clearFilter(filterType);
                } else {
                    // The returned map replaces the stored selections entirely. applyFilters then
                    // assigns it again and recomputes the list.
                    enabledBeerFilters = (HashMap<String, List<String>>) data.getSerializableExtra("enabledBeerFilters");
                    applyFilters(enabledBeerFilters, "");
                }
            }
            if (resultCode == 5000) {
                // Choosing a restaurant resets every category filter and reloads the menu for that
                // restaurant.
                restaurant = (Restaurant) data.getSerializableExtra("selectedRestaurant");
                applyLocationFilter();
            }
        }
    }

    /**
     * Does nothing without a restaurant. Otherwise the old selections are cleared before the menu
     * fetch replaces beers, so choices from the previous list are not applied to the new one.
     */
    private void applyLocationFilter() {
        if (restaurant != null) {
            clearAllFilters();
            new LongRunningGetBeersForRestautantLocation().execute();
        }
    }

    /**
     * Each clearFilter call reapplies filters, so with a map present the list is recomputed once
     * per category. The last call leaves the full beers list shown.
     */
    private void clearAllFilters() {
        clearFilter("Style");
        clearFilter("Color");
        clearFilter("Origin");
        clearFilter("ABV");
        clearFilter("Loyalty");
    }

    /**
     * Clears one category. "Location" drops the restaurant, resets the button label, clears every
     * other category and reloads the full catalogue. Any other name empties that category's
     * selections and reapplies the remaining ones.
     */
    private void clearFilter(String filterType) {
        isFiltered = false;
        if (filterType.equals("Location")) {
            this.restaurant = null;
            byLocationButton.setText("Location");
            clearAllFilters();
            new LongRunningGetBeers().execute();
        } else {
            // Loyalty has no entry in the selection map, so clearing it only reapplies the other
            // filters.
            if (!filterType.equals("Loyalty")) {
                if (enabledBeerFilters != null) {
                    enabledBeerFilters.put(filterType, new ArrayList<String>());
                }
            }
            // Runs for Loyalty and for a null map too, so the adapter is rebuilt from the current
            // state in every non-Location case.
            applyFilters(enabledBeerFilters, "");
        }
    }

    /**
     * Dismisses a progress dialog that a load task may still be showing when the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Fetches the selected restaurant's beers by the restaurant's third-party partner id, then
     * shows them unfiltered and puts the restaurant's name on the Location button.
     */
    private class LongRunningGetBeersForRestautantLocation extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            final Map<String, String> vars = new HashMap<String, String>();

            // The partner id is placed into the path with String.format. The vars map passed to
            // getForObject is empty, so RestTemplate expands no further URI variables.
            String url =  String.format("http://menu-service.example/restservice/rs/beer/locid=%s/t=0/s=name",
                    restaurant.getThirdPartyPartnerId());

            RestTemplate restTemplate = new RestTemplate();

            MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter();
            // Adding a Jackson converter for application/javascript lets RestTemplate parse
            // responses labelled with that media type as JSON into BeersWrapper.
            converter.setSupportedMediaTypes(Arrays.asList(new MediaType("application","javascript")));
            restTemplate.getMessageConverters().add(converter);

            try {
                BeersWrapper wrapper = restTemplate.getForObject(url, BeersWrapper.class, vars);
                if (wrapper != null) {
                    // Replacing the shared list happens off the UI thread. The ABV values are
                    // filled in later, in onPostExecute.
                    beers = wrapper.getBeers();
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
                // Any failure, including network and parse errors, is reported only as false,
                // which leads to the toast in onPostExecute.
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown before the background work starts, on the UI thread.
            if (context != null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Loading...");
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (success) {
                for (Beer restBeer : beers) {
                    if (restBeer.getAbvInfo() != null && restBeer.getAbvInfo().length() > 0) {
                        try {
                            // ABV arrives as a string and is parsed for the numeric band checks in
                            // applyFilters. For example, "5.2" becomes 5.2, while an unparsable or
                            // empty value becomes 0.0.
                            double abvNumber = Double.parseDouble(restBeer.getAbvInfo());
                            restBeer.setAbvNumber(abvNumber);
                        } catch(NumberFormatException nfe) {
                            restBeer.setAbvNumber(0.0);
                        }
                    } else {
                        restBeer.setAbvNumber((double) 0);
                    }
                }
                // The Location button's label shows which restaurant's menu is loaded.
                // clearFilter("Location") sets it back.
                byLocationButton.setText(restaurant.getName());
                // The new list is shown without reapplying any selections, which matches
                // applyLocationFilter having cleared them before the fetch.
                beerListAdapter = new BeerListAdapter(context, R.layout.beer_list_item, beers);
                beersListView.setAdapter(beerListAdapter);
                beerListAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(context, "Unable to load beers. Please try again.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Loads the whole catalogue the same way as the restaurant task but without a location id, and
     * it does not change the Location button label.
     */
    private class LongRunningGetBeers extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            final Map<String, String> vars = new HashMap<String, String>();

            String url = "http://menu-service.example/restservice/rs/beer/s=name";

            RestTemplate restTemplate = new RestTemplate();

            MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter();
            converter.setSupportedMediaTypes(Arrays.asList(new MediaType("application","javascript")));
            restTemplate.getMessageConverters().add(converter);

            try {
                BeersWrapper wrapper = restTemplate.getForObject(url, BeersWrapper.class, vars);
                if (wrapper != null) {
                    // As in the restaurant task, this replaces the beers list that later filter
                    // passes and candidate lists are built from.
                    beers = wrapper.getBeers();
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
            if (context != null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Loading...");
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (success) {
                for (Beer restBeer : beers) {
                    if (restBeer.getAbvInfo() != null && restBeer.getAbvInfo().length() > 0) {
                        try {
                            double abvNumber = Double.parseDouble(restBeer.getAbvInfo());
                            restBeer.setAbvNumber(abvNumber);
                        } catch(NumberFormatException nfe) {
                            restBeer.setAbvNumber(0.0);
                        }
                    } else {
                        restBeer.setAbvNumber((double) 0);
                    }
                }
                // The full list is shown even if category selections remain in enabledBeerFilters.
                // They are applied only on the next applyFilters call.
                beerListAdapter = new BeerListAdapter(context, R.layout.beer_list_item, beers);
                beersListView.setAdapter(beerListAdapter);
                beerListAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(context, "Unable to load beers. Please try again.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
