/*
 * Shows a dialog for a bill's payments, which are kept as JSON. The amount field starts at the
 * unpaid balance, or at the edited payment's amount. Save, and Save-and-generate where allowed,
 * parse a fresh Payment from itemsJson, add the entry and hand it to the listener with the typed
 * bank name. configure must run before the dialog shows; its values go into the saved state, so a
 * re-created dialog restores them and takes its parent fragment as listener. Requests to pay are
 * started from the activity, so their results reach onPaymentResult only through the host.
 */
package com.lorverex.billsapp.fragments;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lorverex.billsapp.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

import app.invoice.Payment;
import app.storage.SettingsStore;
import app.util.AppUtils;

/**
 * Adds a payment received on a bill, or edits one (position). It can also ask the customer to pay,
 * by SMS (request 2002) or e-mail (request 123) through the device's messaging apps; their answers
 * come back through the host activity to onPaymentResult.
 */
public class PaymentDialogFragment extends DialogFragment {
    /**
     * -1 adds a new payment; 0 or more is the index of the payment being edited, whose amount
     * fills the field.
     */
    private int position = -1;
    private double grandTotal;
    /**
     * The bill's payments so far as JSON; null or unparsable JSON counts as no payments.
     */
    private String itemsJson;
    private PaymentListener listener;
    private boolean allowGenerate;
    private String phone;
    private String email;
    private String billNumber;
    private String description;

    public interface PaymentListener {
        void onPaymentSaved(Payment payment, String bankName);

        void onPaymentSavedAndGenerate(Payment payment, String bankName);

        void showMessage(String message);
    }

    public void configure(int position, double grandTotal, String itemsJson, PaymentListener listener,
                          boolean allowGenerate, String phone, String email, String billNumber, String description) {
        this.position = position;
        this.grandTotal = grandTotal;
        this.itemsJson = itemsJson;
        this.listener = listener;
        this.allowGenerate = allowGenerate;
        this.phone = phone;
        this.email = email;
        this.billNumber = billNumber;
        this.description = description;
    }

    /**
     * Parsed again on each call, so every build starts from the unchanged JSON.
     */
    private Payment payments() {
        try {
            return itemsJson != null ? new Payment(new JSONObject(itemsJson)) : new Payment();
        } catch (JSONException e) {
            return new Payment();
        }
    }

    /** The payments with this dialog's one put in; null when the amount is not a number. */
    private Payment build(EditText amount, Spinner mode) {
        Payment payment = payments();
        try {
            // The date is today's, and position is passed on so an edited entry is addressed by
            // its index; a blank or non-numeric amount ends here with a message and null.
            payment.addPayment(mode.getSelectedItem().toString(), AppUtils.formatDate(new Date()),
                    Double.parseDouble(amount.getText().toString().trim()), null, false, position, 0);
            return payment;
        } catch (NumberFormatException e) {
            listener.showMessage(getString(R.string.error_amount));
            return null;
        }
    }

    private void askToPay(String uri, String extra, int requestCode) {
        // The amount asked is the total less what is paid, unrounded: a total of 100 with 40 paid
        // gives "60.0".
        String text = getString(R.string.payment_request_text, String.valueOf(grandTotal - payments().getAmountPaid()),
                billNumber != null ? billNumber : "", description != null ? description : "");
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri)).putExtra(extra, text);
        try {
            // Started from the activity rather than this fragment, so the host receives the
            // request code (2002 or 123).
            requireActivity().startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // no app on this device handles the scheme; the request is not sent
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The listener cannot be saved; only these values come back in onCreateDialog.
        outState.putInt("position", position);
        outState.putDouble("grand_total", grandTotal);
        outState.putString("items", itemsJson);
        outState.putBoolean("allow_generate", allowGenerate);
        outState.putString("phone", phone);
        outState.putString("email", email);
        outState.putString("bill_number", billNumber);
        outState.putString("description", description);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // State is restored only when the listener is gone; a dialog that still has its configure
        // values keeps them.
        if (listener == null && savedInstanceState != null) {
            // re-created by the system: the settings come back saved, the listener is the page
            // that shows the dialog
            configure(savedInstanceState.getInt("position"), savedInstanceState.getDouble("grand_total"),
                    savedInstanceState.getString("items"), (PaymentListener) getParentFragment(),
                    savedInstanceState.getBoolean("allow_generate"), savedInstanceState.getString("phone"),
                    savedInstanceState.getString("email"), savedInstanceState.getString("bill_number"),
                    savedInstanceState.getString("description"));
        }
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_payment, null);
        final EditText amount = view.findViewById(R.id.payment_amount);
        final Spinner mode = view.findViewById(R.id.payment_mode);
        final EditText bank = view.findViewById(R.id.payment_bank);
        Payment payment = payments();
        JSONObject item = position >= 0 ? payment.getItem(position) : null;
        double balance = AppUtils.round(grandTotal - payment.getAmountPaid(), 2);
        // With no edited entry the field shows the balance, e.g. a total of 100 with 40 paid
        // starts at 60.0.
        amount.setText(String.valueOf(item != null ? item.optDouble("amount") : balance));
        // The bank field starts from the stored bank-name setting, empty when none is set.
        bank.setText(SettingsStore.getInstance(requireContext()).getString(getString(R.string.bank_name_key), ""));
        view.findViewById(R.id.payment_request_sms).setOnClickListener(v -> {
            // Without a phone number no request is started and the listener shows an error
            // instead.
            if (phone == null || phone.isEmpty()) {
                listener.showMessage(getString(R.string.error_no_phone));
            } else {
                askToPay("smsto:" + phone, "sms_body", 2002);
            }
        });
        view.findViewById(R.id.payment_request_email).setOnClickListener(v -> {
            if (email == null || email.isEmpty()) {
                listener.showMessage(getString(R.string.error_no_email));
            } else {
                askToPay("mailto:" + email, Intent.EXTRA_TEXT, 123);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.label_payment)
                .setView(view)
                .setPositiveButton(R.string.action_save, (dialog, which) -> {
                    Payment saved = build(amount, mode);
                    if (saved != null) {
                        listener.onPaymentSaved(saved, bank.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        // This button exists only when configure allowed it, and it differs from Save only in
        // which listener method it calls.
        if (allowGenerate) {
            builder.setNeutralButton(R.string.action_save_generate, (dialog, which) -> {
                Payment saved = build(amount, mode);
                if (saved != null) {
                    listener.onPaymentSavedAndGenerate(saved, bank.getText().toString().trim());
                }
            });
        }
        return builder.create();
    }

    /** The messaging app is back from a payment request (2002 SMS, 123 e-mail). */
    public void onPaymentResult(int requestCode, int resultCode, Intent data) {
        // The request and result codes are ignored; isAdded keeps getString from running when the
        // fragment is no longer attached.
        if (listener != null && isAdded()) {
            listener.showMessage(getString(R.string.payment_request_sent));
        }
    }
}
