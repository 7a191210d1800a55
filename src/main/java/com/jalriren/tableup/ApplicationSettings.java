/*
 * Holds app-wide home-screen settings and feature flags as a lazily created, process-wide
 * singleton. getInstance fills the first instance with three default home options, default flags
 * and font sizes. Later calls return that same object, so any setter call changes what every
 * caller sees. The Jackson annotation makes any deserialization of this type skip unknown JSON
 * properties. The protected constructor limits other creation to the package and to subclasses.
 */
package com.jalriren.tableup;

import android.content.Context;
import android.graphics.Typeface;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalriren.tableup.models.AppOption;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ApplicationSettings {

    protected ApplicationSettings(){}

    /**
     * Ordered home options, which getInstance seeds with loyalty, online ordering and details in
     * that order.
     */
    private List<AppOption> applicationOptions;
    /**
     * Flags are Boolean wrappers, so a flag that is never set stays null; getInstance sets every
     * flag except isHideAllergy, so callers that unbox getHideAllergy must allow for null.
     */
    private Boolean isSkipLocationsScreen;
    private Boolean isGroupLoyalty;
    private Boolean isConnectCheck;
    private Boolean isFindBeers;
    private Boolean isFindEvents;
    private Boolean isHideAllergy;
    private Boolean hasHomeBackgroundImage;
    private Boolean isHideHomeScreenPhoto;
    /**
     * The help button title and URL and both Typeface fields start null, because getInstance never
     * sets them.
     */
    private String helpButtonTitle;
    private String helpButtonURL;
    private Typeface homeTitleFont;
    private Typeface homeDescriptionFont;
    /**
     * Font sizes are plain ints; getInstance sets 25 for the title and 15 for the description, and
     * without it they stay 0.
     */
    private int homeFontSize;
    private int homeDescriptionFontSize;

    /**
     * The shared instance is created on the first getInstance call and kept for as long as the
     * class stays loaded.
     */
    private static ApplicationSettings instance = null;

    public List<AppOption> getApplicationOptions() {
        return applicationOptions;
    }

    public void setApplicationOptions(List<AppOption> applicationOptions) {
        this.applicationOptions = applicationOptions;
    }

    public Boolean getIsSkipLocationsScreen() {
        return isSkipLocationsScreen;
    }

    public void setIsSkipLocationsScreen(Boolean isSkipLocationsScreen) {
        this.isSkipLocationsScreen = isSkipLocationsScreen;
    }

    public Boolean getIsGroupLoyalty() {
        return isGroupLoyalty;
    }

    public void setIsGroupLoyalty(Boolean isGroupLoyalty) {
        this.isGroupLoyalty = isGroupLoyalty;
    }

    public Boolean getIsConnectCheck() {
        return isConnectCheck;
    }

    public void setIsConnectCheck(Boolean isConnectCheck) {
        this.isConnectCheck = isConnectCheck;
    }

    public Boolean getIsFindBeers() {
        return isFindBeers;
    }

    public void setIsFindBeers(Boolean isFindBeers) {
        this.isFindBeers = isFindBeers;
    }

    public Boolean getIsFindEvents() {
        return isFindEvents;
    }

    /**
     * Some setter names differ in form from their getters, for example setFindEvents pairs with
     * getIsFindEvents and setHideAllergy with getHideAllergy.
     */
    public void setFindEvents(Boolean findEvents) {
        isFindEvents = findEvents;
    }

    public String getHelpButtonTitle() {
        return helpButtonTitle;
    }

    public void setHelpButtonTitle(String helpButtonTitle) {
        this.helpButtonTitle = helpButtonTitle;
    }

    public String getHelpButtonURL() {
        return helpButtonURL;
    }

    public void setHelpButtonURL(String helpButtonURL) {
        this.helpButtonURL = helpButtonURL;
    }

    public Boolean getHideAllergy() {
        return isHideAllergy;
    }

    public void setHideAllergy(Boolean hideAllergy) {
        isHideAllergy = hideAllergy;
    }

    public Boolean getHasHomeBackgroundImage() {
        return hasHomeBackgroundImage;
    }

    public void setHasHomeBackgroundImage(Boolean hasHomeBackgroundImage) {
        this.hasHomeBackgroundImage = hasHomeBackgroundImage;
    }

    public Typeface getHomeTitleFont() {
        return homeTitleFont;
    }

    public void setHomeTitleFont(Typeface homeTitleFont) {
        this.homeTitleFont = homeTitleFont;
    }

    public Typeface getHomeDescriptionFont() {
        return homeDescriptionFont;
    }

    public void setHomeDescriptionFont(Typeface homeDescriptionFont) {
        this.homeDescriptionFont = homeDescriptionFont;
    }

    public int getHomeFontSize() {
        return homeFontSize;
    }

    public void setHomeFontSize(int homeFontSize) {
        this.homeFontSize = homeFontSize;
    }

    public int getHomeDescriptionFontSize() {
        return homeDescriptionFontSize;
    }

    public void setHomeDescriptionFontSize(int homeDescriptionFontSize) {
        this.homeDescriptionFontSize = homeDescriptionFontSize;
    }

    public Boolean getHideHomeScreenPhoto() {
        return isHideHomeScreenPhoto;
    }

    public void setHideHomeScreenPhoto(Boolean hideHomeScreenPhoto) {
        isHideHomeScreenPhoto = hideHomeScreenPhoto;
    }

    /**
     * Being synchronized stops two threads that call at once from both seeing null and building
     * separate instances. Defaults are applied only on first creation; after that the stored
     * object is returned with any changes made through setters.
     */
    public static synchronized ApplicationSettings getInstance(Context context) {
        if(instance == null) {
            instance = new ApplicationSettings();
            instance.applicationOptions = new ArrayList<AppOption>();
            // Titles and subtitles are fixed English strings, not resources, and the order of the
            // add calls below decides the order of the list.
            AppOption loyaltyOption = new AppOption("LOYALTY", "Earn points & redeem rewards", AppOption.AppOptionType.AppOptionTypeLoyalty);
            AppOption onlineOption = new AppOption("ORDER ONLINE", "Easily place takeout orders", AppOption.AppOptionType.AppOptionTypeOrder);
            AppOption locationsOption = new AppOption("DETAILS", "Browse menus, leave feedback & connect", AppOption.AppOptionType.AppOptionTypeLocation);
            instance.applicationOptions.add(loyaltyOption);
            instance.applicationOptions.add(onlineOption);
            instance.applicationOptions.add(locationsOption);
            instance.setIsGroupLoyalty(false);
            instance.setIsConnectCheck(true);
            instance.setIsFindBeers(false);
            instance.setFindEvents(false);
            instance.setIsSkipLocationsScreen(true);
            instance.setHasHomeBackgroundImage(false);
            instance.setHideHomeScreenPhoto(false);
            instance.setHomeFontSize(25);
            instance.setHomeDescriptionFontSize(15);
        }
        return instance;
    }
}
