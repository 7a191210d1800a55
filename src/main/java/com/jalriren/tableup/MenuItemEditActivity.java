/*
 * Lets the user edit one item already on the current order. It shows the item's name, price,
 * description and optional image, and sorts the item's modifier groups into pizza, required and
 * optional lists. Tapping a group opens a single-choice dialog, a multi-choice dialog or the pizza
 * toppings screen. Picks are kept in three name-keyed maps plus a per-group checked-state array,
 * which the dialogs and the toppings result read and write. Save copies the quantity and the
 * picked modifiers onto the item, stopping with an alert if a required group has no pick, and
 * writes the item back into the current user's order at its list position. Remove drops the item
 * from the order, and both buttons end the screen.
 */
package com.jalriren.tableup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.jalriren.tableup.adapters.SingleModifierListAdapter;
import com.jalriren.tableup.models.CGMenuItem;
import com.jalriren.tableup.models.MenuModifier;
import com.jalriren.tableup.models.MenuModifierGroup;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.TicketItem;
import com.jalriren.tableup.models.TicketItemModifier;
import com.jalriren.tableup.models.User;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * All state is filled in onCreate from the launching intent's extras and the layout, then changed
 * by the list, dialog and button listeners until saveChanges or the remove button finishes the
 * screen.
 */
public class MenuItemEditActivity extends AppCompatActivity {

    // activity data
    private Context context;
    /**
     * The item being edited, read from the "selectedTicketItem" extra; saveChanges changes this
     * same object in place before writing it back into the order.
     */
    private TicketItem selectedTicketItem;
    /**
     * Index of the item in the current order's item list, from the "position" extra; it is -1 when
     * the extra is absent, and then saveChanges skips the write-back into the list.
     */
    private int position;
    /**
     * Taken from the edited item; it supplies the shown text, the price in cents and the modifier
     * groups that drive the three lists.
     */
    private CGMenuItem selectedCGMenuItem;

    private TextView menuItemName;
    private TextView menuItemPrice;
    private TextView menuItemDescription;
    private ImageView detailImageView;

    /**
     * One checked-flag array per modifier group id, one slot per modifier, created all false in
     * onCreate; the multi-choice dialog reads and flips these flags so earlier checks reappear
     * when the group is opened again.
     */
    private Map<Integer, boolean[]> selectedModifiersStateByGroupResourceId;

    // optional and required modifier data
    private TextView requiredChoicesHeader;
    private TextView optionalChoicesHeader;

    private ListView requiredChoicesList;
    private ListView optionalChoicesList;
    private ListView pizzaChoicesList;

    private RelativeLayout back_dim_layout;

    private ArrayAdapter<MenuModifierGroup> requiredModifierAdapter;
    private ArrayAdapter<MenuModifierGroup> optionalModifierAdapter;
    private ArrayAdapter<MenuModifierGroup> pizzaModifierAdapter;

    /**
     * Together these three lists partition the menu item's groups: each group lands in exactly one
     * of them, chosen in onCreate.
     */
    private List<MenuModifierGroup> requiredModifierGroups;
    private List<MenuModifierGroup> optionalModifierGroups;
    private List<MenuModifierGroup> pizzaModifierGroups;

    /**
     * Picked modifiers per group name; the required adapter reads this map on every row draw to
     * pick the row color.
     */
    private Map<String, List<MenuModifier>> selectedRequiredModifiersByGroupName;
    private Map<String, List<MenuModifier>> selectedOptionalModifiersByGroupName;
    /**
     * Filled only by onActivityResult with the toppings returned from the pizza screen.
     */
    private Map<String, List<MenuModifier>> selectedPizzaModifiersByGroupName;

    // dialog data
    private MenuModifierGroup selectedMenuModifierGroup;
    /**
     * Working list for the dialog that is open; the multi-choice dialog may take the very list
     * object already stored in a map, so its edits change that stored list directly.
     */
    private List<MenuModifier> selectedMenuModifiers;
    /**
     * Index shown as checked when a single-choice dialog opens; -1 means no row is checked, and
     * one value is shared by every single-choice group.
     */
    private int selectedModifier = -1;
    private SingleModifierListAdapter singleModifierListAdapter;

    // buttons and popup for quantity
    private Button saveChangesButton;
    private Button removeButton;
    private Spinner quantitySpinner;
    /**
     * Quantity counted from 1; the spinner position is always quantity minus one.
     */
    private Integer quantity;
    private PopupWindow modiferPopWindow;

