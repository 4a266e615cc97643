/*
 * Edits a bill's list of named charges in a dialog and reports them with their total. newInstance
 * copies the bill's array. After recreation, onCreateDialog rebuilds the array from saved state
 * and finds the listener in the parent fragment or activity. Add appends a charge and redraws the
 * list. Save sends action 1 with {"charges","total"} when charges exist, Remove sends 0 with null,
 * and Cancel sends nothing.
 */
package com.lorverex.billsapp.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lorverex.billsapp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The charges added to a bill (delivery, packing, ...): {"charges": [{"name", "amount"}], "total"}.
 */
public class AdditionalChargesDialogFragment extends DialogFragment {
    private AdditionalChargesListener listener;
    /**
     * The working copy; the caller sees changes only through the listener on Save.
     */
    private JSONArray charges;

    public interface AdditionalChargesListener {
        /** action 1: the bill's charges are object; 0: no charges. */
        void onAdditionalChargesSaved(int action, JSONObject object);
    }

    public static AdditionalChargesDialogFragment newInstance(JSONObject charges, AdditionalChargesListener listener) {
        AdditionalChargesDialogFragment fragment = new AdditionalChargesDialogFragment();
        try {
            // a copy, so the bill's charges change only on Save
            fragment.charges = new JSONArray(charges.getJSONArray("charges").toString());
        } catch (JSONException | NullPointerException e) {
            // A null argument, or a missing or unreadable "charges" array, starts the dialog with
            // no charges.
            fragment.charges = new JSONArray();
        }
        fragment.listener = listener;
        return fragment;
    }

    private void showCharges(LinearLayout list) {
        list.removeAllViews();
        for (int i = 0; i < charges.length(); i++) {
            JSONObject charge = charges.optJSONObject(i);
            TextView row = new TextView(requireContext());
            // For example, {"name":"Delivery","amount":40} shows "Delivery  40.0".
            row.setText(charge.optString("name") + "  " + charge.optDouble("amount"));
            list.addView(row);
        }
    }

    private void notifyListener(int action, JSONObject object) {
        if (listener != null) {
            listener.onAdditionalChargesSaved(action, object);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (charges != null) {
            // Saved as text because a recreated fragment starts with null fields; onCreateDialog
            // reads it back.
            outState.putString("charges", charges.toString());
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Non-null when newInstance built this instance. After recreation it is null, and the
        // array comes from saved state or starts empty.
        if (charges == null) {
            try {
                charges = new JSONArray(savedInstanceState != null ? savedInstanceState.getString("charges", "[]") : "[]");
            } catch (JSONException e) {
                charges = new JSONArray();
            }
        }
        // The listener is not saved with the state, so after recreation the parent fragment is
        // tried before the activity.
        if (listener == null) {
            if (getParentFragment() instanceof AdditionalChargesListener) {
                listener = (AdditionalChargesListener) getParentFragment();
            } else if (getActivity() instanceof AdditionalChargesListener) {
                listener = (AdditionalChargesListener) getActivity();
            }
        }
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_charges, null);
        final LinearLayout list = view.findViewById(R.id.charges_list);
        final EditText name = view.findViewById(R.id.charge_name);
        final EditText amount = view.findViewById(R.id.charge_amount);
        showCharges(list);
        view.findViewById(R.id.charge_add).setOnClickListener(v -> {
            try {
                // parseDouble throws on empty or non-numeric text, so nothing is added and the
                // amount field shows an error. An empty name is accepted.
                charges.put(new JSONObject().put("name", name.getText().toString().trim())
                        .put("amount", Double.parseDouble(amount.getText().toString().trim())));
                name.setText("");
                amount.setText("");
                showCharges(list);
            } catch (NumberFormatException | JSONException e) {
                amount.setError(getString(R.string.error_amount));
            }
        });
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.label_charges)
                .setView(view)
                .setPositiveButton(R.string.action_save, (dialog, which) -> {
                    double total = 0;
                    for (int i = 0; i < charges.length(); i++) {
                        // A charge without an amount adds 0. For example, 40 and 15.5 give 55.5.
                        total += charges.optJSONObject(i).optDouble("amount", 0);
                    }
                    try {
                        // An empty list sends action 0, even though the object with an empty array
                        // and total 0 is still built.
                        notifyListener(charges.length() > 0 ? 1 : 0,
                                new JSONObject().put("charges", charges).put("total", total));
                    } catch (JSONException e) {
                        notifyListener(0, null);
                    }
                })
                .setNeutralButton(R.string.action_remove, (dialog, which) -> notifyListener(0, null))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
