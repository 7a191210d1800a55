/*
 * Lists the tables of the chosen menu and stores the tapped table on the current user's ticket
 * before opening the menu list. The restaurant and menu come from the intent extras. The
 * restaurant's how-to-find-table text, when set, is shown above the list.
 */
package com.jalriren.tableup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriren.tableup.models.POSMenu;
import com.jalriren.tableup.models.POSTable;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.User;

public class ChooseTableActivity extends AppCompatActivity {

    private ListView tablesListView;
    private TextView chooseTableMessageTextView;
    private Restaurant restaurant;
    private ArrayAdapter<POSTable> adapter;
    private POSMenu posMenu;
    private Context context;
    private POSTable selectedPOSTable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_table);

        context = this;

        //Get the selected restaurant via the extras passed into the activity
        Intent intent = getIntent();
        this.restaurant = (Restaurant) intent.getExtras().getSerializable("restaurant");
        posMenu = (POSMenu) getIntent().getSerializableExtra("posMenu");

        // Text box that shows the customer how to find their table
        chooseTableMessageTextView = (TextView) findViewById(R.id.chooseTableMessageTextView);
        tablesListView = (ListView) findViewById(R.id.tablesListView);

        // When the restaurant has no such text, the text view keeps whatever its layout gives it.
        if(restaurant.getHowToFindTable()!=null)
        {
            chooseTableMessageTextView.setText(restaurant.getHowToFindTable());
        }

        // Rows come straight from the menu's table list, and each table is shown through its
        // toString.
        adapter = new ArrayAdapter<POSTable>(this, android.R.layout.simple_list_item_1, posMenu.getPosTables());
        tablesListView.setAdapter(adapter);

        tablesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                selectedPOSTable = adapter.getItem(position);

                // Store the chosen table on the current user's ticket
                User.getCurrentUser(context).getCurrentTicket().setPosTableName(selectedPOSTable.getName());
                // Name and resource id are both written to the same current ticket; the next
                // screen receives only the restaurant and menu, so the table travels through the
                // ticket.
                User.getCurrentUser(context).getCurrentTicket().setPosTableResourceId(selectedPOSTable.getResourceId());

                Intent intent = new Intent(context, MenuListActivity.class);
                intent.putExtra("restaurant", restaurant);
                intent.putExtra("posMenu", posMenu);
                // This activity is not finished here, so going back from the menu list returns to
                // the table list.
                startActivity(intent);

            }
        });
    }

}
