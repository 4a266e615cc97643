/*
 * Reads a customer token from the arguments, looks the customer up, and shows one text block with
 * a line for each detail that has a value. Null or empty details are skipped. When there is no
 * token or no stored customer, the text stays empty.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.lorverex.billsapp.R;

import app.invoice.CustomerInfo;
import app.storage.CustomerRepository;

/**
 * A customer's details from the local store: name, phone, e-mail, GSTIN and address.
 */
public class CustomerDetailsFragment extends Fragment {

    public static CustomerDetailsFragment newInstance(String customerToken) {
        CustomerDetailsFragment fragment = new CustomerDetailsFragment();
        Bundle args = new Bundle();
        // This key must match the one onCreateView reads back.
        args.putString("customertoken", customerToken);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_details, container, false);
        String token = requireArguments().getString("customertoken");
        CustomerInfo customer = token != null ? CustomerRepository.getInstance(requireContext()).findByToken(token) : null;
        StringBuilder text = new StringBuilder();
        if (customer != null) {
            // Each pair is a label and a value. The second address line has an empty label, so it
            // prints as a bare line under the first.
            String[][] fields = {{getString(R.string.label_customer_name), customer.getName()},
                    {getString(R.string.label_customer_phone), customer.getPhone()},
                    {getString(R.string.label_customer_email), customer.getEmail()},
                    {getString(R.string.label_customer_gstin), customer.getGst()},
                    {getString(R.string.label_customer_address), customer.getAddressLine1()},
                    {"", customer.getAddressLine2()}};
            for (String[] field : fields) {
                if (field[1] != null && !field[1].isEmpty()) {
                    // A labelled row goes through the customer_detail_row format, with the label
                    // and value as its two arguments; an unlabelled row is the value alone.
                    text.append(field[0].isEmpty() ? field[1] : getString(R.string.customer_detail_row, field[0], field[1]))
                            .append('\n');
                }
            }
        }
        ((TextView) view.findViewById(R.id.customer_details_text)).setText(text.toString().trim());
        return view;
    }
}
