/*
 * Keeps a UPI form of four fields. Values handed in through addUpi or addUpiWithIfsc are held in
 * pending, written into the fields once they exist, and saved with the instance state.
 * getPaymentMethodsJson reads the fields back into JSON, taking the typed VPA first and otherwise
 * building one from account and IFSC. The retry button only calls the listener. That listener
 * comes from newInstance, or else on attach from the parent fragment or the host context.
 */
package app.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.lorverex.billsapp.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The UPI payment method form of SetPaymentMethodsActivity: a UPI address (VPA), or a bank account
 * with its IFSC (paid at account@IFSC.ifsc.npci), and the payee name.
 */
public class PaymentMethodsFragment extends Fragment {
    private UpiListener listener;
    private EditText vpaInput;
    private EditText nameInput;
    private EditText accountInput;
    private EditText ifscInput;
    /** What was added before the form was shown: vpa, name, account, ifsc. */
    private final String[] pending = new String[4];

    public interface UpiListener {
        void onRetry();
    }

    public static PaymentMethodsFragment newInstance(UpiListener listener) {
        PaymentMethodsFragment fragment = new PaymentMethodsFragment();
        // The listener is set on a field and not in the arguments, so a recreated fragment has
        // none until onAttach finds one.
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment is tried before the host context, and a listener given to
        // newInstance is never replaced.
        if (listener == null && getParentFragment() instanceof UpiListener) {
            listener = (UpiListener) getParentFragment();
        } else if (listener == null && context instanceof UpiListener) {
            listener = (UpiListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] saved = savedInstanceState == null ? null : savedInstanceState.getStringArray("pending");
        // A saved array of another length is ignored, which leaves every pending value null.
        if (saved != null && saved.length == pending.length) {
            System.arraycopy(saved, 0, pending, 0, pending.length);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the values handed in through show are saved here; text typed into the fields is
        // never copied into pending.
        outState.putStringArray("pending", pending);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_methods, container, false);
        vpaInput = view.findViewById(R.id.upi_vpa);
        nameInput = view.findViewById(R.id.upi_name);
        accountInput = view.findViewById(R.id.upi_account);
        ifscInput = view.findViewById(R.id.upi_ifsc);
        view.findViewById(R.id.upi_retry).setOnClickListener(v -> {
            if (listener != null) {
                listener.onRetry();
            }
        });
        // Fills the new fields from pending, so values added before the view existed appear once
        // it does.
        show(pending[0], pending[1], pending[2], pending[3]);
        return view;
    }

    private void show(String vpa, String name, String account, String ifsc) {
        pending[0] = vpa;
        pending[1] = name;
        pending[2] = account;
        pending[3] = ifsc;
        // Before onCreateView the fields are null and the values only wait in pending. All four
        // fields are set together, so checking one covers them all.
        if (vpaInput != null) {
            vpaInput.setText(vpa);
            nameInput.setText(name);
            accountInput.setText(account);
            ifscInput.setText(ifsc);
        }
    }

    public void addUpi(String vpa, String name) {
        // Account and IFSC are cleared, so the form shows only one way of being paid at a time.
        show(vpa, name, null, null);
    }

    public void addUpiWithIfsc(String name, String account, String ifsc) {
        show(null, name, account, ifsc);
    }

    private static String text(EditText input) {
        return input.getText().toString().trim();
    }

    /**
     * {"upi": {"vpa": ..., "Name": ...}} from the form, the typed address first, else the account
     * and IFSC; null when neither is filled in.
     */
    public String getPaymentMethodsJson() {
        // With no view yet this gives null, even when pending holds values.
        if (vpaInput == null) {
            return null;
        }
        String vpa = text(vpaInput);
        if (vpa.isEmpty() && !text(accountInput).isEmpty() && !text(ifscInput).isEmpty()) {
            vpa = text(accountInput) + "@" + text(ifscInput) + ".ifsc.npci";
        }
        if (vpa.isEmpty()) {
            return null;
        }
        try {
            // The payee name may be empty, and its key is spelled "Name" with a capital N.
            JSONObject upi = new JSONObject().put("vpa", vpa).put("Name", text(nameInput));
            return new JSONObject().put("upi", upi).toString();
        } catch (JSONException e) {
            // Any JSONException while building the object also gives null, the same as an empty
            // form.
            return null;
        }
    }
}
