package com.lorverex.billsapp.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

import app.invoice.Bill;
import app.storage.BillDatabase;
import app.util.AppUtils;

/**
 * A customer's ledger from the local bills, as the ledger page takes it: the sales to the
 * customer (debit) and the purchases from it (credit), the payments on each (the other side), in
 * date order with the running balance, after the opening balance of what came before the period.
 * {"from", "to", "opening_balance", "entries": [{"date", "particulars", "bill_number", "debit",
 * "credit", "balance"}], "total_debit", "total_credit", "closing_balance"}.
 */
public class LedgerJsonBuilder {
    private final Context context;
    private final String customerToken;

    public LedgerJsonBuilder(Context context, String customerToken) {
        this.context = context;
        this.customerToken = customerToken;
    }

    /** The ledger of the period from..to ("yyyy-MM-dd HH:mm:ss"; null leaves that end open). */
    public JSONObject build(String from, String to) {
        ArrayList<Object[]> entries = new ArrayList<>();
        ArrayList<Bill> bills = customerToken != null
                ? BillDatabase.getInstance(context).getCustomerBills(customerToken) : new ArrayList<Bill>();
        for (Bill bill : bills) {
            boolean sale = "0".equals(bill.getType());
            if (!sale && !"1".equals(bill.getType())) {
                continue; // estimates are no debt
            }
            String number = bill.getBillNumber() != null ? bill.getBillNumber() : "";
            double total = bill.getTotal();
            entries.add(new Object[]{bill.getDate(), (sale ? "Invoice " : "Purchase ") + number, number,
                    sale ? total : 0.0, sale ? 0.0 : total});
            JSONArray payments = null;
            try {
                payments = bill.getPaymentsJson() != null
                        ? new JSONObject(bill.getPaymentsJson()).optJSONArray("paymentitems") : null;
            } catch (JSONException e) {
                // a bill whose payments cannot be read shows without them
            }
            for (int i = 0; payments != null && i < payments.length(); i++) {
                JSONObject payment = payments.optJSONObject(i);
                if (payment == null) {
                    continue;
                }
                double amount = payment.optDouble("amount", 0) * (payment.optBoolean("refund") ? -1 : 1);
                String date = payment.isNull("date") ? bill.getDate() : payment.optString("date");
                entries.add(new Object[]{date, "Payment (" + payment.optString("type", "") + ") " + number, number,
                        sale ? 0.0 : amount, sale ? amount : 0.0});
            }
        }
        Collections.sort(entries, (a, b) -> String.valueOf(a[0]).compareTo(String.valueOf(b[0])));

        JSONObject ledger = new JSONObject();
        try {
            double balance = 0;
            double debit = 0;
            double credit = 0;
            JSONArray rows = new JSONArray();
            for (Object[] entry : entries) {
                String date = (String) entry[0];
                if (to != null && date != null && date.compareTo(to) > 0) {
                    continue;
                }
                double entryDebit = (Double) entry[3];
                double entryCredit = (Double) entry[4];
                if (from != null && (date == null || date.compareTo(from) < 0)) {
                    balance += entryDebit - entryCredit;
                    continue;
                }
                if (rows.length() == 0) {
                    ledger.put("opening_balance", AppUtils.round(balance, 2));
                }
                balance += entryDebit - entryCredit;
                debit += entryDebit;
                credit += entryCredit;
                rows.put(new JSONObject().put("date", date).put("particulars", entry[1]).put("bill_number", entry[2])
                        .put("debit", AppUtils.round(entryDebit, 2)).put("credit", AppUtils.round(entryCredit, 2))
                        .put("balance", AppUtils.round(balance, 2)));
            }
            if (rows.length() == 0) {
                ledger.put("opening_balance", AppUtils.round(balance, 2));
            }
            ledger.put("from", from).put("to", to).put("entries", rows).put("total_debit", AppUtils.round(debit, 2))
                    .put("total_credit", AppUtils.round(credit, 2)).put("closing_balance", AppUtils.round(balance, 2));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return ledger;
    }
}
