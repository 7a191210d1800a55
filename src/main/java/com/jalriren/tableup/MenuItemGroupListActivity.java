/*
 * Shows the menu items of one menu item group, with the restaurant name as the screen title and
 * the group name as a heading. The restaurant, menu, group and instructions arrive as intent
 * extras. Tapping an item forwards all of them, plus the chosen item, to MenuItemDetailActivity
 * and then closes this screen.
 */
package com.jalriren.tableup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriren.tableup.adapters.MenuItemAdapter;
import com.jalriren.tableup.models.CGMenuItem;
import com.jalriren.tableup.models.MenuItemGroup;
import com.jalriren.tableup.models.POSMenu;
import com.jalriren.tableup.models.Restaurant;

public class MenuItemGroupListActivity extends AppCompatActivity {
    /**
     * Kept so the anonymous click listener can build its Intent against this activity.
     */
    Activity context;
    private MenuItemAdapter menuItemAdapter;
    private POSMenu posMenu;
    private TextView menuItemGroupName;
    private ListView menuItemListView;
    private Restaurant restaurant;
    private MenuItemGroup selectedMenuItemGroup;
    private CGMenuItem selectedCGMenuItem;
    private String menuItemInstructions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_item_group_list);

        context = this;

        Intent intent = getIntent();
        // The restaurant and group extras must be present, because getName is called on both below
        // and a missing extra would throw a NullPointerException.
        restaurant = (Restaurant)intent.getSerializableExtra("restaurant");
        posMenu = (POSMenu)intent.getSerializableExtra("posMenu");
        selectedMenuItemGroup = (MenuItemGroup)intent.getSerializableExtra("selectedMenuItemGroup");
        // May be null; it is not read here, only passed on to the detail screen.
        menuItemInstructions = intent.getStringExtra("menuItemInstructions");
        setTitle(restaurant.getName());

        menuItemGroupName = (TextView)findViewById(R.id.menuItemGroupName);
        menuItemGroupName.setText(selectedMenuItemGroup.getName());

        menuItemListView = (ListView) findViewById(R.id.menuItemListView);
        // Each row uses the child_menu_item layout and is filled from the selected group's own
        // item collection.
        menuItemAdapter = new MenuItemAdapter(context, R.layout.child_menu_item, selectedMenuItemGroup.getMenuItems());
        menuItemListView.setAdapter(menuItemAdapter);
        menuItemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast relies on the adapter holding CGMenuItem objects.
                selectedCGMenuItem = (CGMenuItem) menuItemAdapter.getItem(position);
                // Open the detail screen for the selected menu item.
                Intent intent = new Intent(context, MenuItemDetailActivity.class);
                // The detail screen gets the restaurant, menu and instructions under the same keys
                // read above, and the group under the new key parentMenuItemGroup.
                intent.putExtra("selectedCGMenuItem", selectedCGMenuItem);
                intent.putExtra("parentMenuItemGroup", selectedMenuItemGroup);
                intent.putExtra("restaurant", restaurant);
                intent.putExtra("menuItemInstructions", menuItemInstructions);
                intent.putExtra("posMenu", posMenu);
                startActivity(intent);
                finish();  // Done with the menu; remove it from the activity stack.
            }
        });
     }
}
