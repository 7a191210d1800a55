/*
 * Holds the signed-in user's profile, cards and session state as one process-wide instance, and
 * mirrors most of it to a private SharedPreferences file. getCurrentUser rebuilds the instance
 * from that file on first use, and createCurrentUser hands back the instance or a blank one.
 * setUserFromReturnUser and setUserFromJsonObject fill the instance from server data. save writes
 * the fields back, storing the card lists as Gson JSON strings, and logOff clears both the fields
 * and the stored keys. The key names must match across getCurrentUser, save and logOff, because
 * each method spells them out separately.
 */
package com.jalriren.tableup.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Jackson skips JSON properties that have no matching field instead of failing on them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User implements Serializable {

    /**
     * Name of the preferences file that getCurrentUser reads and that save and logOff write; it is
     * always opened with MODE_PRIVATE.
     */
    public final static String PREFS_NAME = "TableUpUserFile";

    private String userId;
    private String username;
    private String password;

    private String firstname;
    private String lastname;

    private List<UserCreditCard> userCreditCards;
    private List<UserGiftCard> userGiftCards;
    /**
     * Kept in memory only: neither save nor getCurrentUser stores it, and logOff sets it to null.
     */
    private UserCreditCard oneTimeCreditCard;


    /**
     * location and currentTicket live only in memory; no persistence method here reads or writes
     * them, and logOff leaves them as they are.
     */
    private Location location;
    private Ticket currentTicket;

    /**
     * Birthday parts are kept as strings; setUserFromJsonObject converts the server's integers, so
     * a month of 7 becomes "7".
     */
    private String birthdayDay;
    private String birthdayMonth;
    private String allergies;
    private String cellphone1;
    private Boolean phoneNumberVerified;
    /**
     * Loaded as -1 when the preferences file has no value for it, while phoneNumberVerified and
     * isUserOnCheck default to false.
     */
    private Integer numberOfRegCodeGenerated;
    private Boolean isUserOnCheck;

    /**
     * Shared singleton handed out by getCurrentUser and createCurrentUser; both methods are
     * synchronized on the class, so only one of them can create it at a time.
     */
    private static User instance = null;

    /**
     * Private, so other classes obtain the object through the two static factories.
     */
    private User() {
        super();
    }

    /**
     * Returns the cached instance if there is one, without rereading preferences. Otherwise it
     * builds the instance from the file, but only when a userId is stored. With no stored userId
     * and no instance it returns null, so callers must handle the signed-out case.
     */
    public static synchronized User getCurrentUser(Context context) {
        if (instance == null) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            // A stored userId marks a saved session, because save writes nothing unless userId is
            // set.
            String userId = preferences.getString("userId", null);
            if (userId != null) {
                instance = new User();
                instance.userId = userId;
                instance.username = preferences.getString("username", null);
                instance.password = preferences.getString("password", null);

                instance.firstname = preferences.getString("firstname", null);
                instance.lastname = preferences.getString("lastname", null);
                instance.birthdayDay = preferences.getString("birthdayDay", null);
                instance.birthdayMonth = preferences.getString("birthdayMonth", null);
                instance.allergies = preferences.getString("allergies", null);
                instance.cellphone1 = preferences.getString("cellphone1", null);
                instance.phoneNumberVerified = preferences.getBoolean("phoneNumberVerified", false);
                instance.numberOfRegCodeGenerated = preferences.getInt("numberOfRegCodeGenerated", -1);
                instance.isUserOnCheck = preferences.getBoolean("isUserOnCheck", false);

                // A missing key yields null here, and Gson's fromJson returns null for a null
                // string, so the list field stays null rather than becoming empty.
                String creditCardsJsonString = preferences.getString("userCreditCards", null);
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // UserCreditCard objects instead of generic maps.
                Type creditCardListType = new TypeToken<List<UserCreditCard>>() {
                }.getType();
                instance.userCreditCards = gson.fromJson(creditCardsJsonString, creditCardListType);

                String giftCardsJsonString = preferences.getString("userGiftCards", null);
                Gson userGiftCardsGson = new Gson();
                Type giftCardListType = new TypeToken<List<UserGiftCard>>() {
                }.getType();
                instance.userGiftCards = userGiftCardsGson.fromJson(giftCardsJsonString, giftCardListType);


            }
        }
        return instance;
    }

    /**
     * Returns the existing instance, or makes a blank one with every field null, without reading
     * preferences. Fields stay null until the setters or a setUserFrom method fill them, and
     * nothing is stored until save runs.
     */
    public static synchronized User createCurrentUser(Context context) {
        if (instance == null) {
            instance = new User();
        }
        return instance;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location l) {
        this.location = l;
    }

    /**
     * Copies profile, flags and card lists from a server response. password, location,
     * currentTicket and oneTimeCreditCard keep their current values, and nothing reaches
     * preferences until save is called.
     */
    public void setUserFromReturnUser(ReturnUser returnUser) {
        this.userId = returnUser.getUserId();
        this.username = returnUser.getUsername();
        this.firstname = returnUser.getFirstname();
        this.allergies = returnUser.getAllergies();
        this.birthdayMonth = returnUser.getBirthdayMonth();
        this.birthdayDay = returnUser.getBirthdayDay();
        this.lastname = returnUser.getLastname();
        this.cellphone1 = returnUser.getCellphone1();
        this.phoneNumberVerified = returnUser.getPhoneNumberVerified();
        this.numberOfRegCodeGenerated = returnUser.getNumberOfRegCodeGenerated();
        this.isUserOnCheck = returnUser.getUserOnCheck();
        this.userCreditCards = returnUser.getUserCreditCards();
        this.userGiftCards = returnUser.getUserGiftCards();
    }

    /**
     * Parses every value into locals before assigning any field. A missing id throws
     * JSONException, and a value of an unexpected type throws ClassCastException from the casts;
     * in either case this object is left unchanged. Card lists, password and oneTimeCreditCard are
     * not touched.
     */
    public void setUserFromJsonObject(JSONObject userJsonObject) throws JSONException {
        // The id is required and must arrive as an Integer; for {"id": 42}, userId becomes "42".
        Integer tempId = (Integer) userJsonObject.get("id");
        String tempUserId = tempId != null ? tempId.toString() : null;
        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // leaves the field null.
        String tempUsername = userJsonObject.isNull("username") ? null : (String) userJsonObject.get("username");
        String tempFirstname = userJsonObject.isNull("firstname") ? null : (String) userJsonObject.get("firstname");
        String tempAllergies = userJsonObject.isNull("allergies") ? null : (String) userJsonObject.get("allergies");
        Integer birthdayMonthInt = userJsonObject.isNull("birthdayMonth") ? null : (Integer) userJsonObject.get("birthdayMonth");
        Integer birthdayDayInt = userJsonObject.isNull("birthdayDay") ? null : (Integer) userJsonObject.get("birthdayDay");
        String tempBirthdayMonth = birthdayMonthInt != null ? birthdayMonthInt.toString() : null;
        String tempBirthdayDay = birthdayDayInt != null ? birthdayDayInt.toString() : null;
        String tempLastname = userJsonObject.isNull("lastname") ? null : (String) userJsonObject.get("lastname");
        String tempCellphone1 = userJsonObject.isNull("cellphone1") ? null : (String) userJsonObject.get("cellphone1");
        Boolean tempPhoneNumberVerified = userJsonObject.isNull("phoneNumberVerified") ? null : (Boolean) userJsonObject.get("phoneNumberVerified");
        Integer tempNumberOfRegCodeGenerated = userJsonObject.isNull("numberOfRegCodeGenerated") ? null : (Integer) userJsonObject.get("numberOfRegCodeGenerated");
        Boolean tempIsUserOnCheck = userJsonObject.isNull("isUserOnCheck") ? null : (Boolean) userJsonObject.get("isUserOnCheck");

        this.userId = tempUserId;
        this.username = tempUsername;
        this.firstname = tempFirstname;
        this.allergies = tempAllergies;
        this.birthdayMonth = tempBirthdayMonth;
        this.birthdayDay = tempBirthdayDay;
        this.lastname = tempLastname;
        this.cellphone1 = tempCellphone1;
        this.phoneNumberVerified = tempPhoneNumberVerified;
        this.numberOfRegCodeGenerated = tempNumberOfRegCodeGenerated;
        this.isUserOnCheck = tempIsUserOnCheck;
    }

    public Boolean getUserOnCheck() { return isUserOnCheck; }
    public void setUserOnCheck(Boolean userOnCheck) { isUserOnCheck = userOnCheck; }

    public List<UserCreditCard> getUserCreditCards() {
        return userCreditCards;
    }
    public void setUserCreditCards(List<UserCreditCard> userCreditCards) {
        this.userCreditCards = userCreditCards;
    }

    public UserCreditCard getOneTimeCreditCard() {
        return oneTimeCreditCard;
    }
    public void setOneTimeCreditCard(UserCreditCard oneTimeCreditCard) {
        this.oneTimeCreditCard = oneTimeCreditCard;
    }

    public List<UserGiftCard> getUserGiftCards() {
        return userGiftCards;
    }

    public void setUserGiftCards(List<UserGiftCard> userGiftCards) {
        this.userGiftCards = userGiftCards;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Ticket getCurrentTicket() {
        return currentTicket;
    }
    public void setCurrentTicket(Ticket currentTicket) { this.currentTicket = currentTicket; }

    public String getUserId() {
        return userId;
    }
    public void setUserId(String userId) { this.userId = userId; }

    public String getUsername() {
        return username;
    }
    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstname() {
        return firstname;
    }
    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getAllergies() {
        return allergies;
    }
    public void setAllergies(String allergies) {
        this.allergies = allergies;
    }

    public String getBirthdayMonth() {
        return birthdayMonth;
    }
    public void setBirthdayMonth(String birthdayMonth) {
        this.birthdayMonth = birthdayMonth;
    }

    public String getBirthdayDay() {
        return birthdayDay;
    }
    public void setBirthdayDay(String birthdayDay) {
        this.birthdayDay = birthdayDay;
    }

    public String getLastname() {
        return lastname;
    }
    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getCellphone1() {
        return cellphone1;
    }
    public void setCellphone1(String cellphone1) {
        this.cellphone1 = cellphone1;
    }

    public Boolean getPhoneNumberVerified() {
        return phoneNumberVerified;
    }
    public void setPhoneNumberVerified(Boolean phoneNumberVerified) {
        this.phoneNumberVerified = phoneNumberVerified;
    }

    public Integer getNumberOfRegCodeGenerated() {
        return numberOfRegCodeGenerated;
    }
    public void setNumberOfRegCodeGenerated(Integer numberOfRegCodeGenerated) {
        this.numberOfRegCodeGenerated = numberOfRegCodeGenerated;
    }

    /**
     * Nulls every persisted field and the in-memory cards, then removes the matching keys from the
     * preferences file. The singleton itself stays in place, so getCurrentUser afterwards returns
     * this emptied object rather than null.
     */
    public void logOff(Context _context) {
        userId = null;
        username = null;
        password = null;

        firstname = null;
        lastname = null;
        birthdayMonth = null;
        birthdayDay = null;
        allergies = null;
        cellphone1 = null;
        phoneNumberVerified = null;
        numberOfRegCodeGenerated = null;
        isUserOnCheck = null;

        oneTimeCreditCard = null;
        userCreditCards = null;
        userGiftCards = null;

        SharedPreferences settings = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.remove("userId");
        editor.remove("username");
        editor.remove("password");
        editor.remove("firstname");
        editor.remove("lastname");
        editor.remove("birthdayMonth");
        editor.remove("birthdayDay");
        editor.remove("allergies");
        editor.remove("cellphone1");
        editor.remove("phoneNumberVerified");
        editor.remove("numberOfRegCodeGenerated");
        editor.remove("isUserOnCheck");
        editor.remove("userCreditCards");
        editor.remove("userGiftCards");

        // commit writes synchronously on the calling thread, so the keys are gone from disk once
        // logOff returns.
        editor.commit();
    }

    /**
     * Writes the current fields to preferences only when userId is set; with a null userId it does
     * nothing. A null field is skipped rather than removed, so any older stored value for that key
     * stays in the file.
     */
    public void save(Context _context) {
        if (userId != null) {
            SharedPreferences settings = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("userId", userId);

            if (this.username != null) {
                editor.putString("username", username);
            }
            if (this.password != null) {
                editor.putString("password", password);
            }
            if (this.firstname != null) {
                editor.putString("firstname", firstname);
            }
            if (this.lastname != null) {
                editor.putString("lastname", lastname);
            }
            if (this.birthdayMonth != null) {
                editor.putString("birthdayMonth", birthdayMonth);
            }
            if (this.birthdayDay != null) {
                editor.putString("birthdayDay", birthdayDay);
            }
            if (this.allergies != null) {
                editor.putString("allergies", allergies);
            }
            if (this.cellphone1 != null) {
                editor.putString("cellphone1", cellphone1);
            }
            if (this.phoneNumberVerified != null) {
                editor.putBoolean("phoneNumberVerified", phoneNumberVerified);
            }
            if (this.numberOfRegCodeGenerated != null) {
                editor.putInt("numberOfRegCodeGenerated", numberOfRegCodeGenerated);
            }

            if (this.isUserOnCheck != null) {
                editor.putBoolean("isUserOnCheck", isUserOnCheck);
            }

            // The lists are stored as Gson JSON strings, the form getCurrentUser parses back with
            // its TypeTokens. Gson keys them by field name and ignores the Jackson annotations on
            // the card classes.
            if (this.userCreditCards != null) {
                Gson gson = new Gson();
                String creditCardsJsonString = gson.toJson(userCreditCards);
                editor.putString("userCreditCards", creditCardsJsonString);
            }

            if (this.userGiftCards != null) {
                Gson userGiftCardsGson = new Gson();
                String userGiftCardsString = userGiftCardsGson.toJson(userGiftCards);
                editor.putString("userGiftCards", userGiftCardsString);
            }

            // All the puts above reach the file together in this one synchronous commit.
            editor.commit();
        }
    }




}
