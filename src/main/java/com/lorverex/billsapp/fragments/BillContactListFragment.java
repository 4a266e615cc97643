package com.lorverex.billsapp.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;

import com.lorverex.billsapp.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import app.invoice.Bill;
import app.invoice.CustomerInfo;
import app.invoice.Payment;
import app.storage.BillDatabase;
import app.storage.CustomerRepository;

/**
 * The bills tab of the home screen: each customer with bills kept on the device, with how many,
 * their total and what is still due; a search text keeps the customers whose name holds it.
 */
public class BillContactListFragment extends Fragment {
    private final ArrayList<HashMap<String, String>> customers = new ArrayList<>();
    private final ArrayList<HashMap<String, String>> shown = new ArrayList<>();
    private SimpleAdapter adapter;
    private String filter = "";

    public static BillContactListFragment newInstance() {
        return new BillContactListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bill_contacts, container, false);
        ListView list = view.findViewById(R.id.bill_contacts_list);
        list.setEmptyView(view.findViewById(R.id.bill_contacts_empty));
        adapter = new SimpleAdapter(getContext(), shown, android.R.layout.simple_list_item_2,
                new String[]{"name", "summary"}, new int[]{android.R.id.text1, android.R.id.text2});
        list.setAdapter(adapter);
        return view;
    }

    /** Read each time the page shows, so bills made meanwhile are in. */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /** Reads the bills again (nothing to do before the list is shown). */
    public void refresh() {
        if (adapter == null) {
            return;
        }
        LinkedHashMap<String, double[]> sums = new LinkedHashMap<>();
        for (Bill bill : BillDatabase.getInstance(getContext()).getBills(false)) {
            String token = bill.getCustomerToken() != null ? bill.getCustomerToken() : "";
            double[] sum = sums.containsKey(token) ? sums.get(token) : new double[3];
            sum[0]++;
            sum[1] += bill.getTotal();
            sum[2] += bill.isPaid() ? 0 : bill.getTotal() - paid(bill);
            sums.put(token, sum);
        }
        customers.clear();
        for (Map.Entry<String, double[]> entry : sums.entrySet()) {
            CustomerInfo customer = entry.getKey().isEmpty() ? null
                    : CustomerRepository.getInstance(getContext()).findByToken(entry.getKey());
            HashMap<String, String> row = new HashMap<>();
            row.put("name", customer != null && customer.getName() != null ? customer.getName()
                    : entry.getKey().isEmpty() ? getString(R.string.cash_sale_name) : entry.getKey());
            double[] sum = entry.getValue();
            row.put("summary", String.format(Locale.getDefault(), getString(R.string.bill_contact_summary),
                    (int) sum[0], sum[1], sum[2]));
            customers.add(row);
        }
        setFilter(filter);
    }

    private static double paid(Bill bill) {
        try {
            String payments = bill.getPaymentsJson();
            return payments == null ? 0 : new Payment(new JSONObject(payments)).getAmountPaid();
        } catch (JSONException e) {
            return 0;
        }
    }

    /** Shows the customers whose name holds the text (all of them for an empty text). */
    public void setFilter(String text) {
        filter = text != null ? text.toLowerCase(Locale.getDefault()) : "";
        shown.clear();
        for (HashMap<String, String> row : customers) {
            if (row.get("name").toLowerCase(Locale.getDefault()).contains(filter)) {
                shown.add(row);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** A payment screen the home screen started has finished: the amounts due change. */
    public void onPaymentResult(int requestCode, int resultCode, Intent data) {
        refresh();
    }
}
