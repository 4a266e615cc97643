/*
 * Lists one customer's stored bills as text rows and opens the tapped one in ViewBillActivity by
 * its id. The customer token comes from the arguments once the view is made. filterBills is the
 * one path that reads the store, keeps the matching bills in shown and sets a fresh adapter, and
 * it runs on each resume and after a payment result. A filter given before the view exists is only
 * kept, and it is applied on the next resume.
 */
package com.lorverex.billsapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.ViewBillActivity;

import java.util.ArrayList;
import java.util.Locale;

import app.invoice.Bill;
import app.storage.BillDatabase;
import app.util.AppUtils;

/**
 * One customer's bills, newest first, from the local store; a tap shows the bill. The list can be
 * filtered by bill number or description.
 */
public class BillConversationFragment extends Fragment {
    private String customerToken;
    private String filter = "";
    /**
     * Kept in the same order as the adapter's rows, so a tapped position indexes the bill
     * directly; it is refilled on every filter.
     */
    private final ArrayList<Bill> shown = new ArrayList<>();
    private ListView list;

    public static BillConversationFragment newInstance(String customerToken) {
        BillConversationFragment fragment = new BillConversationFragment();
        Bundle args = new Bundle();
        args.putString("customertoken", customerToken);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read when the view is made; with a null token the list stays empty.
        customerToken = requireArguments().getString("customertoken");
        View view = inflater.inflate(R.layout.fragment_bill_conversation, container, false);
        list = view.findViewById(R.id.bill_list);
        list.setEmptyView(view.findViewById(R.id.bill_list_empty));
        list.setOnItemClickListener((parent, row, position, id) -> startActivity(
                new Intent(requireContext(), ViewBillActivity.class).putExtra("_id", shown.get(position).getId())));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the store with the last filter, so bills changed on other screens show up.
        filterBills(filter);
    }

    /** Shows the bills whose number or description holds the text (all for an empty one). */
    public void filterBills(String text) {
        // Trimmed and lower-cased once, so " INV " keeps a bill numbered "Inv-7"; an empty text
        // keeps every bill because any string contains the empty one.
        filter = text != null ? text.trim().toLowerCase(Locale.getDefault()) : "";
        // Before the view exists only the filter is stored.
        if (list == null) {
            return;
        }
        shown.clear();
        ArrayList<String> rows = new ArrayList<>();
        for (Bill bill : customerToken != null ? BillDatabase.getInstance(requireContext()).getCustomerBills(customerToken)
                : new ArrayList<Bill>()) {
            // A missing number or description counts as empty, so it matches only the empty filter
            // and prints blank.
            String number = bill.getBillNumber() != null ? bill.getBillNumber() : "";
            String description = bill.getDescription() != null ? bill.getDescription() : "";
            if (number.toLowerCase(Locale.getDefault()).contains(filter)
                    || description.toLowerCase(Locale.getDefault()).contains(filter)) {
                shown.add(bill);
                rows.add(getString(R.string.conversation_bill_row, number, AppUtils.formatDisplay(bill.getDate(), "dd MMM yyyy"),
                        bill.getTotal(), getString(bill.isPaid() ? R.string.bill_paid : R.string.bill_unpaid), description));
            }
        }
        // A new adapter on each call replaces all of the list's rows.
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
    }

    /** Back from a payment request (requests 123 and 2002, through the host): the bills are read again. */
    public void onPaymentResult(int requestCode, int resultCode, Intent data) {
        // The request and result codes are not looked at; any return re-reads the bills.
        filterBills(filter);
    }
}
