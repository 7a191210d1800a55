/*
 * Shows one restaurant's menu as an expandable list, with the restaurant's contact details, policy
 * text and active discount above it. onCreate reads the Restaurant, POSMenu and takeout date from
 * the launching intent, fills the labels and starts LongRunningGetRewards. When that task succeeds
 * it starts LongRunningGetMenuList, so the two requests always run in that order: the first
 * creates menuCategoriesList and may put a rewards group at index 0, and the second appends the
 * menu's categories after it. The second task then builds the adapter. Its click handlers open
 * item or item-group screens, or add a chosen reward to the current user's ticket after the user
 * confirms.
 */
package com.jalriren.tableup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalriren.tableup.adapters.ExpandableMenuListAdapter;
import com.jalriren.tableup.models.CGMenuItem;
import com.jalriren.tableup.models.MenuCategory;
import com.jalriren.tableup.models.MenuItemGroup;
import com.jalriren.tableup.models.POSMenu;
import com.jalriren.tableup.models.PassportCard;
import com.jalriren.tableup.models.Restaurant;
import com.jalriren.tableup.models.Reward;
import com.jalriren.tableup.models.RewardBlock;
import com.jalriren.tableup.models.RewardMilestone;
import com.jalriren.tableup.models.User;
import com.jalriren.tableup.models.wrappers.MenuCategoriesWrapper;
import com.jalriren.tableup.models.wrappers.RewardWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The list's height is set by hand from measured rows, so the expand, collapse and group-click
 * handlers all rewrite its layout params.
 */
