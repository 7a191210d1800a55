/*
 * Shows one menu item's details and collects its modifier choices before adding it to the
 * signed-in user's current ticket. onCreate fills the header from the item passed in the intent
 * and starts a background fetch. When the fetch completes, onPostExecute swaps in the server's
 * copy of the item, sorts its modifier groups into required, optional and pizza lists, and wires
 * their click handlers. Tapping a group opens a single- or multi-choice dialog, or the pizza
 * toppings screen; choices are stored in maps keyed by group name, and checked-row flags are kept
 * in a map keyed by group id. addCart reads those maps, stops if any required group is empty,
 * turns each choice into a ticket modifier and closes the screen.
 */
package com.jalriren.tableup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;
import com.jalriren.tableup.adapters.ModifierGroupAdapter;
import com.jalriren.tableup.adapters.SingleModifierListAdapter;
import com.jalriren.tableup.models.CGMenuItem;
import com.jalriren.tableup.models.MenuItemGroup;
import com.jalriren.tableup.models.MenuModifier;
import com.jalriren.tableup.models.MenuModifierGroup;
import com.jalriren.tableup.models.POSMenu;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.TicketItem;
import com.jalriren.tableup.models.TicketItemModifier;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.wrappers.MenuItemDetailWrapper;
import com.jalriren.tableup.models.wrappers.NestedModifierGroup;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class MenuItemDetailActivity extends AppCompatActivity {
    /**
     * Starts as the item from the intent. doInBackground replaces it with the server copy, whose
     * modifier groups drive the lists and which addCart puts on the ticket.
     */
    private CGMenuItem selectedCGMenuItem;
    private Context context;
    private ListView requiredChoicesList;
    private ListView optionalChoicesList;
    private TextView requiredChoicesHeader;
    private TextView optionalChoicesHeader;
    private List<MenuModifierGroup> requiredModifierGroups;
    private List<MenuModifierGroup> optionalModifierGroups;
    /**
     * Working list for whichever choice dialog is open. Each dialog replaces it when it opens, and
     * the dialog's callbacks add to or remove from it. The nested-group dialog swaps in its own
     * list and restores the outer one when it closes.
     */
    private List<MenuModifier> selectedMenuModifiers;
    private ProgressDialog progressDialog;
    /**
     * Group whose dialog or toppings screen was opened last. The list click handlers set it before
     * opening a dialog, and the dialog callbacks read it later when the user saves.
     */
    private MenuModifierGroup selectedMenuModifierGroup;

    public MenuItemGroup getParentMenuItemGroup() {
        return parentMenuItemGroup;
    }

    public void setParentMenuItemGroup(MenuItemGroup parentMenuItemGroup) {
        this.parentMenuItemGroup = parentMenuItemGroup;
    }

    private MenuItemGroup parentMenuItemGroup;
    /**
     * Checked flags per modifier row, one array per group, keyed by group id and sized to that
     * group's modifier count. Dialogs edit a clone, and only Save puts the edited array back.
     */
    private Map<Integer, boolean[]> selectedModifiersStateByGroupResourceId;
    /**
     * Chosen modifiers per required group name, including nested groups. addCart hands this same
     * map to the ticket item and walks it in requiredModifierGroups order.
     */
    private Map<String,List<MenuModifier>> selectedRequiredModifiersByGroupName;
    private Map<String,List<MenuModifier>> selectedOptionalModifiersByGroupName;
    /**
     * Toppings per pizza group name, filled from PizzaToppingsActivity results in
     * onActivityResult.
     */
    private Map<String,List<MenuModifier>> selectedPizzaModifiersByGroupName;
    private Spinner quantitySpinner;
    private Button addCartButton;
    private ImageView detailImageView;
    /**
     * Index of the checked row in the single-choice dialog; -1 means no row is checked.
     */
    private int selectedModifier = -1;

    /**
     * Ticket quantity, always the spinner position plus one; addCart passes it to the TicketItem.
     */
    private Integer quantity;

    private ArrayAdapter<MenuModifierGroup> requiredModifierAdapter;
    private ArrayAdapter<MenuModifierGroup> optionalModifierAdapter;
    private ArrayAdapter<MenuModifierGroup> pizzaModifierAdapter;
    /**
     * Nested group whose dialog is open, set when a row in showModifierGroupDialog is tapped.
     */
    private NestedModifierGroup selectedNestedMenuModifierGroup;
    private SingleModifierListAdapter singleModifierListAdapter;
    private List<MenuModifierGroup> pizzaModifierGroups;
    private PopupWindow modiferPopWindow;
    private RelativeLayout back_dim_layout;
    private POSMenu posMenu;
    private EditText commentEditText;
    private String menuItemInstructions;

    private LinearLayout commentLayout;
    private LinearLayout instructionLayout;

    private TextView menuItemName;
    private TextView menuItemDescription;
    private TextView menuItemPrice;
    private TextView instructionTextView;
    private Restaurant restaurant;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_item_detail);
        context = this;

        // The collections start empty here; onPostExecute fills the group lists and state arrays
        // after the fetch, and the dialogs fill the selection maps.
        selectedModifiersStateByGroupResourceId = new HashMap<>();

        requiredModifierGroups = new ArrayList<MenuModifierGroup>();
        optionalModifierGroups = new ArrayList<MenuModifierGroup>();
        pizzaModifierGroups = new ArrayList<MenuModifierGroup>();
        selectedRequiredModifiersByGroupName = new LinkedHashMap<String,List<MenuModifier>>();
        selectedOptionalModifiersByGroupName = new LinkedHashMap<String,List<MenuModifier>>();
        selectedPizzaModifiersByGroupName = new LinkedHashMap<String,List<MenuModifier>>();

        quantitySpinner = (Spinner) findViewById(R.id.quantitySpinner);

        Intent intent = getIntent();

        // The header below is filled only when this extra is present; the fetched copy replaces it
        // later, but the header is not refreshed from that copy.
        selectedCGMenuItem = (CGMenuItem) intent.getSerializableExtra("selectedCGMenuItem");
        restaurant = (Restaurant) intent.getSerializableExtra("restaurant");
        menuItemInstructions = intent.getStringExtra("menuItemInstructions");
        posMenu = (POSMenu) intent.getSerializableExtra("posMenu");


        if (selectedCGMenuItem != null) {

            menuItemName = (TextView) findViewById(R.id.menuItemName);
            menuItemName.setText(selectedCGMenuItem.showItemName());
            menuItemPrice = (TextView) findViewById(R.id.menuItemPrice);
            menuItemDescription = (TextView) findViewById(R.id.menuItemDescription);
            detailImageView = findViewById(R.id.detailImageView);
            detailImageView.setVisibility(View.GONE);

            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
            // The price is held in cents, so 1250 becomes 12.5 and, with the US currency format,
            // is shown as "$12.50".
            String enCurrentPrice = format.format(selectedCGMenuItem.getPrice().intValue()/100.00);
            menuItemPrice.setText(enCurrentPrice);
            menuItemDescription.setText(selectedCGMenuItem.getDescription());

            // The image view stays hidden unless the URL is non-empty; Ion loads the image into
            // the view asynchronously.
            if (selectedCGMenuItem.getDetailImageURL() != null && selectedCGMenuItem.getDetailImageURL().length() > 0) {
                detailImageView.setVisibility(View.VISIBLE);
                Ion.with(detailImageView).load(selectedCGMenuItem.getDetailImageURL());
            }
        }

        commentLayout = findViewById(R.id.commentLayout);
        commentEditText = ((EditText) findViewById(R.id.commentEditText));
        requiredChoicesHeader = ((TextView) findViewById(R.id.requiredChoicesHeader));
        optionalChoicesHeader = ((TextView) findViewById(R.id.optionalChoicesHeader));
        requiredChoicesList = ((ListView) findViewById(R.id.requiredChoicesList));
        optionalChoicesList = ((ListView) findViewById(R.id.optionalChoicesList));
        pizzaChoicesList = ((ListView) findViewById(R.id.pizzaChoicesList));
        instructionTextView = ((TextView) findViewById(R.id.instructionTextView));
        instructionLayout = findViewById(R.id.instructionLayout);


        // Both sections stay hidden until onPostExecute decides from posMenu and the instruction
        // text whether to show them.
        commentLayout.setVisibility(View.GONE);
        instructionLayout.setVisibility(View.GONE);

        back_dim_layout = (RelativeLayout) findViewById(R.id.bac_dim_layout);

        Spinner spinner = (Spinner) findViewById(R.id.quantitySpinner);

        // The fetch runs off the main thread. The listeners set up below attach at once, but no
        // groups exist until onPostExecute runs.
        new LongRunningGetMenuItemDetail().execute();


        addCartButton = findViewById(R.id.addCartButton);
        // Capture button clicks
        addCartButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                addCart();
            }


        });

        // Spinner position 0 means quantity 1, position 2 means 3. The listener below keeps the
        // value in step with later picks.
        quantity = quantitySpinner.getSelectedItemPosition()+1;

        quantitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                quantity = quantitySpinner.getSelectedItemPosition()+1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }


    /**
     * Sums each row's unconstrained measured height, building every row through the adapter.
     * Example: three rows of 48 px with a 2 px divider give 144 + 3 × 2 = 150. A list with no
     * adapter has count 0, so the result is 0.
     */
    private int calculateHeight(ListView mListView){
        int height = 0;
        for (int i = 0; i < mListView.getCount(); i++) {
            View listItem = mListView.getAdapter().getView(i, null, mListView);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += listItem.getMeasuredHeight();
        }
        // Adds one divider per row, not per gap, so the total is one divider taller than the rows
        // and gaps alone.
        height += (mListView.getDividerHeight() * (mListView.getCount()));
        return height;

    }


    private ListView pizzaChoicesList;

    /**
     * Receives the toppings chosen in PizzaToppingsActivity, which the pizza list starts with
     * request code 1. Any result other than RESULT_OK leaves the earlier choice in place.
     */
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case(1):
                if (resultCode == Activity.RESULT_OK) {
                    List<MenuModifier> theChosenModifiers = (List<MenuModifier>)data.getSerializableExtra("theChosenModifiers");
                    MenuModifierGroup menuModifierGroup = (MenuModifierGroup)data.getSerializableExtra("selectedMenuModifierGroup");
                    // Replaces that group's whole topping list; other groups' entries are
                    // untouched.
                    selectedPizzaModifiersByGroupName.put(menuModifierGroup.getName(),theChosenModifiers);

                }
                break;

        }
    }

    /**
     * Multi-choice dialog for a nested group that was reached from a modifier's group list. Its
     * choices go into the same required and optional maps as top-level groups, keyed by the nested
     * group's name, and addNestedModifiers reads them from there.
     */
    @SuppressLint("NewApi")
    void multiModifierSelectionInNestedGroupDialog() {
        // The outer dialog's working list is kept aside, because this dialog reuses the same field
        // for its own picks.
        final List<MenuModifier> outerMenuModifiers = selectedMenuModifiers;
        selectedMenuModifiers = new ArrayList<MenuModifier>();

        // Starts from a copy of this group's saved picks, so changes made before Save never reach
        // the stored list.
        if (selectedNestedMenuModifierGroup.getRequired()) {
            if (selectedRequiredModifiersByGroupName.get(selectedNestedMenuModifierGroup.getName()) != null) {
                selectedMenuModifiers = new ArrayList<MenuModifier>(selectedRequiredModifiersByGroupName.get(selectedNestedMenuModifierGroup.getName()));
            }
        }
        else {
            if (selectedOptionalModifiersByGroupName.get(selectedNestedMenuModifierGroup.getName()) != null) {
                selectedMenuModifiers = new ArrayList<MenuModifier>(selectedOptionalModifiersByGroupName.get(selectedNestedMenuModifierGroup.getName()));
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(selectedNestedMenuModifierGroup.getName());
        final ArrayAdapter<MenuModifier> adapter = new ArrayAdapter<MenuModifier>(context, android.R.layout.select_dialog_multichoice, selectedNestedMenuModifierGroup.getModifiers());
        final boolean[] selectdStates;
        // The state array is created on first open; onPostExecute only creates arrays for
        // top-level groups.
        if (selectedModifiersStateByGroupResourceId.get(selectedNestedMenuModifierGroup.getId()) == null) {
            selectdStates = new boolean[selectedNestedMenuModifierGroup.getModifiers().size()];
            // A clone is stored, so the array the dialog edits becomes the saved state only when
            // Save puts it back.
            selectedModifiersStateByGroupResourceId.put(selectedNestedMenuModifierGroup.getId(),selectdStates.clone());

        }
        else {
            selectdStates = selectedModifiersStateByGroupResourceId.get(selectedNestedMenuModifierGroup.getId()).clone();
        }


        // Save stores the working list under the group name, records the checked flags, and
        // redraws the outer list if it exists.
        builder.setPositiveButton("Save Choices", (dialog, which) -> {
            if (selectedNestedMenuModifierGroup.getRequired()) {
                selectedRequiredModifiersByGroupName.put(selectedNestedMenuModifierGroup.getName(), selectedMenuModifiers);
                if (requiredModifierAdapter != null) {
                    requiredModifierAdapter.notifyDataSetChanged();
                }
            }
            else {
                selectedOptionalModifiersByGroupName.put(selectedNestedMenuModifierGroup.getName(), selectedMenuModifiers);
                if (optionalModifierAdapter != null) {
                    optionalModifierAdapter.notifyDataSetChanged();
                }
            }

            selectedModifiersStateByGroupResourceId.put(selectedNestedMenuModifierGroup.getId(), selectdStates);
        });
        // The dismiss listener also fires after Save closes the dialog, so the outer list is
        // restored both when saving and when backing out.
        builder.setOnDismissListener(dialog -> selectedMenuModifiers = outerMenuModifiers);

        // One label per row, built by the group from its modifiers and the current picks.
        final CharSequence[] posItems = selectedNestedMenuModifierGroup.getModifierStrings(selectedMenuModifiers).toArray(new CharSequence[selectedNestedMenuModifierGroup.getModifierStrings(selectedMenuModifiers).size()]);
        List<Integer> selectedItem = new ArrayList<>();

        builder.setAdapter(adapter, null);
        // The which index is used both for the label row and, through adapter.getItem, for the
        // modifier at the same position in the group's list.
        builder.setMultiChoiceItems(posItems, selectdStates, (dialog, which, isChecked) -> {

            if (isChecked) {
                // If the user checked the item, add it to the selected items
                if (adapter.getItem(which).getQuantity() != null) {
                    // Quantity modifiers are added by the quantity dialog, one copy per unit
                    // picked, rather than here.
                    showQuantityDialog(adapter.getItem(which),adapter,posItems);
                    selectdStates[which] = true;

                } else {
                    selectedMenuModifiers.add(adapter.getItem(which));
                    selectdStates[which] = true;
                }

            }
            else  if (selectedMenuModifiers.contains(adapter.getItem(which))) {

                if (adapter.getItem(which).getQuantity() != null) {

                    if (adapter.getItem(which).getQuantity() > 0) {
                        // Walks backward so that removing index i does not shift the entries still
                        // to be checked. This drops every copy whose resource id matches, ignoring
                        // case.
                        for (int i=selectedMenuModifiers.size()-1; i>=0; i--) {
                            if (adapter.getItem(which).getResourceId().equalsIgnoreCase(selectedMenuModifiers.get(i).getResourceId())) {
                                selectedMenuModifiers.remove(i);
                            }
                        }
                        selectdStates[which] = false;

                    }

                }
                else {
                    selectedMenuModifiers.remove(adapter.getItem(which));
                    selectdStates[which] = false;
                }

            }

        });

        builder.show();

    }


    /**
     * Multi-choice dialog for a top-level required or optional group. It edits a copy of the saved
     * picks and a clone of the group's checked flags, and Save writes both back and redraws the
     * matching list. Closing without Save discards the edits.
     */
    @SuppressLint("NewApi")
    void multiModifierSelectionDialog() {
        // A fresh working list, replaced below by a copy of any saved picks for this group.
        selectedMenuModifiers = new ArrayList<MenuModifier>();

        if (selectedMenuModifierGroup.isRequired()) {

             if (selectedRequiredModifiersByGroupName.get(selectedMenuModifierGroup.getName()) != null) {
                 selectedMenuModifiers = new ArrayList<MenuModifier>(selectedRequiredModifiersByGroupName.get(selectedMenuModifierGroup.getName()));
                }
            }
         else {

            if (selectedOptionalModifiersByGroupName.get(selectedMenuModifierGroup.getName())!= null) {
                  selectedMenuModifiers = new ArrayList<MenuModifier>(selectedOptionalModifiersByGroupName.get(selectedMenuModifierGroup.getName()));
            }
        }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(selectedMenuModifierGroup.showItemName());
        final ArrayAdapter<MenuModifier> adapter = new ArrayAdapter<MenuModifier>(context, android.R.layout.select_dialog_multichoice, selectedMenuModifierGroup.getModifiers());
        // The lookup relies on onPostExecute having stored a flags array under this group's id;
        // the clone keeps unsaved checks out of that array.
        final boolean[] selectdStates = selectedModifiersStateByGroupResourceId.get(selectedMenuModifierGroup.getMenuModifierGroupId()).clone();


        // Only one adapter is redrawn on Save, which changes the text color of required rows.
        builder.setPositiveButton("Save Choices", (dialog, which) -> {
            if (selectedMenuModifierGroup.isRequired()) {
                selectedRequiredModifiersByGroupName.put(selectedMenuModifierGroup.getName(), selectedMenuModifiers);
                requiredModifierAdapter.notifyDataSetChanged();
            }
            else {
                selectedOptionalModifiersByGroupName.put(selectedMenuModifierGroup.getName(), selectedMenuModifiers);
                optionalModifierAdapter.notifyDataSetChanged();
            }

            selectedModifiersStateByGroupResourceId.put(selectedMenuModifierGroup.getMenuModifierGroupId(), selectdStates);
        });

        final CharSequence[] posItems = selectedMenuModifierGroup.getModifierStrings(selectedMenuModifiers).toArray(new CharSequence[selectedMenuModifierGroup.getModifierStrings(selectedMenuModifiers).size()]);

        List<Integer> selectedItem = new ArrayList<>();

        builder.setMultiChoiceItems(posItems, selectdStates, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                // Checked rows take one of three paths. A modifier with nested groups is added
                // once and opens the nested group list. A quantity modifier opens the quantity
                // picker, which adds the copies. Any other modifier is added once.
                if (isChecked) {
                    // If the user checked the item, add it to the selected items

                        if (adapter.getItem(which).getNestedModifierGroups() != null && adapter.getItem(which).getNestedModifierGroups().size() > 0) {
                            selectedMenuModifiers.add(adapter.getItem(which));
                            selectdStates[which] = true;
                            showModifierGroupDialog(adapter.getItem(which).getNestedModifierGroups());
                        }
                        else if (adapter.getItem(which).getQuantity() != null) {
                            showQuantityDialog(adapter.getItem(which),adapter,posItems);
                            selectdStates[which] = true;

                        } else {
                            selectedMenuModifiers.add(adapter.getItem(which));
                            selectdStates[which] = true;
                        }

                }
                else  if (selectedMenuModifiers.contains(adapter.getItem(which))) {

                    // Quantity modifiers may sit in the list several times, so all copies are
                    // removed by resource id. A plain modifier is removed by a single equals
                    // match.
                    if (adapter.getItem(which).getQuantity() != null) {

                        if (adapter.getItem(which).getQuantity() > 0) {
                            for (int i=selectedMenuModifiers.size()-1; i>=0; i--) {
                                if (adapter.getItem(which).getResourceId().equalsIgnoreCase(selectedMenuModifiers.get(i).getResourceId())) {
                                    selectedMenuModifiers.remove(i);
                                }
                            }
                            selectdStates[which] = false;

                        }

                    }
                    else {
                        selectedMenuModifiers.remove(adapter.getItem(which));
                        selectdStates[which] = false;
                    }

                }
            }

        });

        builder.show();

    }

    /**
     * Full-screen picker listing 1 up to the modifier's quantity. Tapping a number adds that many
     * copies of the modifier to the working list and closes the picker. It cannot be cancelled, so
     * the row checked just before always gets at least one copy.
     */
    private void showQuantityDialog(MenuModifier modifier, ArrayAdapter<MenuModifier> adapter,final CharSequence[] posItems) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.quantity_dialog);
        dialog.setCancelable(false);

        dialog.setCanceledOnTouchOutside(false);
        // Getting ListView
        ListView lv = (ListView) dialog.findViewById(R.id.listView);

        List<String> theQuantityList = new ArrayList<String>();

        // A quantity of 3 yields the rows "1", "2" and "3"; a null or zero quantity yields none.
        for (int i=1; i<=modifier.getQuantity(); i++) {
            theQuantityList.add(String.valueOf(i));
        }

        // Setting Adapter Here
        lv.setAdapter(new ArrayAdapter<String>(MenuItemDetailActivity.this, android.R.layout.simple_list_item_1,
                android.R.id.text1, theQuantityList));

        lv.setOnItemClickListener((parent, view, position, id) -> {
            int quantity = Integer.parseInt((String) parent.getItemAtPosition(position));

            for (int i=0; i<quantity; i++) {
                // Appends to whatever list the field holds at tap time; addCart later makes one
                // ticket modifier per copy. Picking "2" adds two entries.
                selectedMenuModifiers.add(modifier);
            }

            adapter.notifyDataSetChanged();
            dialog.dismiss();
        });

        dialog.show();

    }

    /**
     * Full-screen list of a modifier's nested groups, reusing the quantity layout with a title and
     * a Done button. Tapping a group opens its multi-choice dialog on top, and Done only closes
     * this list, since picks are saved by each nested dialog.
     */
    private void showModifierGroupDialog(List<NestedModifierGroup> nestedModifierGroups) {


        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.quantity_dialog);
        dialog.setCancelable(false);

        dialog.setCanceledOnTouchOutside(false);
        TextView theTitle = (TextView) dialog.findViewById(R.id.title);
        theTitle.setText("Modifier Group");

        TextView doneButton = (TextView) dialog.findViewById(R.id.doneBtn);
        doneButton.setVisibility(View.VISIBLE);

        doneButton.setOnClickListener(v -> {
            dialog.dismiss();
        });

        // Getting ListView
        ListView nestedModifierGroupListView = (ListView) dialog.findViewById(R.id.listView);

        ModifierGroupAdapter modifierGroupAdapter = new ModifierGroupAdapter(this, R.layout.item_list_layout, nestedModifierGroups);
        nestedModifierGroupListView.setAdapter(modifierGroupAdapter);

        nestedModifierGroupListView.setOnItemClickListener((parent, view, position, id) -> {
            selectedNestedMenuModifierGroup = (NestedModifierGroup) parent.getItemAtPosition(position);
            multiModifierSelectionInNestedGroupDialog();
        });

        dialog.show();

    }

    /**
     * Single-choice dialog, opened for optional groups whose maximum is 1. Each tap saves at once,
     * replacing the group's entry with a one-element list and redrawing, so the button only closes
     * the dialog.
     */
    @SuppressLint("NewApi")
    void singleModifierSelectionDialog() {
        selectedMenuModifiers = new ArrayList<MenuModifier>();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(selectedMenuModifierGroup.showItemName());
        final ArrayAdapter<MenuModifier> adapter = new ArrayAdapter<MenuModifier>(context, android.R.layout.select_dialog_singlechoice, selectedMenuModifierGroup.getModifiers());

        builder.setPositiveButton("save", (dialog, which) -> dialog.dismiss());
        final CharSequence[] posItems = selectedMenuModifierGroup.getModifierStrings(selectedMenuModifiers).toArray(new CharSequence[selectedMenuModifierGroup.getModifierStrings(selectedMenuModifiers).size()]);
        List<Integer> selectedItem = new ArrayList<>();


        builder.setAdapter(adapter, null);
        // Preselects the first saved pick. getPosition returns -1 when that modifier is not in the
        // adapter, and -1 is also used when nothing is saved, which leaves every row unchecked.
        List<MenuModifier> groupModifiers = selectedMenuModifierGroup.isRequired() ? selectedRequiredModifiersByGroupName.get(selectedMenuModifierGroup.getName()) : selectedOptionalModifiersByGroupName.get(selectedMenuModifierGroup.getName());
        selectedModifier = groupModifiers != null && groupModifiers.size() > 0 ? adapter.getPosition(groupModifiers.get(0)) : -1;
        builder.setSingleChoiceItems(posItems, selectedModifier,(dialog, which) -> {
            // A new list on each tap, so the map never holds two picks for this group.
            selectedMenuModifiers = new ArrayList<MenuModifier>();
            selectedMenuModifiers.add(adapter.getItem(which));
            selectedModifier = which;
            if (selectedMenuModifierGroup.isRequired()) {
                selectedRequiredModifiersByGroupName.put(selectedMenuModifierGroup.getName(), selectedMenuModifiers);
                requiredModifierAdapter.notifyDataSetChanged();
            }
            else {
                selectedOptionalModifiersByGroupName.put(selectedMenuModifierGroup.getName(), selectedMenuModifiers);
                optionalModifierAdapter.notifyDataSetChanged();
            }

        });

        builder.show();

    }



    /**
     * Builds a ticket item from the current choices and appends it to the current user's ticket,
     * then closes. If a required group has no pick, it shows an alert and returns before the
     * ticket is touched, and the partly built item is dropped. The button and the add-order menu
     * action both call it.
     */
    void addCart () {

        TicketItem ticketItem = new TicketItem(selectedCGMenuItem,quantity,"");

       String ticketItemComment = commentEditText.getText().toString();

        // The comment is set on the ticket item only when posMenu allows comments. Separately, it
        // becomes a comment modifier further down when posMenu has a modifier comment id.
        if (ticketItemComment != null && ticketItemComment.length() > 0 && posMenu.getAllowComment() != null && posMenu.getAllowComment()) {
            ticketItem.setComment(ticketItemComment);
        }

        // Groups are checked in list order, so the alert names the first required group with no
        // pick.
        if (requiredModifierGroups.size() > 0) {

            ticketItem.setSelectedRequiredModifiersByGroupName(selectedRequiredModifiersByGroupName);
            for (MenuModifierGroup modifierGroup : requiredModifierGroups) {
                List<MenuModifier> menuModifiers  = selectedRequiredModifiersByGroupName.get(modifierGroup.getName());

                if (menuModifiers != null && menuModifiers.size() > 0 ) {

                    for (MenuModifier menuModifier : menuModifiers) {
                        // Each pick becomes its own modifier with quantity 1, and the modifier's
                        // nested picks follow right after it.
                        TicketItemModifier ticketItemModifier = new TicketItemModifier (menuModifier,1,"");
                        ticketItem.getModifiers().add(ticketItemModifier);
                        addNestedModifiers(ticketItem, menuModifier);
                    }
                }
                else {
                    // Missing required choice: the alert is shown and nothing is added.
                    new AlertDialog.Builder(this)
                            .setTitle("Missing Required")
                            .setMessage("Please select " + modifierGroup.showItemName() + " before adding to cart")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                    return;
                }

            }
        }

        // Optional groups with no pick are skipped without a prompt.
        if (optionalModifierGroups.size() > 0) {
            ticketItem.setSelectedOptionalModifiersByGroupName(selectedOptionalModifiersByGroupName);
            for (MenuModifierGroup modifierGroup : optionalModifierGroups) {
                List<MenuModifier> menuModifiers  = selectedOptionalModifiersByGroupName.get(modifierGroup.getName());

                if (menuModifiers != null && menuModifiers.size() > 0 ) {


                    for (MenuModifier menuModifier : menuModifiers) {
                        TicketItemModifier ticketItemModifier = new TicketItemModifier(menuModifier, 1, "");
                        ticketItem.getModifiers().add(ticketItemModifier);
                        addNestedModifiers(ticketItem, menuModifier);
                    }
                }
            }
        }

        // Pizza toppings are grouped by side. Whole-pizza toppings are added first, then the left
        // side, then the right side.
        if (pizzaModifierGroups.size() > 0) {
            ticketItem.setSelectedPizzaModifiersByGroupName(selectedPizzaModifiersByGroupName);
            for (MenuModifierGroup modifierGroup : pizzaModifierGroups) {
                List<MenuModifier> menuModifiers = selectedPizzaModifiersByGroupName.get(modifierGroup.getName());

                if (menuModifiers != null && menuModifiers.size() > 0) {
                    List<MenuModifier> pizzaWholeModifiers = getPizzaModifiersByPizzaType(MenuModifier.PizzaType.PizzaWhole, menuModifiers);
                    List<MenuModifier> pizzaLeftModifiers = getPizzaModifiersByPizzaType(MenuModifier.PizzaType.PizzaLeft, menuModifiers);
                    List<MenuModifier> pizzaRightModifiers = getPizzaModifiersByPizzaType(MenuModifier.PizzaType.PizzaRight, menuModifiers);

                    if (pizzaWholeModifiers.size() > 0) {
                        for (MenuModifier menuModifier : pizzaWholeModifiers) {
                            TicketItemModifier ticketItemModifier = new TicketItemModifier(menuModifier, 1, "");
                            ticketItem.getModifiers().add(ticketItemModifier);
                        }
                    }
                    if (pizzaLeftModifiers.size() > 0) {
                        // When any left-side topping is chosen, every modifier in the group
                        // flagged as left side is added first, whether or not it was picked,
                        // followed by the chosen left toppings. The right side below works the
                        // same way.
                        for (MenuModifier defaultLeftSideModifier : modifierGroup.getModifiers()) {
                            if (defaultLeftSideModifier.isIsPizzaLeftSide()) {
                                TicketItemModifier ticketItemModifier = new TicketItemModifier(defaultLeftSideModifier, 1, "");
                                ticketItem.getModifiers().add(ticketItemModifier);
                            }
                        }
                        for (MenuModifier menuModifier : pizzaLeftModifiers) {
                            TicketItemModifier ticketItemModifier = new TicketItemModifier(menuModifier, 1, "");
                            ticketItem.getModifiers().add(ticketItemModifier);
                        }
                    }
                    if (pizzaRightModifiers.size() > 0) {
                        for (MenuModifier defaultRightSideModifier : modifierGroup.getModifiers()) {
                            if (defaultRightSideModifier.isIsPizzaRightSide()) {
                                TicketItemModifier ticketItemModifier = new TicketItemModifier(defaultRightSideModifier, 1, "");
                                ticketItem.getModifiers().add(ticketItemModifier);
                            }
                        }
                        for (MenuModifier menuModifier : pizzaRightModifiers) {
                            TicketItemModifier ticketItemModifier = new TicketItemModifier(menuModifier, 1, "");
                            ticketItem.getModifiers().add(ticketItemModifier);
                        }
                    }
                }
            }
        }

        // The typed comment is also sent as its own modifier under posMenu's comment id.
        if (ticketItemComment != null && ticketItemComment.length() > 0 && posMenu.getModifierCommentId() != null) {
            TicketItemModifier ticketItemModifier = new TicketItemModifier(ticketItemComment, posMenu.getModifierCommentId());
            ticketItem.getModifiers().add(ticketItemModifier);
        }

        // The item goes onto the current ticket held by the user object, and finish returns to the
        // previous screen.
        User.getCurrentUser(this).getCurrentTicket().getTicketItems().add(ticketItem);
        finish();

    }

    /**
     * Adds the picks for each nested group of this modifier, looked up by the nested group's name
     * in the required or optional map according to its own required flag. A nested group with no
     * saved picks adds nothing.
     */
    void addNestedModifiers(TicketItem ticketItem, MenuModifier menuModifier) {
        if (menuModifier.getNestedModifierGroups() != null) {
            for (NestedModifierGroup nestedModifierGroup : menuModifier.getNestedModifierGroups()) {
                List<MenuModifier> nestedModifiers = nestedModifierGroup.getRequired() ? selectedRequiredModifiersByGroupName.get(nestedModifierGroup.getName()) : selectedOptionalModifiersByGroupName.get(nestedModifierGroup.getName());
                if (nestedModifiers != null) {
                    for (MenuModifier nestedModifier : nestedModifiers) {
                        ticketItem.getModifiers().add(new TicketItemModifier(nestedModifier, 1, ""));
                    }
                }
            }
        }
    }

    /**
     * Returns the modifiers whose pizza type matches, in input order; an empty input gives an
     * empty list.
     */
    List<MenuModifier> getPizzaModifiersByPizzaType(MenuModifier.PizzaType pizzaType, List<MenuModifier> menuModifiers) {

        List<MenuModifier> pizzaTypeModifiers = new ArrayList<MenuModifier>();
        for (MenuModifier menuModifier : menuModifiers) {
            if (menuModifier.getPizzaType() == pizzaType) {
                pizzaTypeModifiers.add(menuModifier);
            }
        }
        return pizzaTypeModifiers;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_item_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_add_order) {
            // The same path as the add-to-cart button, including the required-choice check.
            addCart();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onDestroy() {
        // The progress dialog is dismissed here so it is not left attached to a window that is
        // going away while the fetch is still running.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Fetches the full item from the server, then builds the modifier lists on the main thread.
     * onPreExecute shows progress, doInBackground returns true only when a response object
     * arrives, and onPostExecute either builds the screen or closes it.
     */
    private class LongRunningGetMenuItemDetail extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {


            //get the url to fetch the menu item detail
            Map<String, String> vars = new HashMap<String, String>();
            // Base URL and prefix come from string resources, followed by a fixed path.
            String urlToFetchMenuItems = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) + "/menuCategoryMobileAPI/getMenuItem";
            //create rest template
            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(urlToFetchMenuItems);
            // The POS item id is sent when the item has one; otherwise the plain menu item id is
            // sent.
            builder.queryParam("menuItemId", selectedCGMenuItem.getPosMenuItemId()!= null ? selectedCGMenuItem.getPosMenuItemId(): selectedCGMenuItem.getMenuItemId());
            //configure supported media types
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            Log.i ("Robin", "Inside calling URL is -- " + builder.build().toUriString());
            try {
                // The Jackson converter added above maps the JSON response into
                // MenuItemDetailWrapper.
                MenuItemDetailWrapper theMenuItemDetailWrapper = restTemplate.getForObject(builder.build().toUriString(), MenuItemDetailWrapper.class, vars);
                if (theMenuItemDetailWrapper != null) {
                    // The server's item replaces the intent's copy, so its modifier groups, not
                    // the passed-in ones, fill the lists.
                    selectedCGMenuItem = theMenuItemDetailWrapper.getCgMenuItem();
                    return Boolean.TRUE;
                } else {
                    return Boolean.FALSE;
                }
            } catch (Exception e) {
                // Any exception only prints its message and the task reports false, which leads
                // onPostExecute to show the toast and close.
                System.out.println(e.getMessage());
            }


            return false;
        }

        @Override
        protected void onPreExecute() {
            if (context != null) {

                // Shown before the network call starts and dismissed in onPostExecute or
                // onDestroy.
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Fetching Menu Details...");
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

                // A group with the pizza flag goes only to the pizza list, even if it is also
                // required. The rest split on the required flag. Each group gets an all-false
                // flags array under its group id, which multiModifierSelectionDialog reads.
                if (selectedCGMenuItem.getModifierGroups() != null) {
                    for (MenuModifierGroup modifierGroup : selectedCGMenuItem.getModifierGroups()) {
                        if (modifierGroup.isIsPizzaToppings())
                            pizzaModifierGroups.add(modifierGroup);
                        else if (modifierGroup.isRequired())
                            requiredModifierGroups.add(modifierGroup);
                        else
                            optionalModifierGroups.add(modifierGroup);

                        boolean[] selectedStates = new boolean[modifierGroup.getModifiers().size()];

                        selectedModifiersStateByGroupResourceId.put(modifierGroup.getMenuModifierGroupId(), selectedStates);

                    }
                }

                // The comment section appears only when posMenu has a non-empty modifier comment
                // id.
                if (posMenu != null && posMenu.getModifierCommentId() != null && posMenu.getModifierCommentId().length() > 0) {
                    commentLayout.setVisibility(View.VISIBLE);
                }

                if (menuItemInstructions != null && menuItemInstructions.length() > 0) {
                    instructionLayout.setVisibility(View.VISIBLE);
                    instructionTextView.setText(menuItemInstructions);
                }

                if (requiredModifierGroups.size() > 0) {
                    // Required rows show red while their group has no saved pick and black once
                    // one is saved. The notifyDataSetChanged calls in the dialogs trigger this
                    // redraw.
                    requiredModifierAdapter = new ArrayAdapter<MenuModifierGroup>(MenuItemDetailActivity.this, android.R.layout.simple_list_item_1, requiredModifierGroups) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);
                            MenuModifierGroup menuModifierGroup = getItem(position);
                            List<MenuModifier> theSelectedModifiers = selectedRequiredModifiersByGroupName.get(menuModifierGroup.getName());

                            TextView text1 = view.findViewById(android.R.id.text1);

                            if (theSelectedModifiers == null || (theSelectedModifiers != null && theSelectedModifiers.size() == 0)) {
                                text1.setTextColor(Color.RED);
                            } else {
                                text1.setTextColor(Color.BLACK);
                            }

                            return view;
                        }
                    };
                    ;
                    requiredChoicesList.setAdapter(requiredModifierAdapter);

                    requiredChoicesList.setOnItemClickListener((parent, view, position, id) -> {
                        selectedMenuModifierGroup = requiredModifierAdapter.getItem(position);
                        // Opens the multi-choice dialog when the maximum is null or at least 1; a
                        // maximum of 0 or less opens nothing.
                        if (selectedMenuModifierGroup.getMaximum() != null && selectedMenuModifierGroup.getMaximum() >= 1 || selectedMenuModifierGroup.getMaximum() == null) {
                            multiModifierSelectionDialog();
                        }

                    });
                }
                else {
                    requiredChoicesHeader.setVisibility(View.GONE);
                    requiredChoicesList.setVisibility(View.GONE);
                }
                if (pizzaModifierGroups.size() > 0) {
                    // Pizza groups use a plain list with no coloring. Taps open the toppings
                    // screen instead of a dialog.
                    pizzaModifierAdapter = new ArrayAdapter<MenuModifierGroup>(MenuItemDetailActivity.this, android.R.layout.simple_list_item_1, pizzaModifierGroups);
                    pizzaChoicesList.setAdapter(pizzaModifierAdapter);

                    pizzaChoicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            selectedMenuModifierGroup = pizzaModifierAdapter.getItem(position);

                            List<MenuModifier> currentSelectedMenuModifiers = selectedPizzaModifiersByGroupName.get(selectedMenuModifierGroup.getName());
                            ArrayList<MenuModifier> theChosenModifiers;

                            if (currentSelectedMenuModifiers != null) {
                                // The toppings screen gets a copy of the current picks, so the
                                // stored list changes only through onActivityResult.
                                theChosenModifiers = new ArrayList<MenuModifier>(currentSelectedMenuModifiers);
                            } else {
                                theChosenModifiers = new ArrayList<MenuModifier>();
                            }

                            Intent intent = new Intent(context,
                                    PizzaToppingsActivity.class);

                            intent.putExtra("selectedMenuModifierGroup", selectedMenuModifierGroup);
                            intent.putExtra("theChosenModifiers", theChosenModifiers);

                            // Next we call a new Activity operating in sub-activity mode.

                            startActivityForResult(intent, 1);


                        }
                    });
                }

                if (optionalModifierGroups.size() > 0) {
                    optionalModifierAdapter = new ArrayAdapter<MenuModifierGroup>(MenuItemDetailActivity.this, android.R.layout.simple_list_item_1, optionalModifierGroups);
                    optionalChoicesList.setAdapter(optionalModifierAdapter);

                    optionalChoicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            selectedMenuModifierGroup = optionalModifierAdapter.getItem(position);
                            // A maximum of exactly 1 gives the single-choice dialog. A maximum
                            // above 1 or a null maximum gives the multi-choice dialog, and 0 or
                            // less gives neither.
                            if (selectedMenuModifierGroup.getMaximum() != null && selectedMenuModifierGroup.getMaximum() == 1) {
                                singleModifierSelectionDialog();
                            } else if (selectedMenuModifierGroup.getMaximum() != null && selectedMenuModifierGroup.getMaximum() > 1 || selectedMenuModifierGroup.getMaximum() == null) {
                                multiModifierSelectionDialog();
                            }

                        }
                    });
                }
                else {
                    optionalChoicesHeader.setVisibility(View.GONE);
                    optionalChoicesList.setVisibility(View.GONE);
                }

                // Each list's height is set to the sum of its rows, so every group row is shown at
                // full length without the list scrolling itself. Hidden or empty lists measure 0.
                ViewGroup.LayoutParams requiredChoicesListParams = requiredChoicesList.getLayoutParams();
                requiredChoicesListParams.height = calculateHeight(requiredChoicesList);
                requiredChoicesList.setLayoutParams(requiredChoicesListParams);
                requiredChoicesList.requestLayout();

                ViewGroup.LayoutParams optionalChoicesListParams = optionalChoicesList.getLayoutParams();
                optionalChoicesListParams.height = calculateHeight(optionalChoicesList);
                optionalChoicesList.setLayoutParams(optionalChoicesListParams);
                optionalChoicesList.requestLayout();

                ViewGroup.LayoutParams pizzaChoicesListParams = pizzaChoicesList.getLayoutParams();
                pizzaChoicesListParams.height = calculateHeight(pizzaChoicesList);
                pizzaChoicesList.setLayoutParams(pizzaChoicesListParams);
                pizzaChoicesList.requestLayout();

                // The comment field shows when posMenu has a non-empty modifier comment id or
                // allows comments, and stays hidden otherwise.
                commentEditText.setVisibility(View.GONE);

                if ((posMenu != null && posMenu.getModifierCommentId() != null && posMenu.getModifierCommentId().length() > 0) || (posMenu != null && posMenu.getAllowComment() != null && posMenu.getAllowComment())  ) {
                    commentEditText.setVisibility(View.VISIBLE);
                }
            } else {
                // without the item's modifier groups its required choices cannot be made
                Toast.makeText(context, "Unable to load this item. Please try again.", Toast.LENGTH_LONG).show();
                // Closing here returns to the previous screen without adding anything to the
                // ticket.
                finish();
            }


        }
    }

}