    private Restaurant restaurant;
    /**
     * Modifiers passed in by the caller; this screen only forwards them to the pizza toppings
     * screen.
     */
    ArrayList<MenuModifier> theChosenModifiers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_item_edit);

        // Kept so the anonymous listeners below can build intents and dialogs.
        context = this;

        // Initiate Maps and Lists
        selectedModifiersStateByGroupResourceId = new HashMap<Integer, boolean[]>();
        requiredModifierGroups = new ArrayList<MenuModifierGroup>();
        optionalModifierGroups = new ArrayList<MenuModifierGroup>();
        pizzaModifierGroups = new ArrayList<MenuModifierGroup>();
        selectedRequiredModifiersByGroupName = new LinkedHashMap<String, List<MenuModifier>>();
        selectedOptionalModifiersByGroupName = new LinkedHashMap<String, List<MenuModifier>>();
        selectedPizzaModifiersByGroupName = new LinkedHashMap<String, List<MenuModifier>>();
        quantitySpinner = (Spinner) findViewById(R.id.quantitySpinner);

        Intent intent = getIntent();

        selectedTicketItem = (TicketItem) intent.getSerializableExtra("selectedTicketItem");

        theChosenModifiers = (ArrayList<MenuModifier>) intent.getSerializableExtra("theChosenModifiers");
        // Defaults to -1 when the caller sent no position.
        position = intent.getIntExtra("position", -1);
        restaurant = (Restaurant) intent.getSerializableExtra("restaurant");

        if(selectedTicketItem != null)
            selectedCGMenuItem = selectedTicketItem.getMenuItem();

        // update ui text
        if(selectedCGMenuItem != null) {
            menuItemName = (TextView) findViewById(R.id.menuItemName);

            menuItemName.setText(selectedCGMenuItem.showItemName());

            menuItemPrice = (TextView) findViewById(R.id.menuItemPrice);
            menuItemDescription = (TextView) findViewById(R.id.menuItemDescription);
            detailImageView = (ImageView) findViewById(R.id.detailImageView);

            detailImageView.setVisibility(View.GONE);

            NumberFormat numberFormat = NumberFormat.getCurrencyInstance(Locale.US);

            // The price is held in cents: 1250 is divided as a double to 12.5 and shown as $12.50;
            // the cast before the division keeps the cents, since integer division would give 12.
            String formmatedPriceString = numberFormat.format((double)selectedCGMenuItem.getPrice().intValue()/100);
            menuItemPrice.setText(formmatedPriceString);
            menuItemDescription.setText(selectedCGMenuItem.getDescription());

            // The image view starts hidden and is shown, then loaded asynchronously by Ion, only
            // when the URL is non-null and non-empty.
            if(selectedCGMenuItem.getDetailImageURL() != null && selectedCGMenuItem.getDetailImageURL().length() > 0)  {
                detailImageView.setVisibility(View.VISIBLE);

                Ion.with(detailImageView)
                        .load(selectedCGMenuItem.getDetailImageURL());
            }
        }

        requiredChoicesHeader = (TextView) findViewById(R.id.requiredChoicesHeader);
        optionalChoicesHeader = (TextView) findViewById(R.id.optionalChoicesHeader);

        requiredChoicesList = (ListView) findViewById(R.id.requiredChoicesList);
        optionalChoicesList = (ListView) findViewById(R.id.optionalChoicesList);
        pizzaChoicesList = (ListView) findViewById(R.id.pizzaChoicesList);

        back_dim_layout = (RelativeLayout) findViewById(R.id.bac_dim_layout);

        // The pizza flag is tested first, so a pizza group that is also marked required goes only
        // to the pizza list and is not checked by saveChanges' required pass.
        if(selectedCGMenuItem.getModifierGroups() != null) {
            for(MenuModifierGroup modifierGroup : selectedCGMenuItem.getModifierGroups()) {
                if(modifierGroup.isIsPizzaToppings())
                    pizzaModifierGroups.add(modifierGroup);
                else if(modifierGroup.isRequired())
                    requiredModifierGroups.add(modifierGroup);
                else
                    optionalModifierGroups.add(modifierGroup);

                // A fresh all-false array per group, keyed by group id, so the multi-choice dialog
                // always finds state sized to that group's modifiers.
                boolean[] checkedItemState = new boolean[modifierGroup.getModifiers().size()];
                selectedModifiersStateByGroupResourceId.put(modifierGroup.getMenuModifierGroupId(), checkedItemState);
            }
        }

        if(requiredModifierGroups.size() > 0) {
            // Rows show each group through ArrayAdapter's default text, with the color set below.
            requiredModifierAdapter = new ArrayAdapter<MenuModifierGroup>(this, android.R.layout.simple_list_item_1, requiredModifierGroups) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent){
                    View view = super.getView(position, convertView, parent);
                    MenuModifierGroup optionsToBeTested = getItem(position);
                    List<MenuModifier> itemToBeTested = selectedRequiredModifiersByGroupName.get(optionsToBeTested.getName());

                    TextView itemTextView = (TextView) view.findViewById(android.R.id.text1);

                    // A required group shows red while it has no picks, whether its map entry is
                    // missing or empty, and black once it has at least one; dialogs call
                    // notifyDataSetChanged after storing picks so the color updates.
                    if(itemToBeTested == null || (itemToBeTested != null && itemToBeTested.size() == 0))  {
                        itemTextView.setTextColor(Color.RED);
                    } else {
                        itemTextView.setTextColor(Color.BLACK);
                    }

                    return view;
                }
            };


            requiredChoicesList.setAdapter(requiredModifierAdapter);
            requiredChoicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    selectedMenuModifierGroup = requiredModifierAdapter.getItem(position);
                    // A maximum of 1 opens the single-choice dialog, and a maximum above 1 or no
                    // maximum at all opens the multi-choice dialog; a maximum of 0 or below opens
                    // nothing.
                    if(selectedMenuModifierGroup.getMaximum() != null && selectedMenuModifierGroup.getMaximum() == 1)
                        singleModifierSelectionDialog();
                    else if ((selectedMenuModifierGroup.getMaximum() != null && selectedMenuModifierGroup.getMaximum() > 1) || selectedMenuModifierGroup.getMaximum() == null)
                        multiModifierSelectionDialog();
                }
            });
        } else {
            // With no required groups the whole required section is hidden.
            requiredChoicesHeader.setVisibility(View.GONE);
            requiredChoicesList.setVisibility(View.GONE);
        }

        // Unlike the other two sections, nothing is hidden here when there are no pizza groups.
        if (pizzaModifierGroups.size() > 0) {
            pizzaModifierAdapter = new ArrayAdapter<MenuModifierGroup>(this, android.R.layout.simple_list_item_1, pizzaModifierGroups);

            pizzaChoicesList.setAdapter(pizzaModifierAdapter);
            pizzaChoicesList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    selectedMenuModifierGroup = pizzaModifierAdapter.getItem(position);
                    // Request code 1 is the one onActivityResult checks; the toppings screen gets
                    // the tapped group and the caller's chosen modifiers.
                    Intent pizzaToppingsIntent = new Intent(context, PizzaToppingsActivity.class);
                    pizzaToppingsIntent.putExtra("selectedMenuModifierGroup", selectedMenuModifierGroup);
                    pizzaToppingsIntent.putExtra("theChosenModifiers",theChosenModifiers);
                    startActivityForResult(pizzaToppingsIntent,1);
                }
            });
        }

        // Optional rows use the plain adapter with no color change, since no pick is needed here.
        if(optionalModifierGroups.size() > 0) {
            optionalModifierAdapter = new ArrayAdapter<MenuModifierGroup>(this, android.R.layout.simple_list_item_1, optionalModifierGroups);

            optionalChoicesList.setAdapter(optionalModifierAdapter);
            optionalChoicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    selectedMenuModifierGroup = optionalModifierAdapter.getItem(position);
                    // Same dispatch on the group's maximum as the required list uses.
                    if(selectedMenuModifierGroup.getMaximum() != null && selectedMenuModifierGroup.getMaximum() == 1)
                        singleModifierSelectionDialog();
                    else if((selectedMenuModifierGroup.getMaximum() != null && selectedMenuModifierGroup.getMaximum() > 1) || selectedMenuModifierGroup.getMaximum() == null)
                        multiModifierSelectionDialog();
                }
            });
        } else {
            optionalChoicesHeader.setVisibility(View.GONE);
            optionalChoicesList.setVisibility(View.GONE);
        }

        saveChangesButton = (Button) findViewById(R.id.saveChangesButton);
        saveChangesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveChanges();
            }

        });

        removeButton = (Button) findViewById(R.id.removeButton);
        removeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Removes the item from the current user's current order and leaves at once,
                // without applying any edits made on this screen.
                User.getCurrentUser(context).getCurrentTicket().removeTicketItem(selectedTicketItem);

                finish();
            }

        });

        // The spinner positions map to quantities one higher, so a quantity of 3 selects position
        // 2.
        quantity = selectedTicketItem.getQuantity();

        quantitySpinner.setSelection(quantity - 1);
        quantitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                       long arg3) {

                // Position back to quantity: position 2 becomes 3; only saveChanges copies it onto
                // the item.
                quantity = quantitySpinner.getSelectedItemPosition() + 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }
    /**
     * Results other than RESULT_OK are ignored, so earlier toppings for the group stay as they
     * were.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code 1 is the pizza toppings screen

        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The returned toppings replace any earlier list stored for the same group name.
                ArrayList<MenuModifier> chosenModifiers = (ArrayList<MenuModifier>) data.getSerializableExtra("theChosenModifiers");
                MenuModifierGroup selectedMenuModifierGroup = (MenuModifierGroup) data.getSerializableExtra("selectedMenuModifierGroup");

                selectedPizzaModifiersByGroupName.put(selectedMenuModifierGroup.getName(), chosenModifiers);
            }
        }
    }

    /**
     * Opens a checkbox dialog for the tapped group, starting from that group's stored picks if
     * any, otherwise from an empty list.
     */
    void multiModifierSelectionDialog() {
        selectedMenuModifiers = new ArrayList<MenuModifier>();

        // The map is chosen by the group's required flag, matching how onCreate split non-pizza
        // groups.
        if(selectedMenuModifierGroup.isRequired()) {
            if(selectedRequiredModifiersByGroupName.get(selectedMenuModifierGroup.getName()) != null)
                selectedMenuModifiers = selectedRequiredModifiersByGroupName.get(selectedMenuModifierGroup.getName());
        } else {
            if(selectedOptionalModifiersByGroupName.get(selectedMenuModifierGroup.getName()) != null)
                selectedMenuModifiers = selectedOptionalModifiersByGroupName.get(selectedMenuModifierGroup.getName());
        }

        AlertDialog.Builder builderMulti = new AlertDialog.Builder(context);
        builderMulti.setTitle(selectedMenuModifierGroup.getName());

        // Used only to map a clicked index back to its MenuModifier, so index i here must be the
        // same modifier as label i in the dialog.
        final ArrayAdapter<MenuModifier> arrayAdapter = new ArrayAdapter<MenuModifier>(context, android.R.layout.select_dialog_multichoice, selectedMenuModifierGroup.getModifiers());
        // The same array object held in the state map, so toggling its flags changes the stored
        // state even before Save.
        final boolean[] selectedModifiersState = selectedModifiersStateByGroupResourceId.get(selectedMenuModifierGroup.getMenuModifierGroupId());

        // Save stores the working list under the group name and refreshes the matching list so the
        // required row colors update.
        builderMulti.setPositiveButton("Save Choices", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if(selectedMenuModifierGroup.isRequired()) {
                    selectedRequiredModifiersByGroupName.put(selectedMenuModifierGroup.getName(), selectedMenuModifiers);
                    requiredModifierAdapter.notifyDataSetChanged();
                }else {
                    selectedOptionalModifiersByGroupName.put(selectedMenuModifierGroup.getName(), selectedMenuModifiers);
                    optionalModifierAdapter.notifyDataSetChanged();
                }
                selectedModifiersStateByGroupResourceId.put(selectedMenuModifierGroup.getMenuModifierGroupId(), selectedModifiersState);

                dialog.dismiss();
            }
        });

        //Converts array list to charsequence array
        CharSequence[] arraySequence = selectedMenuModifierGroup.getModifierStrings(selectedMenuModifiers).toArray(new CharSequence[selectedMenuModifierGroup.getModifierStrings(selectedMenuModifiers).size()]);

        List<CharSequence> arrayList = new ArrayList<CharSequence>();

        builderMulti.setAdapter(arrayAdapter, null);

        // Checking a row adds its modifier and sets its flag; unchecking removes it and clears the
        // flag only when the modifier is in the list.
        builderMulti.setMultiChoiceItems(arraySequence, selectedModifiersState, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if(isChecked) {
                    selectedMenuModifiers.add(arrayAdapter.getItem(which));

                    selectedModifiersState[which] = true;
                }
                else if (selectedMenuModifiers.contains(arrayAdapter.getItem(which))) {
                    selectedMenuModifiers.remove(arrayAdapter.getItem(which));

                    selectedModifiersState[which] = false;
                }
            }
        });

        builderMulti.show();
    }

    /**
     * Opens a radio-style dialog for the tapped group; the working list starts empty, and picks
     * are stored as soon as a row is tapped, not when a button is pressed.
     */
    void singleModifierSelectionDialog() {
        selectedMenuModifiers = new ArrayList<MenuModifier>();

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
        builderSingle.setTitle(selectedMenuModifierGroup.getName());


        final ArrayAdapter<MenuModifier> arrayAdapter = new ArrayAdapter<MenuModifier>(context, android.R.layout.select_dialog_singlechoice, selectedMenuModifierGroup.getModifiers());

        builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Both buttons only close the dialog, because the row click has already stored the pick.
        builderSingle.setPositiveButton("save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        //Converts array list to charsequence array
        CharSequence[] arraySequence = selectedMenuModifierGroup.getModifierStrings(selectedMenuModifiers).toArray(new CharSequence[selectedMenuModifierGroup.getModifierStrings(selectedMenuModifiers).size()]);

        List<CharSequence> arrayList = new ArrayList<CharSequence>();

        builderSingle.setAdapter(arrayAdapter, null);

        // The checked row on opening is selectedModifier, which holds the last index picked in any
        // single-choice group, or -1 before any pick.
        builderSingle.setSingleChoiceItems(arraySequence, selectedModifier, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A new one-element list per click, so the stored entry for the group always holds
                // just the latest pick, replacing the earlier one.
                selectedMenuModifiers = new ArrayList<MenuModifier>();
                selectedMenuModifiers.add(arrayAdapter.getItem(which));
                selectedModifier = which;

                // Stored at once in the map for the group's kind, and the list is refreshed so a
                // required row turns black.
                if(selectedMenuModifierGroup.isRequired()) {
                    selectedRequiredModifiersByGroupName.put(selectedMenuModifierGroup.getName(), selectedMenuModifiers);
                    requiredModifierAdapter.notifyDataSetChanged();
                }else {
                    selectedOptionalModifiersByGroupName.put(selectedMenuModifierGroup.getName(), selectedMenuModifiers);
                    optionalModifierAdapter.notifyDataSetChanged();
                }


            }
        });

        builderSingle.show();
    }

    /**
     * Rebuilds the item's modifiers from the current picks in three passes (required, optional,
     * pizza), then writes the item back and closes the screen.
     */
    void saveChanges() {
        // add selected Modifiers for Required Groups
        selectedTicketItem.setQuantity(quantity);
        // Cleared first so the rebuilt list holds only the current picks, and no modifier is
        // carried over from an earlier save.
        selectedTicketItem.getModifiers().clear();

        if(requiredModifierGroups.size() > 0) {
            // The whole map is kept on the item along with the flat modifier list built below.
            selectedTicketItem.setSelectedRequiredModifiersByGroupName(selectedRequiredModifiersByGroupName);

            // Groups are checked in list order; the first required group with no picks shows the
            // alert and ends the save.
            for(MenuModifierGroup requied : requiredModifierGroups) {
                List<MenuModifier> chosenRequired = selectedRequiredModifiersByGroupName.get(requied.getName());

                if(chosenRequired != null && chosenRequired.size() > 0) {
                    for (MenuModifier menuModifier : chosenRequired) {
                        // Each picked modifier becomes one TicketItemModifier with quantity 1 and
                        // an empty string.
                        TicketItemModifier ticketitemmodifier = new TicketItemModifier(menuModifier, 1, "");
                        selectedTicketItem.getModifiers().add(ticketitemmodifier);
                    }
                } else {
                    // shows alert inticating needs to pick required group
                    new AlertDialog.Builder(this)
                            .setTitle("Missing Required")
                            .setMessage("Please select " + requied.getName() +" before adding to cart")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();

                    // returns to make user change something
                    return;
                }
            }
        }

        if(optionalModifierGroups.size() > 0) {
            selectedTicketItem.setSelectedOptionalModifiersByGroupName(selectedOptionalModifiersByGroupName);

            // Optional groups with no picks are skipped without any alert.
            for(MenuModifierGroup optional : optionalModifierGroups) {
                List<MenuModifier> chosenOptional = selectedOptionalModifiersByGroupName.get(optional.getName());

                if(chosenOptional != null && chosenOptional.size() > 0) {
                    for (MenuModifier menuModifier : chosenOptional) {
                        TicketItemModifier ticketitemmodifier = new TicketItemModifier(menuModifier, 1, "");
                        selectedTicketItem.getModifiers().add(ticketitemmodifier);
                    }
                }
            }
        }

        if (pizzaModifierGroups.size() > 0) {
            selectedTicketItem.setSelectedPizzaModifiersByGroupName(selectedPizzaModifiersByGroupName);

            // For each pizza group with stored toppings, the picks are split by pizza type and
            // added as whole, then left, then right.
            for (MenuModifierGroup pizza : pizzaModifierGroups) {
                List<MenuModifier> chosenPizzaStyle = selectedPizzaModifiersByGroupName.get(pizza.getName());

                if (chosenPizzaStyle != null && chosenPizzaStyle.size() > 0) {
                    List<MenuModifier> pizzaWholeToppings = getPizzaModifiersByPizzaType(MenuModifier.PizzaType.PizzaWhole, chosenPizzaStyle);
                    List<MenuModifier> pizzaLeftToppings = getPizzaModifiersByPizzaType(MenuModifier.PizzaType.PizzaLeft, chosenPizzaStyle);
                    List<MenuModifier> pizzaRightToppings = getPizzaModifiersByPizzaType(MenuModifier.PizzaType.PizzaRight, chosenPizzaStyle);

                    if (pizzaWholeToppings.size() > 0) {
                        for (MenuModifier menuModifier : pizzaWholeToppings) {
                            TicketItemModifier ticketitemmodifier = new TicketItemModifier(menuModifier, 1, "");
                            selectedTicketItem.getModifiers().add(ticketitemmodifier);
                        }
                    }
                    // When any left-side topping was picked, every modifier of the group flagged
                    // as left side is added first, then the picked left toppings.
                    if (pizzaLeftToppings.size() > 0) {
                        for (MenuModifier menuModifier : pizza.getModifiers()) {
                            if (menuModifier.isIsPizzaLeftSide()) {
                                TicketItemModifier ticketitemmodifier = new TicketItemModifier(menuModifier, 1, "");
                                selectedTicketItem.getModifiers().add(ticketitemmodifier);
                            }
                        }
                        for (MenuModifier menuModifier : pizzaLeftToppings) {
                            TicketItemModifier ticketitemmodifier = new TicketItemModifier(menuModifier, 1, "");
                            selectedTicketItem.getModifiers().add(ticketitemmodifier);
                        }
                    }
                    // Same order for the right side: the group's right-side-flagged modifiers
                    // first, then the picked right toppings.
                    if (pizzaRightToppings.size() > 0) {
                        for (MenuModifier menuModifier : pizza.getModifiers()) {
                            if (menuModifier.isIsPizzaRightSide()) {
                                TicketItemModifier ticketitemmodifier = new TicketItemModifier(menuModifier, 1, "");
                                selectedTicketItem.getModifiers().add(ticketitemmodifier);
                            }
                        }
                        for (MenuModifier menuModifier : pizzaRightToppings) {
                            TicketItemModifier ticketitemmodifier = new TicketItemModifier(menuModifier, 1, "");
                            selectedTicketItem.getModifiers().add(ticketitemmodifier);
                        }
                    }
                }
            }
        }

        // The item is written back only when a position was passed in; the screen finishes in both
        // cases.
        if(position > -1)
            User.getCurrentUser(this).getCurrentTicket().getTicketItems().set(position, selectedTicketItem);

        finish();
    }

    /**
     * Filters the picks by pizza type and keeps their order; for example, picks [A whole, B left,
     * C whole] with PizzaWhole give [A, C], and an empty input gives an empty list.
     */
    List<MenuModifier> getPizzaModifiersByPizzaType(MenuModifier.PizzaType pizzaType, List<MenuModifier> selectedPizzaModifiers) {
        List<MenuModifier> pizzaModifiers = new ArrayList<MenuModifier>();

        for (MenuModifier selectedPizzaModifier : selectedPizzaModifiers) {
            if (selectedPizzaModifier.getPizzaType() == pizzaType)
                pizzaModifiers.add(selectedPizzaModifier);
        }

        return pizzaModifiers;
    }
}