public class MenuListActivity extends AppCompatActivity implements ExpandableListView.OnGroupExpandListener,
        ExpandableListView.OnGroupCollapseListener {

    /**
     * Restaurant, menu and takeout date come from the launching intent and are passed on unchanged
     * to the cart and detail screens.
     */
    private Restaurant restaurant;
    private POSMenu posMenu;
    private Date takeoutDate;
    private ProgressDialog progressDialog;
    ExpandableListView expMenuListView;
    Activity context;
    /**
     * The child-list builder uses its own local list of the same name, not this field.
     */
    List<CGMenuItem> childList;
    /**
     * Group order for the adapter: the optional rewards category first, then the server's
     * categories in the order they arrived.
     */
    List<MenuCategory> menuCategoriesList;
    List<String> menuCategoriesNameList;
    /**
     * Maps each category name to its children, which are Reward, CGMenuItem or MenuItemGroup
     * objects. The map keeps insertion order, so it matches menuCategoriesList.
     */
    Map<String, List<Object>> validItems;
    ScrollView scrollView;

    private TextView addressAnswerLabel;
    private TextView phoneAnswerLabel;
    private TextView discountValueLabel;
    private TextView policyLabel;

    private LinearLayout discountLayout;

    /**
     * Filled by LongRunningGetRewards on its background thread and read by generateEligibleRewards
     * and isMilestoneRedeemable during that same call.
     */
    private List<Reward> rewards;
    private List<Reward> eligibleRewards;
    private List<Object> eligibleLoyaltyItems;
    private List<RewardBlock> rewardBlocks;
    private List<RewardBlock> eligiblePointBlocks;
    private List<RewardMilestone> redeemedMilestones;
    private List<PassportCard> passportCards;
    /**
     * Spend balance from the rewards response, compared with each reward's point cost.
     */
    private Integer currentBalance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_list);

        context = this;

        Intent intent = getIntent();

        // These three casts assume the caller put all three extras. A missing restaurant or
        // posMenu makes the calls below fail.
        restaurant = (Restaurant) intent.getSerializableExtra("restaurant");
        posMenu = (POSMenu) intent.getSerializableExtra("posMenu");
        takeoutDate = (Date) intent.getSerializableExtra("takeoutDate");

        setTitle(restaurant.getName());
        addressAnswerLabel = (TextView) findViewById(R.id.addressAnswerLabel);
        phoneAnswerLabel = (TextView) findViewById(R.id.phoneAnswerLabel);
        discountValueLabel = (TextView) findViewById(R.id.discountValueLabel);
        policyLabel = (TextView) findViewById(R.id.policyLabel);
        discountLayout = (LinearLayout) findViewById(R.id.discountLayout);

        phoneAnswerLabel.setText(restaurant.getPhoneNumber());
        addressAnswerLabel.setText(restaurant.getAddress1());

        policyLabel.setText(posMenu.getPolicyMessage());

        // The discount row is hidden only when there is no active discount. If the discount exists
        // but has no name, the row stays visible with the label's layout text.
        if(posMenu.getActiveRewardDiscount() != null) {
            if(posMenu.getActiveRewardDiscount().getName() != null) {
                discountValueLabel.setText(posMenu.getActiveRewardDiscount().getName());
            }
        } else {
            discountLayout.setVisibility(View.GONE);
        }

        // Tapping the phone label only works when a non-empty number exists. ACTION_DIAL opens the
        // dialer with the number filled in and does not place the call.
        if(restaurant.getPhoneNumber() != null && restaurant.getPhoneNumber().length() > 0) {
            phoneAnswerLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + restaurant.getPhoneNumber()));
                    startActivity(intent);
                }
            });
        }

        expMenuListView = (ExpandableListView) findViewById(R.id.menuListView);
        scrollView = (ScrollView) findViewById(R.id.scrollViewDrawer);

        // The rewards request must come first because it creates menuCategoriesList, which the
        // menu request later appends to.
        LongRunningGetRewards longRunningGetRewards = new LongRunningGetRewards();
        longRunningGetRewards.execute();

    }

    @Override
    public void onGroupExpand(int i) {
        // Create layout params object for the ListView
        LinearLayout.LayoutParams layParams = (LinearLayout.LayoutParams) expMenuListView.getLayoutParams();
        // Uses the number of child views currently attached times the list's current pixel height.
        // For example, 5 attached rows and a 400 px list give 2000 px.
        layParams.height = expMenuListView.getChildCount() * expMenuListView.getHeight();
        expMenuListView.setLayoutParams(layParams);
        expMenuListView.refreshDrawableState();
        scrollView.refreshDrawableState();
    }

    @Override
    public void onGroupCollapse(int i) {
        // Create layout params object for the ListView
        LinearLayout.LayoutParams layParams = (LinearLayout.LayoutParams) expMenuListView.getLayoutParams();
        // Collapsing returns the list to its content-sized height.
        layParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        expMenuListView.setLayoutParams(layParams);
        expMenuListView.refreshDrawableState();
        scrollView.refreshDrawableState();
    }

    /**
     * Predicts the list height after `group` toggles, because the group-click listener calls it
     * before the default expand or collapse runs. Each group header is measured at the list's
     * exact width. A group's children are added when it is expanded and is not the clicked group,
     * or when it is collapsed and is the clicked group. For example, if group 2 is expanded and is
     * clicked, its children are left out.
     */
    private void setListViewHeight(ExpandableListView listView, int group) {
        ExpandableListAdapter listAdapter = listView.getExpandableListAdapter();
        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                View.MeasureSpec.EXACTLY);
        // Views are inflated fresh with no recycled view so they can be measured off-screen. The
        // cost grows with the total number of rows.
        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
            View groupItem = listAdapter.getGroupView(i, false, null, listView);
            groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

            totalHeight += groupItem.getMeasuredHeight();

            if (((listView.isGroupExpanded(i)) && (i != group))
                    || ((!listView.isGroupExpanded(i)) && (i == group))) {
                for (int j = 0; j < listAdapter.getChildrenCount(i); j++) {
                    View listItem = listAdapter.getChildView(i, j, false, null,
                            listView);
                    listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

                    totalHeight += listItem.getMeasuredHeight();

                }
            }
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of groups. For example, 3 headers of 100 px with 2 px
        // dividers give 300 + 2 × 2 = 304 px.
        int height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getGroupCount() - 1));
        // A total under 10 px, such as when the list has no width yet, is replaced with a fixed
        // 200 px.
        if (height < 10)
            height = 200;
        params.height = height;
        listView.setLayoutParams(params);
        listView.requestLayout();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_menu_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The cart screen gets the same three extras this screen was started with.
        if(id == R.id.action_cart) {
            Intent intent = new Intent(this, CartActivity.class);

            intent.putExtra("restaurant", restaurant);
            intent.putExtra("posMenu", posMenu);
            intent.putExtra("takeoutDate", takeoutDate);

            this.startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks every reward already on the current ticket before adding this one. A matching reward
     * id stops with an "already added" alert. Otherwise, if both rewards cost points, only one
     * spend-based discount per order is allowed. Ids are compared by intValue so that two Integer
     * objects are compared by value, not by reference.
     */
    private void addSelectedRewardToTicket(Reward reward) {
        for(Reward rewardItem : User.getCurrentUser(this).getCurrentTicket().getRewardItems()) {
            if(rewardItem.getRewardId().intValue() == reward.getRewardId().intValue()) {
                new AlertDialog.Builder(context)
                        .setTitle("Discount Already Added")
                        .setMessage("This discount has already been added to your order.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
                // Returns at the first conflict, so nothing is added and at most one alert
                // appears.
                return;
            } else {
                if(reward.getPoints() != null && reward.getPoints() > 0 && rewardItem.getPoints() != null && rewardItem.getPoints() > 0) {
                    new AlertDialog.Builder(context)
                            .setTitle("Discount Already Added")
                            .setMessage("You can only redeem 1 spend based discount per order.  To redeem this reward, please go to your cart and remove the other discount.")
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

        // A milestone-based reward records its first milestone's id before it goes on the ticket.
        // Only index 0 is ever used, here and in generateEligibleRewards.
        if(reward.getRewardMilestones() != null && reward.getRewardMilestones().size() > 0) {
            reward.setRewardMilestoneId(reward.getRewardMilestones().get(0).getRewardMilestoneId());
        }

        // Adds the reward object straight to the ticket's reward list.
        User.getCurrentUser(this).getCurrentTicket().getRewardItems().add(reward);
    }

    /**
     * Keeps only rewards whose type name is POSDOLLARDISCOUNT. A reward qualifies on points when
     * it costs more than zero and currentBalance covers it: for example, a balance of 150 and a
     * cost of 100 qualifies. It also qualifies when its first milestone is redeemable. The two
     * checks are independent, so a reward that passes both is added twice. Reward and milestone
     * data must already be loaded, since this reads rewards, currentBalance, passportCards and
     * redeemedMilestones.
     */
    private List<Reward> generateEligibleRewards() {
        List<Reward> earnedRewards = new ArrayList<>();
        for(Reward reward : rewards) {
            if(reward.getRewardType() != null && reward.getRewardType().getName().equals("POSDOLLARDISCOUNT")) {
                if(reward.getPoints() != null && reward.getPoints() > 0 && currentBalance >= reward.getPoints()) {
                    earnedRewards.add(reward);
                }
                if(reward.getRewardMilestones() != null && reward.getRewardMilestones().size() > 0) {
                    RewardMilestone rewardMilestone = reward.getRewardMilestones().get(0);
                    if(isMilestoneRedeemable(rewardMilestone, rewardMilestone.getRewardBlock())) {
                        earnedRewards.add(reward);
                    }
                }
            }
        }
        return earnedRewards;
    }

    /**
     * A milestone is earned when the user's passport card for the same reward block holds at least
     * the milestone's item count. For example, a card with 10 items meets a milestone of 8. It
     * stops being redeemable if its id appears in redeemedMilestones. With no matching card, the
     * result is false.
     */
    private Boolean isMilestoneRedeemable(RewardMilestone rewardMilestone, RewardBlock rewardBlock) {
        Boolean rewardMilestoneIsEarned = false;
        PassportCard cardRelatedToThisRewardMilestone = getPassportForRewardBlock(rewardBlock);

        if (null != cardRelatedToThisRewardMilestone) {

            if (cardRelatedToThisRewardMilestone.getNumberOfItems() >= rewardMilestone.getNumberOfItems()) {

                rewardMilestoneIsEarned = true;

                // A null redeemed list means nothing has been redeemed, so the earned flag stands.
                if (null != redeemedMilestones) {
                    for (RewardMilestone earnedRewardMilestone : redeemedMilestones) {
                        if (earnedRewardMilestone.getRewardMilestoneId().intValue() == rewardMilestone.getRewardMilestoneId().intValue()) {
                            rewardMilestoneIsEarned = false;
                            break;
                        }
                    }
                }
            }
        }

        return rewardMilestoneIsEarned;
    }

    /**
     * Returns the first card whose reward block id equals the given block's id, or null if none
     * matches.
     */
    private PassportCard getPassportForRewardBlock(RewardBlock rewardBlock) {
        for (PassportCard passportCard : passportCards) {
            if (passportCard.getRewardBlock().getRewardBlockId().intValue() == rewardBlock.getRewardBlockId().intValue()) {
                return passportCard;
            }
        }
        return null;
    }

    /**
     * Fetches the rewards, passport cards, reward blocks, balance and redeemed milestones for this
     * restaurant. From these it builds the optional "Available Rewards and Discounts" group. Its
     * success is what starts the menu request.
     */
    private class LongRunningGetRewards extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // This empty map is passed as the URI-variable map. The URL has no placeholders, so
            // nothing is substituted.
            HashMap<String, Integer> placementParams = new HashMap<>();
            String baseURL = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) + "/restaurantRewardAPI/getRewardsAndRewardBlocks";
            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(baseURL);

            builder.queryParam("restaurantId", restaurant.getRestaurantId());
            // userId is sent only when a user is signed in. Without it, the request carries only
            // restaurantId.
            if(User.getCurrentUser(context) != null) {
                builder.queryParam("userId", User.getCurrentUser(context).getUserId());
            }

            // Adds the Jackson converter so the JSON response can be read into RewardWrapper.
            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            Log.i("Alex", "Inside calling URL is -- " + builder.build().toUriString());

            try {
                RewardWrapper rewardsWrapper = restTemplate.getForObject(builder.build().toUriString(), RewardWrapper.class, placementParams);
                if(rewardsWrapper != null) {
                    // A new list is created on every run, so the rewards group is always index 0
                    // and the menu task appends after it.
                    menuCategoriesList  = new ArrayList<>();
                    rewards = rewardsWrapper.getRewardWrapper().getRewards();
                    passportCards = rewardsWrapper.getRewardWrapper().getPassportCards();
                    rewardBlocks = rewardsWrapper.getRewardWrapper().getRewardBlocks();
                    currentBalance = rewardsWrapper.getRewardWrapper().getCurrentBalance();
                    redeemedMilestones = rewardsWrapper.getRewardWrapper().getRedeemedMilestones();

                    eligibleRewards = generateEligibleRewards();

                    // The rewards group is added only when at least one reward is eligible.
                    // Otherwise the list starts with the first menu category.
                    if(eligibleRewards.size() > 0) {
                        MenuCategory eligibleRewardsMenuCategory = new MenuCategory();
                        eligibleRewardsMenuCategory.setName("Available Rewards and Discounts");
                        eligibleRewardsMenuCategory.setRewards(eligibleRewards);
                        menuCategoriesList.add(0, eligibleRewardsMenuCategory);
                    }
                } else {
                    //something went wrong
                    return false;
                }
                return true;
            } catch (Exception e) {
                System.out.println(e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            if(context != null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage("Fetching Restaurant Details...");
                if(progressDialog != null) {
                    progressDialog.show();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            if(result){
                LongRunningGetMenuList longRunningGetMenuList = new LongRunningGetMenuList();
                longRunningGetMenuList.execute();


            } else if (!isFinishing()) {
                new AlertDialog.Builder(context)
                        .setTitle("There was a problem")
                        .setMessage("Something went wrong getting the menu.  Please try again.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Fetches the categories of posMenu with modifiers hidden and appends them to
     * menuCategoriesList. On the UI thread it then builds the grouped children, sets the adapter
     * and wires the click handlers. It relies on the rewards task having created
     * menuCategoriesList first.
     */
    private class LongRunningGetMenuList extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, Integer> placementParams = new HashMap<>();
            String baseURL = getString(R.string.api_url_base) + getString(R.string.api_url_prefix) + "/menuCategoryMobileAPI/listByMenu/";
            RestTemplate restTemplate = new RestTemplate();
            UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(baseURL);

            builder.queryParam("menuId", posMenu.getPosMenuId());
            builder.queryParam("hideModifiers", true);

            Log.i("Alex", "get menu list calling URL is -- " + builder.build().toUriString());

            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

            try {
                MenuCategoriesWrapper menuCategoriesWrapper = restTemplate.getForObject(builder.build().toUriString(), MenuCategoriesWrapper.class, placementParams);
                if(menuCategoriesWrapper != null) {
                    List<MenuCategory> menuCategories = menuCategoriesWrapper.getMenuCategories();
                    // Uses addAll instead of replacing the list, so the rewards group placed at
                    // index 0 earlier stays first.
                    menuCategoriesList.addAll(menuCategories);
                } else {
                    //something went wrong
                    return false;
                }
                return true;
            } catch (Exception e) {
                System.out.println(e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            // Replaces the shared progressDialog field. The rewards task has already dismissed its
            // own dialog by the time this task is started.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Fetching Menu...");
            if(progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(progressDialog != null) {
                progressDialog.dismiss();
            }

            if(result == true) {
                // validItems is keyed by category name. Two categories with the same name would
                // leave one entry holding the later list, while menuCategoriesNameList still holds
                // both names.
                validItems = new LinkedHashMap<>();
                menuCategoriesNameList = new ArrayList<>();

                // Check for items
                for (MenuCategory category : menuCategoriesList) {
                    List<Object> childList = new ArrayList<>();
                    menuCategoriesNameList.add(category.getName());
                    // A category that carries rewards lists only those rewards, in their given
                    // order, and is not sorted.
                    if(category.getRewards() != null && category.getRewards().size() > 0) {
                        for(Reward reward : category.getRewards()) {
                            childList.add(reward);
                        }
                    } else {
                        // Both branches end with the menu items first and then the item groups. An
                        // empty item list simply yields only groups. The sort below then mixes the
                        // two kinds.
                        if(category.getMenuItems().size() > 0) {
                            for (CGMenuItem menuItem : category.getMenuItems()) {
                                childList.add(menuItem);
                            }

                            for(MenuItemGroup menuItemGroup : category.getMenuItemGroups()) {
                                childList.add(menuItemGroup);
                            }
                        } else {
                            for(MenuItemGroup menuItemGroup : category.getMenuItemGroups()) {
                                childList.add(menuItemGroup);
                            }
                        }

                        // Items and groups are ordered together by their sortOrder values. For
                        // example, an item with order 2 and a group with order 1 come out group
                        // first.
                        Collections.sort(childList, new Comparator<Object>() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                if(o1 instanceof CGMenuItem && o2 instanceof CGMenuItem) {
                                    return ((CGMenuItem)o1).getSortOrder().compareTo(((CGMenuItem)o2).getSortOrder());
                                } else if(o1 instanceof MenuItemGroup && o2 instanceof MenuItemGroup) {
                                    return ((MenuItemGroup)o1).getSortOrder().compareTo(((MenuItemGroup)o2).getSortOrder());
                                } else if(o1 instanceof CGMenuItem && o2 instanceof MenuItemGroup) {
                                    return ((CGMenuItem)o1).getSortOrder().compareTo(((MenuItemGroup)o2).getSortOrder());
                                } else if(o1 instanceof MenuItemGroup && o2 instanceof CGMenuItem) {
                                    return ((MenuItemGroup)o1).getSortOrder().compareTo(((CGMenuItem)o2).getSortOrder());
                                }
                                // Any pair other than the four item/group combinations compares as
                                // 1.
                                return 1;
                            }
                        });

                    }
                    validItems.put(category.getName(), childList);
                }

                // An empty category list shows the same "problem" alert as a failed request
                // instead of an empty menu.
                if (menuCategoriesNameList.size() > 0) {
                    // The adapter gets the same list and map objects, so groupPosition indexes
                    // menuCategoriesList directly in the click handler.
                    final ExpandableMenuListAdapter expListAdapter = new ExpandableMenuListAdapter(context, menuCategoriesList, validItems);
                    expMenuListView.setAdapter(expListAdapter);
                    // Called right after setAdapter, when no group is expanded. Passing 0
                    // therefore counts group 0's children as if it were opening.
                    setListViewHeight(expMenuListView, 0);

                    expMenuListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                        @Override
                        public boolean onGroupClick(ExpandableListView parent, View v,
                                                    int groupPosition, long id) {
                            // Returning false lets the default expand or collapse run after the
                            // height has been recalculated for the new state.
                            setListViewHeight(parent, groupPosition);
                            return false;
                        }
                    });


                    /**
                     * On click function
                     */
                    expMenuListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                        @Override
                        public boolean onChildClick(ExpandableListView parent, View v,
                                                    int groupPosition, int childPosition, long id) {
                            Object selectedChild = expListAdapter.getChild(groupPosition, childPosition);
                            final MenuCategory selectedCategory = menuCategoriesList.get(groupPosition);
                            // Matching uses exact classes through getClass(), so a subclass
                            // instance would match none of the branches. Returning true marks the
                            // click as handled in every case.
                            if (selectedChild.getClass() == CGMenuItem.class) {
                                CGMenuItem item = (CGMenuItem) selectedChild;

                                Intent intent = new Intent(context, MenuItemDetailActivity.class);

                                intent.putExtra("posMenu", posMenu);
                                intent.putExtra("selectedCGMenuItem", item);
                                intent.putExtra("restaurant", restaurant);
                                // The category's item instructions go with the item, so the detail
                                // screen sees them for whichever category was tapped.
                                intent.putExtra("menuItemInstructions", selectedCategory.getMenuItemInstructions());

                                startActivity(intent);

                            } else if(selectedChild.getClass() == MenuItemGroup.class) {
                                MenuItemGroup selectedMenuItemGroup = (MenuItemGroup) selectedChild;
                                Intent intent = new Intent(context, MenuItemGroupListActivity.class);
                                intent.putExtra("selectedMenuItemGroup", selectedMenuItemGroup);
                                intent.putExtra("menuItemInstructions", selectedCategory.getMenuItemInstructions());
                                intent.putExtra("restaurant", restaurant);
                                intent.putExtra("posMenu", posMenu);
                                startActivity(intent);
                            } else if(selectedChild.getClass() == Reward.class) {
                                final Reward selectedReward = (Reward) selectedChild;
                                // Redeeming asks for confirmation first. Continue calls
                                // addSelectedRewardToTicket, which can still refuse with its own
                                // alert. Cancel just closes the dialog.
                                new AlertDialog.Builder(context)
                                        .setTitle("Redeem?")
                                        .setMessage("To redeem the " + selectedReward.getName() + " and add it to your order, click continue.")
                                        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                addSelectedRewardToTicket(selectedReward);
                                                dialog.cancel();
                                            }
                                        })
                                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        })
                                        .show();
                            }
                            return true;
                        }
                    });
                } else {
                    new AlertDialog.Builder(context)
                        .setTitle("There was a problem")
                        .setMessage("Something went wrong getting the menu.  Please try again.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
                }

            }
            else {
                // Shown when the request failed or returned no wrapper. It uses the same text as
                // the empty-menu case.
                new AlertDialog.Builder(context)
                        .setTitle("There was a problem")
                        .setMessage("Something went wrong getting the menu.  Please try again.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }


        }
    }

}
