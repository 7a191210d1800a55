/*
 * Holds one modifier on a ticket item, built either from JSON or by the app. Jackson uses the
 * no-argument constructor and then the setters. The other two constructors fill a menu modifier
 * with its quantity and comment, or a comment with its id. Fields a constructor doesn't set stay
 * null.
 */
package com.jalriren.tableup.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TicketItemModifier implements Serializable {

    private MenuModifier menuModifier;
    private Integer quantity;
    private String comment;
    private String modifierCommentId;

    /**
     * Jackson needs this no-argument constructor, because the others are not annotated for it.
     */
    public TicketItemModifier() {
    }

    public TicketItemModifier(MenuModifier menuModifier, Integer quantity, String comment) {
        this.menuModifier = menuModifier;
        this.quantity = quantity;
        this.comment = comment;
    }

    /**
     * Leaves menuModifier and quantity null, so code reading such an entry must not unbox
     * quantity.
     */
    public TicketItemModifier(String comment, String modifierCommentId) {
        this.comment = comment;
        this.modifierCommentId = modifierCommentId;
    }

    public MenuModifier getMenuModifier() {
        return menuModifier;
    }

    public void setMenuModifier(MenuModifier menuModifier) {
        this.menuModifier = menuModifier;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getModifierCommentId() {
        return modifierCommentId;
    }

    public void setModifierCommentId(String modifierCommentId) {
        this.modifierCommentId = modifierCommentId;
    }
}
