/*
 * Lets the user add pizza toppings from one modifier group and returns the updated choices. The
 * launching Intent supplies the group and the list of modifiers already chosen. The adapter shows
 * the group's sideLessModifiers alongside that list. Tapping a topping not yet shown marks it
 * shown, sets it to the whole pizza and appends it to the chosen list. The save button returns the
 * list and the group with RESULT_OK.
 */
package com.jalriren.tableup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.jalriren.tableup.adapters.PizzaToppingListAdapter;
import com.jalriren.tableup.models.MenuModifier;
import com.jalriren.tableup.models.MenuModifierGroup;

import java.util.ArrayList;

public class PizzaToppingsActivity extends AppCompatActivity {

    private ListView pizzaToppingsList;
    private MenuModifierGroup selectedMenuModifierGroup;
    /**
     * Shared with the adapter, appended to on each new tap, and sent back on save.
     */
    ArrayList<MenuModifier> theChosenModifiers;
    private PizzaToppingListAdapter pizzaToppingListAdapter;
    private MenuModifier selectedMenuModifier;
    private Button saveToppingsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pizza_toppings);

        final Intent intent = getIntent();
        selectedMenuModifierGroup = (MenuModifierGroup) intent.getSerializableExtra("selectedMenuModifierGroup");
        theChosenModifiers = (ArrayList<MenuModifier>) intent.getSerializableExtra("theChosenModifiers");



        saveToppingsButton = (Button) findViewById(R.id.saveToppingsButton);
        pizzaToppingsList = (ListView) findViewById(R.id.pizzaToppingsList);

        // Both extras must be present: a null group throws here.
        pizzaToppingListAdapter = new PizzaToppingListAdapter(this, R.layout.pizza_list_item, selectedMenuModifierGroup.sideLessModifiers(), theChosenModifiers );
        pizzaToppingsList.setAdapter(pizzaToppingListAdapter);

        pizzaToppingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Tapping an unshown topping sets it shown with PizzaWhole and appends it once; a
                // second tap on the same topping skips the block, so it is never appended twice.
                selectedMenuModifier = (MenuModifier) pizzaToppingListAdapter.getItem(position);
                // Toppings already shown are left as they are
                if (!selectedMenuModifier.isToppingShown()) {
                    selectedMenuModifier.setToppingShown(true);
                    selectedMenuModifier.setPizzaType(MenuModifier.PizzaType.PizzaWhole);
                    theChosenModifiers.add(selectedMenuModifier);
                    // Redraws the rows so the tapped topping shows its new state.
                    pizzaToppingListAdapter.notifyDataSetChanged();
                }
            }
        });

        // Leaving with back instead of save sets no result, so the caller gets RESULT_CANCELED and
        // the taps are lost.
        saveToppingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent return_intent = new Intent();
                // Intent extras are serialized copies, so the changes made here reach the caller
                // only through these two extras.
                return_intent.putExtra("theChosenModifiers", theChosenModifiers);
                return_intent.putExtra("selectedMenuModifierGroup", selectedMenuModifierGroup);
                setResult(RESULT_OK, return_intent);
                finish();
            }
        });

    }
}
