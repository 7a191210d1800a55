/*
 * Maps one dining option from JSON: a name, a description, a DiningType and an optional
 * third-party URL, with unknown keys ignored.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DiningOption implements Serializable{


	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Integer getDiningOptionId() {
        return diningOptionId;
    }
    public void setDiningOptionId(Integer diningOptionId) {
        this.diningOptionId = diningOptionId;
    }
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public DiningType getDiningType() {
		return diningType;
	}
	public void setDiningType(DiningType diningType) {
		this.diningType = diningType;
	}

	private String description;

    /**
     * The JSON key id fills diningOptionId. Jackson renames the whole property, so id is also the
     * key used when an instance is written out.
     */
    @JsonProperty("id")
    private Integer diningOptionId;

	private String name;

	private DiningType diningType;

    /**
     * Null when the JSON has no such key.
     */
    private String thirdPartyURL;

    public String getThirdPartyURL() {
        return this.thirdPartyURL;
    }

    public void setThirdPartyURL(String  thirdPartyURL) {
        this. thirdPartyURL = thirdPartyURL;
    }

}
