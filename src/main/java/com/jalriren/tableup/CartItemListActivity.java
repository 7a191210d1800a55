package com.jalriren.tableup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.jalriren.tableup.adapters.CartGroupItemAdapter;
import com.jalriren.tableup.models.CGMenuItem;
import com.jalriren.tableup.models.MenuItemAndQuantity;
import com.jalriren.tableup.models.MenuItemGroup;
import com.jalriren.tableup.models.TicketItem;
import com.jalriren.tableup.models.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CartItemListActivity extends AppCompatActivity {

    private Context context;
    private MenuItemGroup selectedMenuItemGroup;
    private ListView cartItemList;
    private List<MenuItemAndQuantity> menuItemsAndQuantities;
    private Map<Integer, Integer> selectedMenuItemQuantity;

    private CartGroupItemAdapter cartGroupItemAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart_item_list);

        this.context = this;

        //fetch the payload
        Intent mIntent = getIntent();
        this.selectedMenuItemGroup = (MenuItemGroup) mIntent.getSerializableExtra("selectedMenuItemGroup");

        this.cartItemList = (ListView) findViewById(R.id.cartItemList);

        menuItemsAndQuantities = new ArrayList<MenuItemAndQuantity>();
        // Keyed by menu item id, so two items sharing an id share one count.
        selectedMenuItemQuantity = new HashMap<>();

        for(CGMenuItem mi : selectedMenuItemGroup.getMenuItems()){
            //add to the list and the quantity map
            MenuItemAndQuantity miqt = new MenuItemAndQuantity(0, mi);
            menuItemsAndQuantities.add(miqt);
            // Every item starts at zero so the save loop can unbox the count without a null check.
            selectedMenuItemQuantity.put(mi.getMenuItemId(), 0);
        }

        // The adapter gets this same map instance and writes quantities into it.
        this.cartGroupItemAdapter = new CartGroupItemAdapter(this, R.layout.cart_list_extra_item, selectedMenuItemGroup.getMenuItems(), selectedMenuItemQuantity);
        this.cartItemList.setAdapter(cartGroupItemAdapter);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cart_item_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_save_cart_list) {
            //add all items with quantity more than 0 to the list
            for(CGMenuItem mi : selectedMenuItemGroup.getMenuItems()){
                // The quantity map is shared with the adapter, so this reads the counts chosen on
                // screen; each item above zero is appended as a new ticket line and is never
                // merged with an existing line for the same item.
                if(selectedMenuItemQuantity.get(mi.getMenuItemId()).intValue()>0){
                    TicketItem ticketItem = new TicketItem(mi, selectedMenuItemQuantity.get(mi.getMenuItemId()), "");
                    User.getCurrentUser(this).getCurrentTicket().getTicketItems().add(ticketItem);
                }
            }

            //finish activity here
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
