/*
 * Captures a bill's extras as plain fields. The constructor delegates to update, so creating and
 * refreshing assign the same fields the same way, and a page can refresh one instance in place.
 * getTaxes rebuilds a new array from the stored text on each call, so edits to a returned array
 * are lost unless passed back through update. The subtotal stays outside update and keeps its
 * value until setSubtotal changes it.
 */
package app.invoice;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.Serializable;

/**
 * What the extras page of a bill holds (taxes, remarks, payment mode and payments, dates,
 * discount, round-up, charges, currency), kept across a page's re-creation and read to save the
 * bill. The taxes are kept as text, as org.json arrays are not Serializable.
 */
public class BillExtrasState implements Serializable {
    /**
     * The array's JSON text, or null when update was given no taxes.
     */
    private String taxes;
    private String remarks;
    private String extraNote;
    private String paymentMode;
    private String dueDate;
    private String invoiceDate;
    private double discountAmount;
    private int discountType;
    private double discountPercent;
    private String roundup;
    private double grandTotal;
    private String paymentInfoJson;
    private String additionalChargesJson;
    private String currencySymbol;
    /**
     * Neither the constructor nor update sets this, so it starts at 0 and keeps its value across
     * update calls.
     */
    private double subtotal;

    public BillExtrasState(JSONArray taxes, String remarks, String extraNote, String paymentMode, String dueDate,
                           String invoiceDate, double discountAmount, int discountType, double discountPercent,
                           String roundup, double grandTotal, String paymentInfoJson, String additionalChargesJson,
                           String currencySymbol) {
        // Sharing update's assignments means a field added to update is also set on construction.
        update(taxes, remarks, extraNote, paymentMode, dueDate, invoiceDate, discountAmount, discountType,
                discountPercent, roundup, grandTotal, paymentInfoJson, additionalChargesJson, currencySymbol);
    }

    public void update(JSONArray taxes, String remarks, String extraNote, String paymentMode, String dueDate,
                       String invoiceDate, double discountAmount, int discountType, double discountPercent,
                       String roundup, double grandTotal, String paymentInfoJson, String additionalChargesJson,
                       String currencySymbol) {
        // A null array stays null here, and getTaxes then returns null instead of an empty array.
        this.taxes = taxes != null ? taxes.toString() : null;
        this.remarks = remarks;
        this.extraNote = extraNote;
        this.paymentMode = paymentMode;
        this.dueDate = dueDate;
        this.invoiceDate = invoiceDate;
        this.discountAmount = discountAmount;
        this.discountType = discountType;
        this.discountPercent = discountPercent;
        this.roundup = roundup;
        this.grandTotal = grandTotal;
        this.paymentInfoJson = paymentInfoJson;
        this.additionalChargesJson = additionalChargesJson;
        this.currencySymbol = currencySymbol;
    }

    public JSONArray getTaxes() {
        try {
            // Each call parses afresh and returns a new array. Text that fails to parse gives
            // null, the same result as having no taxes.
            return taxes != null ? new JSONArray(taxes) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getRemarks() {
        return remarks;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public double getDiscountAmount() {
        return discountAmount;
    }

    public int getDiscountType() {
        return discountType;
    }

    public double getDiscountPercent() {
        return discountPercent;
    }

    public String getRoundup() {
        return roundup;
    }

    public double getGrandTotal() {
        return grandTotal;
    }

    public String getPaymentInfoJson() {
        return paymentInfoJson;
    }

    public String getAdditionalChargesJson() {
        return additionalChargesJson;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    /** The bill's subtotal, which the host sets with the lines' total when it keeps the state. */
    public double getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(double subtotal) {
        // Set apart from update, so calling update alone leaves the previous subtotal in place.
        this.subtotal = subtotal;
    }
}
