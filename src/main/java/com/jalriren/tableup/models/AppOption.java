/*
 * Holds one app option as a name, description, type and optional URL, in a serializable value
 * object filled through its constructors or setters.
 */
package com.jalriren.tableup.models;

import java.io.Serializable;

public class AppOption implements Serializable {
    /**
     * Eight fixed option kinds. The enum is nested, so outside code refers to it as
     * AppOption.AppOptionType.
     */
    public enum AppOptionType {
		AppOptionTypeLoyalty,
        AppOptionTypeOrder,
        AppOptionTypeVisitUs,
        AppOptionTypeLocation,
        AppOptionTypeBrassTap,
        AppOptionTypeWebSite,
        AppOptionTypeUntapped,
        AppOptionTypePayAtTable
	}

	/**
	 * Null unless it is set through setUrl or the four-argument constructor; the three-argument
	 * constructor leaves it unset.
	 */
	private String url;

	private String name;

	private String appOptionDescription;

	private AppOptionType appOptionType;

	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	
	public String getAppOptionDescription() {
		return appOptionDescription;
	}

	public void setAppOptionDescription(String appOptionDescription) {
		this.appOptionDescription = appOptionDescription;
	}

	
	public AppOptionType getAppOptionType() {
		return appOptionType;
	}

	public void setAppOptionType(AppOptionType appOptionType) {
		this.appOptionType = appOptionType;
	}


    /**
     * Leaves every field null.
     */
    public AppOption() {
    }

	public AppOption(String name, String description, AppOptionType type) {
		this.name = name;
		this.appOptionDescription = description;
		this.appOptionType = type;
	}

    public AppOption(String name, String description, AppOptionType type, String url) {
        this.name = name;
        this.appOptionDescription = description;
        this.appOptionType = type;
        this.url = url;
    }
}
