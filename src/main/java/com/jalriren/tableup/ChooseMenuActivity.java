/*
 * Lets the user pick a menu for the restaurant and dining option passed in the intent, then opens
 * the next screen. onCreate reads the restaurant, the dining option, all menus and the menus
 * available now from the extras. For a takeout-later order with nothing available, it shows a
 * dialog and closes. Otherwise it lists the available menus, or, when there are none, the menus
 * matching the dining type with their times via MenuTimeListAdapter. A tap on a row opens the
 * table, menu list or availability screen and finishes this activity.
 */
package com.jalriren.tableup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalriren.tableup.adapters.MenuTimeListAdapter;
import com.jalriren.tableup.models.DiningOption;
import com.jalriren.tableup.models.POSMenu;
import com.jalriren.tableup.models.Restaurant;

import java.util.ArrayList;
import java.util.List;

public class ChooseMenuActivity extends AppCompatActivity {

    private Restaurant restaurant;
    private ListView posMenuListView;
    private ArrayAdapter<POSMenu> adapter;
    private MenuTimeListAdapter timeAdapter;
    private Context context;
    private DiningOption selectedDiningOption;
    private POSMenu selectedPOSMenu;
    private List<POSMenu> posMenus;
    private List<POSMenu> availablePOSMenus;
    private List<POSMenu> unavailablePOSMenus;
    private Boolean anyAvailableMenus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_menu);

        context = this;
        // anyAvailableMenus starts false and becomes true only when availablePOSMenus has at least
        // one entry; it decides which of the two lists is built below.
        anyAvailableMenus=false;

        //Get the selected restaurant via the extras passed into the activity
        Intent intent = getIntent();
        this.restaurant = (Restaurant) intent.getExtras().getSerializable("restaurant");
        selectedDiningOption = (DiningOption) intent.getExtras().getSerializable("selectedDiningOption");
        // Both menu lists are cast to ArrayList, so the sending screen must put them in the intent
        // as serializable ArrayLists.
        posMenus = (ArrayList<POSMenu>) getIntent().getSerializableExtra("posMenus");
        availablePOSMenus = (ArrayList<POSMenu>) getIntent().getSerializableExtra("availablePOSMenus");

        posMenuListView = (ListView) findViewById(R.id.posMenuListView);

        if(availablePOSMenus!=null && availablePOSMenus.size()>0)
        {
            anyAvailableMenus=true;
        }

        // This check applies only to the TAKEOUTLATER dining type; the return leaves the list view
        // without an adapter, so only the dialog is seen until OK cancels it and closes the
        // activity.
        if(!anyAvailableMenus && selectedDiningOption!=null && selectedDiningOption.getDiningType().getName().equals("TAKEOUTLATER")) // no menus available at selected time
        {
            new AlertDialog.Builder(context)
                    .setTitle("No Menus Available")
                    .setMessage("Orders cannot be placed to be ready on the date and time you selected.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                            finish();

                        }
                    }).show();

            return;
        }

        // When the restaurant has dining options, only the menus offering the selected dining type
        // feed the times list; with none, every menu in posMenus is used.
        if(restaurant.getDiningOptions().size()>0)
        {
            unavailablePOSMenus = getUnavailablePOSMenusForDiningOption(selectedDiningOption);
        }
        else
        {
            unavailablePOSMenus = posMenus;
        }

        if(anyAvailableMenus) // means there was at least one menu available at time
        {
            // The plain list layout shows each menu through its toString.
            adapter = new ArrayAdapter<POSMenu>(this, android.R.layout.simple_list_item_1, availablePOSMenus);
            posMenuListView.setAdapter(adapter);

            posMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    selectedPOSMenu = adapter.getItem(position);

                    // Each link of the chain is checked for null, so a missing dining type or name
                    // falls through to the menu list rather than table selection.
                    if(selectedDiningOption!=null && selectedDiningOption.getDiningType()!=null && selectedDiningOption.getDiningType().getName()!=null && selectedDiningOption.getDiningType().getName().equals("DINEIN"))
                    {
                        Intent intent = new Intent(context, ChooseTableActivity.class);
                        intent.putExtra("posMenu", selectedPOSMenu);
                        intent.putExtra("restaurant", restaurant);
                        startActivity(intent);
                        finish();
                    }
                    else
                    {
                        Intent intent = new Intent(context, MenuListActivity.class);
                        intent.putExtra("restaurant", restaurant);
                        intent.putExtra("posMenu", selectedPOSMenu);
                        startActivity(intent);
                        finish();
                    }

                }
            });

        }
        else // no menus available at selected time, so show times for all menus
        {
            // Here the rows come from unavailablePOSMenus, so a tap may still land on a menu that
            // is open now.
            timeAdapter = new MenuTimeListAdapter(this, R.layout.menu_times_list_item, unavailablePOSMenus);
            posMenuListView.setAdapter(timeAdapter);

            posMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    selectedPOSMenu = (POSMenu) timeAdapter.getItem(position);

                    // Comparing through Boolean.TRUE.equals makes a null availability count as not
                    // available, which leads to MenuAvailabilityActivity.
                    if(Boolean.TRUE.equals(selectedPOSMenu.getMenuCurrentlyAvailable()))
                    {
                        Intent intent = new Intent(context, MenuListActivity.class);
                        intent.putExtra("restaurant", restaurant);
                        intent.putExtra("posMenu", selectedPOSMenu);
                        startActivity(intent);
                        finish();

                    }
                    else
                    {
                        Intent intent = new Intent(context, MenuAvailabilityActivity.class);
                        intent.putExtra("posMenu", selectedPOSMenu);
                        startActivity(intent);
                        finish();
                    }

                }
            });
        }



    }

    /**
     * Keeps the menus from posMenus whose dining options include one with the same type name as
     * the given option. For example, with DINEIN selected, a menu offering TAKEOUT and DINEIN is
     * kept, while a menu offering only TAKEOUT is dropped.
     */
    private List<POSMenu> getUnavailablePOSMenusForDiningOption(DiningOption diningOption)
    {
        List<POSMenu> unavailablePOSMenus = new ArrayList<POSMenu>();

        // iterate through all the menus show items specific to the selected dining type. Don't list menus available for other types of dining
        for (POSMenu posMenu : posMenus) {

            for (DiningOption menuDiningOption : posMenu.getDiningOptions()) {

                if(diningOption.getDiningType().getName().equals(menuDiningOption.getDiningType().getName())) // the menu offers the selected dining option
                {
                    unavailablePOSMenus.add(posMenu);
                }
            }

        }

        return unavailablePOSMenus;

    }

}
