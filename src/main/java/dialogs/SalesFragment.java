package dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorverex.billsapp.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import app.invoice.Bill;
import app.storage.BillDatabase;

/**
 * The analytics tab of the home screen: the sales (bills of type "0") kept on the device, day by
 * day, newest day first, with their count and total, and the total of all of them; for one
 * customer when a customer token is given.
 */
public class SalesFragment extends Fragment {

    public static SalesFragment newInstance(String customerToken) {
        SalesFragment fragment = new SalesFragment();
        Bundle args = new Bundle();
        args.putString("customertoken", customerToken);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sales, container, false);
    }

    /** Counted again each time the page shows, so bills made meanwhile are in. */
    @Override
    public void onResume() {
        super.onResume();
        View view = requireView();
        String customerToken = getArguments() != null ? getArguments().getString("customertoken") : null;
        TreeMap<String, double[]> days = new TreeMap<>();
        double total = 0;
        for (Bill bill : BillDatabase.getInstance(getContext()).getBills(false)) {
            if (!"0".equals(bill.getType()) || bill.getDate() == null
                    || (customerToken != null && !customerToken.equals(bill.getCustomerToken()))) {
                continue;
            }
            String day = bill.getDate().length() >= 10 ? bill.getDate().substring(0, 10) : bill.getDate();
            double[] sum = days.containsKey(day) ? days.get(day) : new double[2];
            sum[0]++;
            sum[1] += bill.getTotal();
            days.put(day, sum);
            total += bill.getTotal();
        }
        ArrayList<String> rows = new ArrayList<>();
        for (Map.Entry<String, double[]> entry : days.descendingMap().entrySet()) {
            rows.add(String.format(Locale.getDefault(), getString(R.string.sales_day_row), entry.getKey(),
                    (int) entry.getValue()[0], entry.getValue()[1]));
        }
        ((TextView) view.findViewById(R.id.sales_total)).setText(
                String.format(Locale.getDefault(), getString(R.string.sales_total), total));
        ListView list = view.findViewById(R.id.sales_days);
        list.setEmptyView(view.findViewById(R.id.sales_empty));
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
    }
}
