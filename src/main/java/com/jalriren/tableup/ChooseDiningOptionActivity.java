/*
 * Lists a restaurant's dining options; when one is tapped, it records the option on the current
 * user's current ticket and routes to the next ordering step. The restaurant, all POS menus and
 * the available POS menus arrive as intent extras. A tap recomputes the available menus by
 * matching the option's dining type against each menu's dining options, keeping only menus that
 * are currently available. Dine-in and take-out-now skip the menu choice when exactly one menu
 * matches, take-out-later goes to date selection, and third-party opens a web URL. The screen
 * finishes after launching the next one.
 */
package com.jalriren.tableup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalriren.tableup.adapters.DineInItemAdapter;
import com.jalriren.tableup.models.DiningOption;
import com.jalriren.tableup.models.POSMenu;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.Ticket;
import com.jalriren.tableup.models.User;

import java.util.ArrayList;
import java.util.List;

public class ChooseDiningOptionActivity extends AppCompatActivity
{
    private Restaurant restaurant;
    private List<POSMenu> availablePOSMenus;
    private List<POSMenu> posMenus;
    private ListView diningOptionListView;
    private Context context;
    private DineInItemAdapter dineInItemAdapter;
    private DiningOption selectedDiningOption;
    private Boolean isDineIn;
    private Boolean anyAvailableMenus;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_dining_option);

        context = this;

        anyAvailableMenus = false;

        Intent intent = getIntent();
        restaurant = (Restaurant) intent.getExtras().getSerializable("restaurant");
        posMenus = (ArrayList<POSMenu>)intent.getSerializableExtra("posMenus");
        // Overwritten in the click handler with a list computed from posMenus for the chosen
        // option.
        availablePOSMenus = (ArrayList<POSMenu>)intent.getSerializableExtra("availablePOSMenus");

        diningOptionListView = (ListView) findViewById(R.id.diningOptionListView);

        // Rows come straight from the restaurant's dining options, so a row position indexes into
        // that list.
        dineInItemAdapter = new DineInItemAdapter(this, R.layout.dine_in_list_item, restaurant.getDiningOptions());

        diningOptionListView.setAdapter(dineInItemAdapter);
        diningOptionListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                selectedDiningOption = (DiningOption)dineInItemAdapter.getItem(position);

                // Computed fresh for each tap, so the routing below reflects only the option just
                // chosen.
                availablePOSMenus = getAvailablePOSMenusForDiningOption(selectedDiningOption);

                // Sets the chosen option on the current ticket and clears any earlier table name
                // and resource id, so no table choice carries over into this option.
                User.getCurrentUser(context).getCurrentTicket().setDiningOptionId(selectedDiningOption.getDiningOptionId());

                User.getCurrentUser(context).getCurrentTicket().setPosTableName(null);
                User.getCurrentUser(context).getCurrentTicket().setPosTableResourceId(null);

                Intent intent = null;

                // The next screen is chosen by comparing the dining type's name against four fixed
                // names.
                if(selectedDiningOption.getDiningType().getName().equals("DINEIN"))
                {
                    isDineIn = true;

                    // if there's only one POS Menu, skip
                    if(availablePOSMenus != null && availablePOSMenus.size() == 1)
                    {
                        // One match goes directly to table choice for that menu, skipping the menu
                        // picker.
                        intent = new Intent(context, ChooseTableActivity.class);
                        intent.putExtra("posMenu", availablePOSMenus.get(0));
                        intent.putExtra("restaurant", restaurant);
                    }
                    else
                    {
                        // Zero or several matching menus lead to the menu picker, which gets both
                        // lists copied into ArrayLists so they can travel as Serializable extras.
                        intent = new Intent(context, ChooseMenuActivity.class);
                        ArrayList posMenuList = new ArrayList();
                        posMenuList.addAll(posMenus);

                        ArrayList availablePOSMenuList = new ArrayList();
                        availablePOSMenuList.addAll(availablePOSMenus);

                        intent.putExtra("availablePOSMenus", availablePOSMenuList);
                        intent.putExtra("posMenus", posMenuList);
                        intent.putExtra("restaurant", restaurant);
                        intent.putExtra("selectedDiningOption", selectedDiningOption);
                    }
                }
                else if(selectedDiningOption.getDiningType().getName().equals("TAKEOUTNOW"))
                {
                    // if there's only one POS Menu, skip
                    if(availablePOSMenus != null && availablePOSMenus.size() == 1)
                    {
                        // Take-out-now has no table step, so a single match opens the menu list
                        // directly.
                        intent = new Intent(context, MenuListActivity.class);
                        intent.putExtra("restaurant", restaurant);
                        intent.putExtra("posMenu", availablePOSMenus.get(0));
                    }
                    else
                    {
                        intent = new Intent(context, ChooseMenuActivity.class);
                        ArrayList posMenuList = new ArrayList();
                        posMenuList.addAll(posMenus);

                        ArrayList availablePOSMenuList = new ArrayList();
                        availablePOSMenuList.addAll(availablePOSMenus);

                        intent.putExtra("availablePOSMenus", availablePOSMenuList);
                        intent.putExtra("posMenus", posMenuList);
                        intent.putExtra("restaurant", restaurant);
                        intent.putExtra("selectedDiningOption", selectedDiningOption);
                    }
                }
                else if(selectedDiningOption.getDiningType().getName().equals("TAKEOUTLATER"))
                {
                    // Take-out-later always goes to date selection first, whatever the number of
                    // matching menus.
                    intent = new Intent(context, TakeoutLaterDateActivity.class);
                    intent.putExtra("selectedDiningOption", selectedDiningOption);
                    intent.putExtra("restaurant", restaurant);
                }
                else if(selectedDiningOption.getDiningType().getName().equals("THIRDPARTY"))
                {
                    intent = new Intent(context, WebActivity.class);
                    // CLEAR_TOP removes the activities above an existing WebActivity instance in
                    // the task instead of stacking another one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("url", selectedDiningOption.getThirdPartyURL());
                }

                startActivity(intent);
                // Finishing removes this chooser from the back stack, so going back from the next
                // screen does not return here.
                finish();
            }
        });
    }

    /**
     * Returns each currently available menu that lists a dining option with the same type name as
     * the given one, e.g. a DINEIN option matches menus that have any DINEIN option. The inner
     * loop does not stop after a match, so a menu with two options of that type is added twice.
     */
    private List<POSMenu> getAvailablePOSMenusForDiningOption(DiningOption diningOption)
    {
        List<POSMenu> availableMenus = new ArrayList<POSMenu>();

        for(POSMenu posMenu : posMenus)
        {
            for(DiningOption curDiningOption : posMenu.getDiningOptions())
            {
                if(diningOption.getDiningType().getName().equals(curDiningOption.getDiningType().getName()) &&
                        Boolean.TRUE.equals(posMenu.getMenuCurrentlyAvailable()))
                {
                    availableMenus.add(posMenu);
                }
            }
        }

        return availableMenus;
    }
}
