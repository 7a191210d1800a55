/*
 * Pairs a display name and description with one of four loyalty option kinds. Instances are built
 * through the three-argument constructor, the only constructor, which sets all three fields. The
 * class carries no JSON annotations and is Serializable.
 */
package com.jalriren.tableup.models;

import java.io.Serializable;

public class LoyaltyOption implements Serializable {
    private String name;
    private String loyaltyOptionDescription;

    private LoyaltyOptionType loyaltyOptionType;

    public String getLoyaltyOptionDescription() {
        return loyaltyOptionDescription;
    }

    public void setLoyaltyOptionDescription(String loyaltyOptionDescription) {
        this.loyaltyOptionDescription = loyaltyOptionDescription;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }



    /**
     * The four kinds an option can be: a balance, earning points, a passport, or an offer. Code
     * that switches on this type must handle each constant.
     */
    public static enum LoyaltyOptionType {
        LoyaltyOptionTypeBalance,
        LoyaltyOptionTypeEarnPoints,
        LoyaltyOptionTypePassport,
        LoyaltyOptionTypeOffer
    }

    public LoyaltyOptionType getLoyaltyOptionType() {
        return loyaltyOptionType;
    }

    public void setLoyaltyOptionType(LoyaltyOptionType loyaltyOptionType) {
        this.loyaltyOptionType = loyaltyOptionType;
    }

    public LoyaltyOption(String name, String loyaltyOptionDescription, LoyaltyOptionType loyaltyOptionType) {
        this.name = name;
        this.loyaltyOptionDescription = loyaltyOptionDescription;
        this.loyaltyOptionType = loyaltyOptionType;
    }

}
