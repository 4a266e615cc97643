package com.lorverex.billsapp.model;

/**
 * An SMS template: how to read an SMS (pattern, and a text it must hold) into a bill, and the bill to
 * make: company profile, format, direction ("1" a bill to pay, "0" a payment of one), title, item name
 * and the party's phone. The sender is the SMS sender the template was made for.
 */
public class PendingBill {
    private final String sender;
    private final String identifier;
    private final String pattern;
    private final String companyId;
    private final String formatId;
    private final String direction;
    private final String title;
    private final String itemName;
    private final String phone;

    public PendingBill(String sender, String identifier, String pattern, String companyId, String formatId,
                       String direction, String title, String itemName, String phone) {
        this.sender = sender;
        this.identifier = identifier;
        this.pattern = pattern;
        this.companyId = companyId;
        this.formatId = formatId;
        this.direction = direction;
        this.title = title;
        this.itemName = itemName;
        this.phone = phone;
    }

    public String getSender() {
        return sender;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getPattern() {
        return pattern;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getFormatId() {
        return formatId;
    }

    public String getDirection() {
        return direction;
    }

    public String getTitle() {
        return title;
    }

    public String getItemName() {
        return itemName;
    }

    public String getPhone() {
        return phone;
    }
}
