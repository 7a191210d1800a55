/*
 * Models one restaurant ticket, read from and written to JSON. It holds ids, the owning restaurant
 * and menu, money totals, open state, guests, users, reward blocks, ticket items and reward items.
 * The three-argument constructor starts a new ticket with empty item and reward lists. The copy
 * constructor shares every field with its source. Callers add items by changing the lists and
 * remove them through removeTicketItem and removeRewardItem. generateAllCartItems then merges both
 * lists into one untyped list for display.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Ticket implements Serializable {

    /**
     * Maps the JSON key "id" to ticketId; ticketNumber is a separate field.
     */
    @JsonProperty("id")
    private Integer ticketId;
    private Integer ticketNumber;

    private String resourceId;
    private String userId;
    private String password;
    private Integer restaurantId;
    private Integer menuId;
    private String posDiscountId;
    /**
     * Null unless the three-argument constructor, a setter or the JSON fills it; the remove
     * methods iterate it without a null check.
     */
    private List<TicketItem> ticketItems;
    private String name;
    private Double totalDue;
    private Double otherCharges;
    private Double serviceCharges;
    private Double subTotal;
    private Double loyaltyTotal;
    private Double tax;
    private Double total;
    private Boolean open;
    private Date openedAt;

    private Restaurant restaurant;
    private List<RestaurantGuest> guests;
    private List<User> users;
    private List<RewardBlock> rewardBlocks;
    private List<Reward> rewardItems;

    private TicketStatus ticketStatus;

    private String posTableName;
    private String posTableResourceId;

    private Integer diningOptionId;

    public String getPosDiscountId() {
        return posDiscountId;
    }

    public void setPosDiscountId(String posDiscountId) {
        this.posDiscountId = posDiscountId;
    }

    public List<Reward> getRewardItems() {
        return rewardItems;
    }

    public void setRewardItems(List<Reward> rewardItems) {
        this.rewardItems = rewardItems;
    }

    public Integer getDiningOptionId() {
        return diningOptionId;
    }

    public void setDiningOptionId(Integer diningOptionId) {
        this.diningOptionId = diningOptionId;
    }

    public String getPosTableResourceId() {
        return posTableResourceId;
    }

    public void setPosTableResourceId(String posTableResourceId) {
        this.posTableResourceId = posTableResourceId;
    }

    public String getPosTableName() {
        return posTableName;
    }

    public void setPosTableName(String posTableName) {
        this.posTableName = posTableName;
    }

    /**
     * Both this pair and isOpen/setOpen read and write the same open field, so either pair changes
     * what the other sees.
     */
    public Boolean getIsOpen() {
        return open;
    }

    public void setIsOpen(Boolean isOpen) {
        this.open = isOpen;
    }

    public TicketStatus getTicketStatus() {
        return ticketStatus;
    }

    public void setTicketStatus(TicketStatus ticketStatus) {
        this.ticketStatus = ticketStatus;
    }

    public Integer getMenuId() {
        return menuId;
    }

    public void setMenuId(Integer menuId) {
        this.menuId = menuId;
    }

    public Date getOpenedAt() {
        return openedAt;
    }

    public void setOpenedAt(Date openedAt) {
        this.openedAt = openedAt;
    }

    public Integer getTicketId() {
        return ticketId;
    }

    public void setTicketId(Integer ticketId) {
        this.ticketId = ticketId;
    }

    public Integer getTicketNumber() {
        return ticketNumber;
    }

    public void setTicketNumber(Integer ticketNumber) {
        this.ticketNumber = ticketNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getTotal() {
        return total;
    }

    public void setTotal(Double total) {
        this.total = total;
    }

    public Double getLoyaltyTotal() {
        return loyaltyTotal;
    }

    public void setLoyaltyTotal(Double loyaltyTotal) {
        this.loyaltyTotal = loyaltyTotal;
    }

    public Double getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(Double subTotal) {
        this.subTotal = subTotal;
    }

    public Boolean isOpen() { return open; }

    public void setOpen(Boolean open) {
        this.open = open;
    }

    public Restaurant getRestaurant() {
        return restaurant;
    }

    public void setRestaurant(Restaurant restaurant) {
        this.restaurant = restaurant;
    }

    public List<RestaurantGuest> getGuests() {
        return guests;
    }

    public void setGuests(List<RestaurantGuest> guests) {
        this.guests = guests;
    }

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }

    public List<RewardBlock> getRewardBlocks() {
        return rewardBlocks;
    }

    public void setRewardBlocks(List<RewardBlock> rewardBlocks) {
        this.rewardBlocks = rewardBlocks;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getRestaurantId() {
        return restaurantId;
    }

    public void setRestaurantId(Integer restaurantId) {
        this.restaurantId = restaurantId;
    }

    public List<TicketItem> getTicketItems() {
        return ticketItems;
    }

    public void setTicketItems(List<TicketItem> ticketItems) {
        this.ticketItems = ticketItems;
    }

    public Double getTotalDue() {
        return totalDue;
    }

    public void setTotalDue(Double totalDue) {
        this.totalDue = totalDue;
    }

    public Double getOtherCharges() {
        return otherCharges;
    }

    public void setOtherCharges(Double otherCharges) {
        this.otherCharges = otherCharges;
    }

    public Double getServiceCharges() {
        return serviceCharges;
    }

    public void setServiceCharges(Double serviceCharges) {
        this.serviceCharges = serviceCharges;
    }

    public Double getTax() {
        return tax;
    }

    public void setTax(Double tax) {
        this.tax = tax;
    }


    /**
     * The no-argument constructor leaves every field null, including ticketItems and rewardItems,
     * for Jackson or the setters to fill.
     */
    public Ticket() {

    }

    /**
     * Starts a fresh ticket: ticketItems and rewardItems begin as empty lists, so the remove and
     * merge methods can run before anything is added. All other fields, including the totals, stay
     * null.
     */
    public Ticket(Integer restaurantId, String userId, String password) {
        this.restaurantId = restaurantId;
        this.userId = userId;
        this.password = password;
        ticketItems = new ArrayList<TicketItem>();
        rewardItems = new ArrayList<Reward>();
    }

    /**
     * The copy is shallow. The lists, restaurant and date are assigned by reference, so removing
     * an item from the copy's ticketItems also removes it from the source ticket.
     */
    public Ticket(Ticket ticket) {

        this.resourceId = ticket.resourceId;
        this.ticketId = ticket.ticketId;
        this.ticketNumber = ticket.ticketNumber;
        this.userId = ticket.userId;
        this.password = ticket.password;
        this.restaurantId  = ticket.restaurantId;
        this.menuId = ticket.menuId;
        this.posDiscountId = ticket.posDiscountId;
        this.ticketItems = ticket.ticketItems;
        this.name = ticket.name;
        this.totalDue = ticket.totalDue;
        this.otherCharges = ticket.otherCharges;
        this.serviceCharges = ticket.serviceCharges;
        this.subTotal = ticket.subTotal;
        this.loyaltyTotal = ticket.loyaltyTotal;
        this.tax = ticket.tax;
        this.total = ticket.total;
        this.open = ticket.open;
        this.openedAt = ticket.openedAt;
        this.restaurant = ticket.restaurant;
        this.guests = ticket.guests;
        this.users = ticket.users;
        this.rewardBlocks = ticket.rewardBlocks;
        this.rewardItems = ticket.rewardItems;
        this.ticketStatus = ticket.ticketStatus;
        this.posTableName = ticket.posTableName;
        this.posTableResourceId = ticket.posTableResourceId;
        this.diningOptionId = ticket.diningOptionId;
    }


    /**
     * An entry matches only when both its menu_item string and its ticketItemId equal the
     * argument's, using equals. Matches are gathered first and removed with removeAll after the
     * loop, because removing inside the for-each loop would throw ConcurrentModificationException.
     * Each list entry needs a non-null menu_item, since equals is called on it.
     */
    public void removeTicketItem(TicketItem item) {
        List<TicketItem> items = new ArrayList<TicketItem>();
        for (TicketItem ticketItem : ticketItems) {
            if (ticketItem.getMenu_item().equals(item.getMenu_item()) && ticketItem.getTicketItemId().equals(item.getTicketItemId())) {
                items.add(ticketItem);
            }
        }
        ticketItems.removeAll(items);
    }

    /**
     * Matches on the numeric value of the reward id, comparing with intValue so that two distinct
     * Integer objects holding 7 still count as equal. Every reward carrying that id is collected
     * and then removed after the loop. The argument and every listed reward need non-null ids.
     */
    public void removeRewardItem(Reward reward) {
        List<Reward> items = new ArrayList<Reward>();
        for (Reward r : rewardItems) {
            if (r.getRewardId().intValue() == reward.getRewardId().intValue()) {
                items.add(r);
            }
        }
        rewardItems.removeAll(items);
    }

    /**
     * Returns a new list each call, with ticket items first and reward items after, both in list
     * order. Editing the result does not change the ticket's lists, though the elements are
     * shared. ticketItems must be non-null here; a null rewardItems is skipped.
     */
    public List<Object> generateAllCartItems(){
        List<Object> list = new ArrayList<Object>();
        list.addAll(ticketItems);
        if(rewardItems!=null){
        for(Reward item : rewardItems){
            list.add(item);
        }
        }

        return list;
    }

}
