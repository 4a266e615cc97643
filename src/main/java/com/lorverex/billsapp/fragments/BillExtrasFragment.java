/*
 * Runs the extras section of a bill editor: tax, remarks, discount, roundup, additional charges,
 * the SMS and email switches, the due or invoice date and the list of payments. Starting values
 * come from a BillExtrasState passed in the arguments, or from settings when none is passed, and
 * buildExtras writes the current values back into that object. Switch listeners and dialog
 * callbacks change one or more fields and then call refreshTotals, which redraws the texts,
 * recomputes grandTotal, rebuilds the payment rows, chooses the payment mode and sets the date.
 * One shared NumberFormat formats and parses every amount.
 */
package com.lorverex.billsapp.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.GenerateBillActivity;
import com.lorverex.billsapp.activities.SmsSubscriptionActivity;

import app.invoice.BillExtrasState;
import app.invoice.BillItem;
import app.invoice.CustomerInfo;
import app.invoice.Payment;
import app.invoice.PaymentArgs;
import app.invoice.Tax;

import app.account.PreferenceStore;
import app.storage.SettingsStore;
import app.storage.SmsPurchaseStore;
import app.storage.TaxStore;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.util.AppUtils;
import app.util.ChargeCalculator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for every dialog it opens, so results come back through the interface
 * methods below, most of which end by recomputing totals directly or by flipping a switch whose
 * listener does.
 */
public class BillExtrasFragment extends Fragment implements RemarksDialogFragment.RemarksListener, RoundupDialogFragment.RoundupListener, DiscountDialogFragment.DiscountListener, PaymentDialogFragment.PaymentListener, TaxEditFragment.TaxEditListener,
        TaxPickerFragment.TaxPickerListener, AdditionalChargesDialogFragment.AdditionalChargesListener {


    /**
     * Read from the "type" argument. Type 2 shows the invoice-date row instead of the due-date
     * row, fixes the payment mode at "101" and limits the date picker to now or later. Type 3
     * keeps remarks off when defaults are loaded.
     */
    private int billType;
    /**
     * Read from the "action" argument and compared only with 2, in refreshTotals.
     */
    private int billAction;
    /**
     * Item total before discount, charges, taxes and roundup. It is set from the saved state or
     * setSubtotal and is the base for turning a discount percent into an amount.
     */
    private double subtotal = 0;
    /**
     * Written only by refreshTotals. It is compared with the amount paid to pick the payment mode,
     * and it is passed to the payment and roundup dialogs and saved by buildExtras.
     */
    private double grandTotal = 0;
    private TextView taxAmountText;
    private TextView remarksText;
    private Switch taxSwitch; // on and off the tax addition
    private Switch remarksSwitch; //on and off the remarks addition
    private Switch smsSwitch;
    private Switch roundupSwitch;
    private Switch discountSwitch;
    private Switch additionalChargesSwitch;
    private LinearLayout taxRow;
    private LinearLayout remarksRow;
    private LinearLayout smsRow;
    private LinearLayout roundupRow;
    private LinearLayout emailRow;
    private LinearLayout discountRow;
    private LinearLayout additionalChargesRow;
    private LinearLayout dueDateRow;
    private LinearLayout todayDateRow;
    private Switch emailSwitch;
    private TextView smsStatusText;
    private TextView dueDateButton;
    private TextView summaryText;
    private TextView roundupText;
    private TextView discountText;
    private TextView additionalChargesText;
    private TextView invoiceDateText;
    private TextView paidText;
    private TextView balanceText;
    private TextView statusText;
    private LinearLayout paymentsContainer;
    /**
     * Added as is to grandTotal. The saved state holds it as text formatted by numberFormat, and
     * loadSavedState parses it back.
     */
    private double roundupAmount = 0;
    /**
     * Money value subtracted from subtotal in every total, whatever discountType is. For type 1,
     * onDiscountSaved derives it from the percent.
     */
    private double discountAmount = 0;
    private int discountType = 1; //percent = 1, value = 2
    /**
     * Shown and passed to the discount dialog for type 1. For type 2, onDiscountSaved derives it
     * from the amount.
     */
    private double discountPercent = 0;
    /**
     * Null means no remarks. While the switch is on, updateRemarks fills it from the settings
     * text.
     */
    private String remarks = null;
    private String extraNote = null;
    private LinearLayout extrasRow;
    /**
     * Date text shown when the bill is fully paid. It comes from the last saved payment. When it
     * is null or equals the save_adhoc string, determinePaymentMode fills it from the payment or
     * defaultDate.
     */
    private String dueDate = null;
    /**
     * Overwritten by each updateDueDate call. It is shown as the invoice date for type 2, and as
     * the due date while a bill is only partly paid.
     */
    private String invoiceDate = null;
    /**
     * Set by determinePaymentMode on each refresh: "101" for type 2, "3" when fully paid, "1"
     * otherwise.
     */
    private String paymentMode = null;
    /**
     * Selected taxes as JSON objects whose "type" and "value" entries are summed and whose
     * "real_name" and "percent" entries are matched against TaxStore. Null while the tax switch is
     * off.
     */
    private JSONArray taxes;
    /**
     * Shared by every formatting and parsing step. Methods that raise its maximum to three
     * fraction digits set it back to two before they finish, so a new early return between those
     * two calls would leave later amounts printed with three digits.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    /**
     * Most recently opened payment dialog, kept so onPaymentResult can forward activity results to
     * it.
     */
    private PaymentDialogFragment paymentDialog;
    /**
     * Supplies the bill number, description and customer phone and email to the payment dialog,
     * and the customer key that becomes defaultDate.
     */
    private PaymentArgs paymentArgs = null;
    /**
     * Payments recorded for this bill, or null until one is saved or restored.
     */
    private Payment paymentInfo = null;
    /**
     * Base date text for computeDueDate. It is also the due date used when a bill counts as fully
     * paid with no payment recorded.
     */
    private String defaultDate = null;
    private SettingsStore prefs;
    /**
     * JSON from the charges dialog whose "total" entry feeds additionalChargesTotal. Null while
     * the charges switch is off.
     */
    private JSONObject additionalCharges = null;
    /**
     * Copied from additionalCharges in updateTotalText. It keeps its old value when "total" is
     * missing and becomes 0 when the charges are null.
     */
    private double additionalChargesTotal = 0;
    /**
     * From the saved state or AppUtils. Every text that shows it uses an empty string in its place
     * when it is null.
     */
    private String currencySymbol = null;
    /**
     * State read from the arguments. buildExtras updates it or creates it and keeps it for later
     * calls.
     */
    private BillExtrasState savedState;
    /**
     * Set once the user picks a date and never cleared here. From then on refreshTotals keeps
     * invoiceDate instead of recomputing it.
     */
    private boolean datePicked = false;


    /**
     * Returns null when the text is not a JSON object or the Payment constructor throws
     * JSONException, so a bad stored payment simply means no payments.
     */
    private Payment parsePaymentInfo(String json) {
        Payment info = null;
        try {
            JSONObject jsonObj = new JSONObject(json);
            info = new Payment(jsonObj);

        } catch (JSONException e) {
            if(AppUtils.debug) e.printStackTrace();
        }
        return info;
    }

    /**
     * Redraws only the additional-charges amount and its label and syncs additionalChargesTotal.
     * grandTotal itself is computed in refreshTotals.
     */
    private void updateTotalText() {
        if(additionalCharges != null){
            try {
                additionalChargesTotal = additionalCharges.getDouble("total");
            } catch (JSONException e) {
                if(AppUtils.debug) e.printStackTrace();
            }
            // numberFormat is at two fraction digits here, so the charge text shows cents.
            additionalChargesText.setText(getString(R.string.charge_amount, numberFormat.format(additionalChargesTotal)));
        }else {
            additionalChargesTotal = 0;
            additionalChargesText.setText(getString(R.string.charge_add));
        }
    }


    /**
     * Set the date used as base for the due date
     * @param key date text
     */
    private void setCustomerKey(String key) {
        defaultDate = key;
    }


    /**
     * Fills a default payment mode only when none is set, shows the date row that matches the bill
     * type and redraws the roundup text. determinePaymentMode overwrites the mode on the next
     * refresh.
     */
    private void updatePaymentMode() {



        roundupText.setText(numberFormat.format(roundupAmount));

        // Type 2 defaults to "101" with the invoice-date row. Every other type defaults to "1"
        // with the due-date row.
        if(billType == 2){
            if(paymentMode == null){
                paymentMode = "101";
            }
            dueDateRow.setVisibility(View.GONE);
            todayDateRow.setVisibility(View.VISIBLE);

        }else{
            if(paymentMode == null){
                paymentMode = "1";
            }
            dueDateRow.setVisibility(View.VISIBLE);
            todayDateRow.setVisibility(View.GONE);

        }

    }

    /**
     * display discount amount
     */
    private void updateDiscountText() {

        if(discountType == 1){
            discountText.setText(numberFormat.format(discountPercent) + "%");
        }else {
            discountText.setText(numberFormat.format(discountAmount));
        }


    }

    /**
     * update due or today date
     * @param c some calender day
     */
    private void updateDueDate(Calendar c) {
        // invoiceDate takes the given day before either branch, so both the picker and
        // refreshTotals change the stored date.
        invoiceDate = AppUtils.formatDate(c.getTime());
        if(billType == 2) {
            invoiceDateText.setText(getString(R.string.invoice_date_setup, AppUtils.formatDisplay(invoiceDate, "dd MMM yyyy")));
        }else{
            // update due date

            double paidAmount = paymentInfo != null ? roundToCents(paymentInfo.getAmountPaid()) : 0;
            double totalAmount = paymentInfo != null ? roundToCents(grandTotal) : grandTotal;

            // A partial payment shows the invoice date. Full payment, which includes a total of 0
            // or less with no payment, shows dueDate instead.
            if(Double.compare(paidAmount, totalAmount) < 0){
                statusText.setText(getString(R.string.due_date_paid_partial));
                dueDateButton.setText(AppUtils.formatDisplay(invoiceDate, "dd MMM yyyy"));
            }else{
                statusText.setText(getString(R.string.due_date_paid_full));
                dueDateButton.setText(AppUtils.formatDisplay(dueDate, "dd MMM yyyy"));
            }

        }

    }



    /**
     * Formats with the current numberFormat settings and parses the text back. With two digits and
     * HALF_UP, 12.3456 becomes 12.35. If parsing fails, the value comes back unchanged.
     */
    private double roundToCents(double value) {
        try {
            return numberFormat.parse(numberFormat.format(value)).doubleValue();
        } catch (ParseException e) {
            return value;
        }
    }

    /**
     * Re-loading the data when view is recreated
     */
    private void loadSavedState() {


        // loadSavedState runs from onCreateView before any listener is attached, so the setChecked
        // calls below don't open dialogs, write preferences or recompute totals.
        if(savedState != null) {

            currencySymbol = savedState.getCurrencySymbol();
            subtotal = savedState.getSubtotal();

            String additionalChargesJson = savedState.getAdditionalChargesJson();
            if(additionalChargesJson != null){

                try {
                    additionalCharges = new JSONObject(additionalChargesJson);
                    additionalChargesSwitch.setChecked(true);
                } catch (JSONException e) {
                    if(AppUtils.debug) e.printStackTrace();
                }
            }

            double taxSum;
            taxes = savedState.getTaxes();
            // Only type-0 entries are summed here (includeTax false). A sum of 0 turns the tax
            // switch off even when the saved array has entries.
            if (taxes != null && (taxSum = sumAdditionalCharges(false)) > 0) {
                if(!taxSwitch.isChecked()) {
                    taxSwitch.setChecked(true);
                }
                taxAmountText.setText(getString(R.string.tax_amount,numberFormat.format(taxSum)));
            }else {
                taxSwitch.setChecked(false);
                taxAmountText.setText(getString(R.string.tax_add));
            }

            remarks = savedState.getRemarks();
            if (remarks != null ) {
                remarksText.setText(remarks);
                if(!remarksSwitch.isChecked()){
                    remarksSwitch.setChecked(true);
                }
            }else{
                remarks = null;
                remarksText.setText(getString(R.string.remarks_add));
            }

            paymentMode = savedState.getPaymentMode();

            dueDate = savedState.getDueDate();
            invoiceDate = savedState.getInvoiceDate();
            discountPercent = savedState.getDiscountPercent();
            discountType = savedState.getDiscountType();
            discountAmount = savedState.getDiscountAmount();
            // A saved discount of 0 resets the type to percent and both values to 0, whatever the
            // state stored.
            if(discountAmount > 0){
                if(!discountSwitch.isChecked()){
                    discountSwitch.setChecked(true);
                }
            }else{
                discountType = 1;
                discountAmount = 0;
                discountPercent = 0;
            }

            try {
                // A parse failure keeps roundupAmount at its previous value and leaves the switch
                // as it was.
                roundupAmount = numberFormat.parse(savedState.getRoundup()).doubleValue();

                if( roundupAmount != 0 ){
                    roundupText.setText(numberFormat.format(roundupAmount));
                    if(!roundupSwitch.isChecked()) {
                        roundupSwitch.setChecked(true);
                    }
                }else{
                    roundupAmount = 0;
                    roundupText.setText(numberFormat.format(0));
                }

            } catch (ParseException e) {
                if(AppUtils.debug) e.printStackTrace();
            }


            // A stored payment that does not parse restores as no payment.
            paymentInfo = (savedState.getPaymentInfoJson() != null) ? parsePaymentInfo(savedState.getPaymentInfoJson()) : null;


            if(billType == 2){
                dueDateRow.setVisibility(View.GONE);
                todayDateRow.setVisibility(View.VISIBLE);
            }else{
                dueDateRow.setVisibility(View.VISIBLE);
                todayDateRow.setVisibility(View.GONE);
            }

        }else{
            // Without saved state, defaults come from settings. The remarks switch follows its
            // preference except for type 3, and taxes load only while the taxes preference is on.
            // refreshTotals is not called here, so grandTotal stays 0 until setSubtotal or a
            // callback runs.
            currencySymbol = AppUtils.getCurrencySymbol(requireContext());
            // no saved data here
            // load default remarks and tax
            if (prefs.getBoolean(getString(R.string.remarks_key_allow), false) && billType != 3) {
                remarksSwitch.setChecked(true);
            } else {
                remarksSwitch.setChecked(false);
            }


            if(paymentMode != null){

                // Mode "3" shows dueDate on the button. Any other mode shows invoiceDate.
                if(paymentMode.equals("3")){
                    dueDateButton.setText(AppUtils.formatDisplay(dueDate, "dd MMM yyyy"));
                }else{
                    dueDateButton.setText(AppUtils.formatDisplay(invoiceDate, "dd MMM yyyy"));
                }

            }

            if (prefs.getBoolean(getString(R.string.taxes_key_allow), false)) {
                taxes = buildTaxArray();
            }

            // Draws the first discount, charges, tax, remarks and mode texts from these defaults.
            updateDiscountText();
            updateTotalText();
            updateTaxText();
            updateRemarks();
            updatePaymentMode();

        }
    }

    /**
     * Runs inside refreshTotals after grandTotal is recomputed. Type 2 always gets "101".
     * Otherwise the bill counts as paid when the paid amount reaches the total, with both sides
     * rounded to cents when a payment exists. With no payment, ptotal is 0, so a total of 0 or
     * less already gives mode "3".
     */
    private void determinePaymentMode() {

        if(billType == 2){
            paymentMode = "101";
            return;
        }

        double gtotal = grandTotal;
        double ptotal = 0;

        if(paymentInfo != null) {
            ptotal = paymentInfo.getAmountPaid();

            //fix precision check
            try {
                gtotal = numberFormat.parse( numberFormat.format(gtotal)).doubleValue();
                ptotal = numberFormat.parse( numberFormat.format(ptotal)).doubleValue();
            }catch(ParseException exp){}
        }

        if(Double.compare(ptotal,gtotal) >= 0){
            paymentMode = "3";
            // Paid in full with no real due date yet: the payment's date is used, or defaultDate
            // when there is no payment.
            if (dueDate == null || dueDate.equals(getString(R.string.save_adhoc))
                ) {
                dueDate = (paymentInfo != null) ? paymentInfo.getDate() : defaultDate;
            }
        }else{
            // A partial payment leaves dueDate untouched.
            paymentMode = "1";
        }

    }

    /**
     * display remarks amount
     */
    private void updateRemarks() {
        if (remarksSwitch.isChecked()) {
            remarks = prefs.getString(getString(R.string.remarks_key_text), "");
            remarksText.setText(remarks);
        } else {
            remarks = null;
            remarksText.setText(getString(R.string.remarks_add));
        }
    }

    /**
     * Display Sms remaining count
     */
    private void updateSmsStatus() {

        // An active plan with code 9001 shows an unlimited balance and skips counting. Any other
        // active plan shows the remaining and total SMS credits.
        Context context = requireContext();
        int plan = AppUtils.getPlanCode(context);
        boolean hasPlan = AppUtils.hasActiveSubscription(context);

        // Only an active plan with code 9002 checks the switch. After onCreateView this fires the
        // SMS listener when the state changes, and that listener stores the send-SMS flag. Setting
        // the same state again does not fire it, so the nested updateSmsStatus call from the
        // listener ends.
        smsSwitch.setChecked(hasPlan && plan == 9002);

        if (hasPlan) {

            if (plan == 9001) {
                smsStatusText.setText(getString(R.string.sms_balance_unlimited));
                return;
            }

            // Credits are summed across all active purchases. Purchases of 100 and 50 with 30 used
            // in total show a remaining 120 out of 150.
            ArrayList<BillItem> smsPurchases = SmsPurchaseStore.getInstance(context).getActivePurchases();
            int totalCredits = 0;
            int spentCredits = 0;
            for (BillItem purchase : smsPurchases) {
                totalCredits += purchase.getSmsCount();
                spentCredits += purchase.getUsedCount();
            }

            smsStatusText.setText(getString(R.string.sms_balance,
                    totalCredits - spentCredits,
                    totalCredits));


        }else{
            smsStatusText.setText(getString(R.string.sms_balance_sub));
        }

    }

    /**
     * display tax amount
     */
    private void updateTaxText() {

        // Taxes are computed on subtotal minus discount, without additional charges, while
        // baseAmount adds the charges for the grand total.
        double baseTotal = subtotal - discountAmount ;
        if (prefs.getBoolean(getString(R.string.taxes_key_allow), false)) {

            ChargeCalculator calculator = new ChargeCalculator();
            calculator.calculateCharges(baseTotal, taxes);
            double taxTotal = sumAdditionalCharges(true);

            taxSwitch.setChecked(true);
            // The tax total shows up to three decimals. The format goes back to two right after,
            // since every other amount expects two.
            numberFormat.setMaximumFractionDigits(3);
            taxAmountText.setText(getString(R.string.tax_amount, numberFormat.format(taxTotal)));
            numberFormat.setMaximumFractionDigits(2);
        } else {
            taxAmountText.setText(getString(R.string.tax_add));
        }

    }


    /**
     * update the taxes and discount
     */
    private void refreshTotals() {

        updateDiscountText();

        updateTotalText();

        updateTaxText();


        // Example: subtotal 1000, discount 100, charges 50, taxes 90 and roundup 0.40 give
        // 1040.40. Percent (type 0) and flat (type 1) taxes both add to the total.
        grandTotal = baseAmount() + sumAdditionalCharges(true) + roundupAmount;
        // Shows the currency symbol and the new grand total with two decimals.
        summaryText.setText(getString(R.string.bill_summary,currencySymbol != null ? currencySymbol : ""  ,numberFormat.format(grandTotal)));


        refreshPaymentsList();

        determinePaymentMode();


        // Action 2 and a date the user picked keep the stored invoice date, or today when none is
        // stored. Otherwise the date is recomputed from the settings.
        Calendar calendar ;
        if(billAction == 2 || datePicked){
            if(invoiceDate == null) {
                calendar = Calendar.getInstance();
            }else{

                calendar = Calendar.getInstance();
                calendar.setTime(AppUtils.parseDate(invoiceDate));
            }
        }else{
            // computeDueDate starts from defaultDate or today and applies the payment-terms
            // setting.
            calendar = computeDueDate();
        }
        updateDueDate(calendar);

    }


    /**
     * Display Popup to add the additional charges
     */
    private synchronized void showAdditionalChargesDialog(){


        FragmentManager fm = getChildFragmentManager();

        AdditionalChargesDialogFragment scFrag = AdditionalChargesDialogFragment.newInstance(additionalCharges, this);
        scFrag.show(fm,"additional_charges");


    }

    /**
     * Display Popup to add the discount
     */
    private synchronized void showDiscountDialog(){


        FragmentManager fm = getChildFragmentManager();

        DiscountDialogFragment scFrag = DiscountDialogFragment.newInstance(discountType, discountType == 1 ? discountPercent : discountAmount, this);
        scFrag.show(fm,"discount");


    }

    /**
     * will show a date picker dialog
     */
    private void showDatePicker(Calendar c)
    {
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        Context context = getActivity();

        if (AppUtils.isLargeScreen(requireContext())) {

            context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);

        }

        // A picked date sets datePicked, so later refreshTotals calls keep it, and updateDueDate
        // shows it at once. Only year, month and day are set; the time of day stays at the current
        // time.
        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {

                try {


                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, selectedYear);
                    calendar.set(Calendar.MONTH, selectedMonth);
                    calendar.set(Calendar.DAY_OF_MONTH, selectedDay);

                    datePicked = true;
                    updateDueDate(calendar);

                } catch (Exception exp) {
                    if(AppUtils.debug) exp.printStackTrace();
                }

            }
        }, year, month, day);
        dialog.setTitle(getString(R.string.choose_date));

        // For type 2 the earliest selectable moment is one second before now, so today stays
        // pickable and past days do not.
        if( 2 == billType ){
            dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        }

        dialog.show();
    }


    /**
     * Display popup for payments
     */
    private void showPaymentDialog(int position){

        FragmentManager fm = getChildFragmentManager();

        String itemsJson = paymentInfo != null ? paymentInfo.toJson() : null;
        String billNumber = null;
        String description = null;
        String phone = null;
        String email = null;

        if(paymentArgs != null) {
            billNumber = paymentArgs.getBillNumber();
            description = paymentArgs.getDescription();
            CustomerInfo info = paymentArgs.getCustomer();

            if(info != null){
                phone = info.getPhone();
                email = info.getEmail();
            }
        }
        // A new dialog is made on each call and kept in paymentDialog, so onPaymentResult reaches
        // the latest one.
        paymentDialog = new PaymentDialogFragment();
        paymentDialog.configure(position, grandTotal, itemsJson, this, true,phone, email, billNumber, description);
        paymentDialog.show(fm,"payments");

    }

    /**
     * Display popup to add remarks
     */
    private synchronized void showRemarksDialog(){
        FragmentManager fm = getChildFragmentManager();
        RemarksDialogFragment scFrag = RemarksDialogFragment.newInstance(this);
        scFrag.show(fm,"remarks");
    }

    /**
     * Display popup to round up
     */
    private synchronized void showRoundupDialog(){
        FragmentManager fm = getChildFragmentManager();
        RoundupDialogFragment scFrag = RoundupDialogFragment.newInstance(grandTotal,roundupAmount, this);
        scFrag.show(fm,"roundup");
    }

    /**
     * Edit function for Taxes
     */
    private synchronized void showTaxDialog() {


        TaxStore store = TaxStore.getInstance(requireContext());
        ArrayList<Tax> taxList = store.getAll();
        JSONArray selection = new JSONArray();
        for(Tax tax : taxList){
            if(tax.isSelected()){
                selection.put(tax.toJson());
            }
        }

        TaxPickerFragment scFrag = TaxPickerFragment.newInstance(selection, true,this);
        scFrag.show(getParentFragmentManager(),"tax_pager");

    }

    /**
     * Create Payment Add Button
     */
    private void addPaymentButton(){

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.width = getResources().getDimensionPixelSize(R.dimen.payment_button_size);
        // Margins are raw pixels, while the width comes from a dimension resource.
        params.setMargins(10, 20, 10, 20);

        TextView addTextView = new TextView(requireContext());
        addTextView.setLayoutParams(params);
        addTextView.setBackgroundResource(R.drawable.add_payment_background);
        addTextView.setGravity(Gravity.CENTER);
        addTextView.setTextSize(26);
        addTextView.setText("+");

        addTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPaymentDialog(-1);
            }
        });

        paymentsContainer.addView(addTextView);

    }


    /**
     * calculate the sum of additional charges
     * @param includeTax to include the tax or not in the calculation
     * @return the total amount
     */
    private double sumAdditionalCharges(boolean includeTax) {


        // Raised to three digits for the loop and put back to two before returning. The catch
        // block does not return, so the reset also runs after a bad entry.
        numberFormat.setMaximumFractionDigits(3);

        double sum = 0;

        // Entries of type 0 are always counted. Any other type counts only when includeTax is
        // true. A bad entry stops the loop and keeps whatever was summed so far.
        if (taxes != null && taxes.length() > 0) {
            try {
                for (int i = 0; i < taxes.length(); i++) {
                    // Entries {type 0, value "5.00"} and {type 1, value "18.00"} sum to 5.00 when
                    // includeTax is false and 23.00 when it is true. Values are US-format text, so
                    // "1,200.50" reads as 1200.5.
                    JSONObject item = taxes.getJSONObject(i);
                    int taxType = item.getInt("type");
                    if (taxType == 0) {
                        Number val = numberFormat.parse(item.getString("value"));
                        sum += val.doubleValue();
                    }else if(includeTax){
                        Number val = numberFormat.parse(item.getString("value"));
                        sum += val.doubleValue();
                    }
                }
            } catch (JSONException | ParseException e) {
                if(AppUtils.debug) e.printStackTrace();
            }
        }

        numberFormat.setMaximumFractionDigits(2);

        return sum;

    }




    /**
     * Will figure out the due date
     * based on the due date option in the settings
     * @return Calender object
     */
    private Calendar computeDueDate() {

        Calendar calendar;
        // Starts from defaultDate when one is set, otherwise from today.
        if(defaultDate != null) {
            Date d = AppUtils.parseDate(defaultDate);
            calendar = Calendar.getInstance();
            calendar.setTime(d);
        }else{
            calendar = Calendar.getInstance();
        }


        // Option 1 adds the configured day count, with a missing or negative count treated as 0.
        // Option 2 adds getFirstDayOfWeek() + 7 days, which is 8 where the week starts on Sunday
        // (1) and 9 where it starts on Monday (2). Option 3 moves to the month's last day. Any
        // other value, including a missing one (-1), returns invoiceDate when one is set.
        int dueoption = prefs.getInt(getString(R.string.termDaysKey), -1);

        if (dueoption == 1) {

            // days later
            int days = prefs.getInt(getString(R.string.termValuekey),-1);

            if(days <= 0){
                days = 0;
            }

            calendar.add(Calendar.DATE,days);

        } else if (dueoption == 2) {
            calendar.add(Calendar.DATE,calendar.getFirstDayOfWeek() + 7);
        } else if (dueoption == 3) {
            // end of the month
            calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
        }else{

            if(invoiceDate != null){
                calendar.setTime(AppUtils.parseDate(invoiceDate));
            }


        }

        return calendar;

    }

    /**
     * Rebuilds the payment strip from scratch on each refresh: one row per entry in
     * "paymentitems", then the + tile. The balance is grandTotal minus paid and goes negative when
     * overpaid. With no payment info, the paid and balance texts keep their previous values.
     */
    private void refreshPaymentsList() {

        paymentsContainer.removeAllViews();

        double paidTotal = 0;

        if(paymentInfo != null) {
            try {
                String jsonString = paymentInfo.toJson();
                paidTotal = paymentInfo.getAmountPaid();

                paidText.setText(getString(R.string.amount_paid,currencySymbol != null ? currencySymbol : "", numberFormat.format(paidTotal)));
                balanceText.setText(getString(R.string.amount_balance,currencySymbol != null ? currencySymbol : "", numberFormat.format(grandTotal - paidTotal)));

                JSONObject obj = new JSONObject(jsonString);
                JSONArray paymentJSON = obj.getJSONArray("paymentitems");
                addPaymentRows(paymentJSON);
            } catch (JSONException e) {
                // Malformed payment JSON shows a toast, and the + tile is still added below.
                Toast.makeText(requireContext(), getString(R.string.failure_payment_object), Toast.LENGTH_LONG).show();
            }
        }

        addPaymentButton(); // add the + button

    }

    /**
     * fetches the taxes
     * @return tax array
     */
    private JSONArray buildTaxArray() {
        JSONArray array = new JSONArray();
        TaxStore store = TaxStore.getInstance(requireContext());
        ArrayList<Tax> taxList = store.getAll();
        for(Tax tax : taxList){
            if(tax.isSelected()){
                array.put(tax.toJson());
            }
        }
        ChargeCalculator calculator = new ChargeCalculator();
        calculator.calculateCharges(subtotal,array);
        return array;
    }


    /**
     * get the tax base amount
     * @return base amount
     */
    private double baseAmount(){

        return subtotal - discountAmount + additionalChargesTotal;

    }

    /**
     * instance for the class
     * @param type bill type
     * @param action bill action
     * @return a new instance
     */
    public static BillExtrasFragment newInstance(int type, int action, BillExtrasState state){

        Bundle args = new Bundle();
        BillExtrasFragment notesFragment = new BillExtrasFragment();
        args.putInt("action", action);
        args.putInt("type", type);
        args.putSerializable("extra_content", state);
        notesFragment.setArguments(args);
        return notesFragment;

    }


    /**
     * Add the payment entries row wise displaying mode and amount
     * @param array payment items
     */
    private void addPaymentRows(final JSONArray array){

        JSONObject object;

        for(int i=0;i < array.length();i++){

            try {

                final int position = i;
                object = array.getJSONObject(i);
                View row = getLayoutInflater().inflate(R.layout.payment_item_row, null);
                TextView modeText = row.findViewById(R.id.payment_mode_text);
                ImageButton deleteImage = row.findViewById(R.id.delete_image_button);

                // A missing or null "type" shows an empty mode name.
                String modeName = object.isNull("type") ? null : object.getString("type");
                double amount = object.getDouble("amount");

                // Rows with an amount of 0 or less keep their space but hide the delete button.
                if(amount <= 0){
                    deleteImage.setVisibility(View.INVISIBLE);
                }

                modeText.setText(getString(R.string.mode_of_payment_template,
                        currencySymbol != null ? currencySymbol : "",
                        numberFormat.format(amount),
                        modeName != null ? modeName : ""));
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showPaymentDialog(position);
                    }
                });
                deleteImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        paymentInfo.removeItem(position);
                        refreshTotals();
                    }
                });
                paymentsContainer.addView(row);
            } catch (JSONException e) {
            }

        }
    }

    @Override
    public void refreshRemarks() {

        boolean allow = prefs.getBoolean(getString(R.string.remarks_key_allow), false);
        String text = prefs.getString(getString(R.string.remarks_key_text), "");

        if(allow && !text.isEmpty()){


            if(!remarksSwitch.isChecked()){
                remarksSwitch.setChecked(true);
            }else{
                updateRemarks();
            }

        }else{
            remarksSwitch.setChecked(false);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        updateSmsStatus();
    }

    @Override
    public void showMessage(String msg) {
        Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Forwards activity results to the payment dialog
     * @param requestCode request code
     * @param resultCode result code
     * @param data data intent
     */
    public void onPaymentResult(int requestCode, int resultCode, Intent data) {


        if(requestCode == 123
                || requestCode == 2002 ){

            // paymentDialog is assigned in showPaymentDialog, so these codes must arrive after a
            // payment dialog has been opened; a page re-created since finds it by its tag.
            if (paymentDialog == null) {
                paymentDialog = (PaymentDialogFragment) getChildFragmentManager().findFragmentByTag("payments");
            }
            paymentDialog.onPaymentResult(requestCode, resultCode, data);

        }

    }

    /**
     * setter for payment arguments
     * @param paymentArgs payment arguments
     */
    public void setPaymentArgs(PaymentArgs paymentArgs) {
        this.paymentArgs = paymentArgs;
        if(paymentArgs != null){
            setCustomerKey(paymentArgs.getCustomerKey());
        }
    }


    @Override
    public void onTaxesPicked(int action, JSONArray taxes, int mode) {


        if(action == 1){

            this.taxes = taxes;
            refreshTotals();


            TaxStore store = TaxStore.getInstance(requireContext());
            ArrayList<Tax> list = store.getAll();

            // The label lets a match skip the unselect call below and move on to the next stored
            // tax.
            alltax:
            for(Tax tax : list){

                String selectedName = tax.getName();
                String selectedValue = tax.getPercentage();

                if(taxes != null && taxes.length() > 0){
                    for (int i = 0; i < taxes.length(); i++) {
                        try {
                            JSONObject item = taxes.getJSONObject(i);
                            String name = item.isNull("real_name") ? null : item.getString("real_name");
                            String value = numberFormat.format(item.getDouble("percent"));

                            if(name != null && name.equals(selectedName) && selectedValue.equals(value)){
                                store.setSelected(tax.getId(), true);
                                continue alltax;
                            }

                        } catch (JSONException e) {
                            if(AppUtils.debug) e.printStackTrace();
                        }
                    }
                }

                store.setSelected(tax.getId(), false);

            }

        }else{
            taxSwitch.setChecked(false);
        }

    }

    /**
     * Views must exist before this is called. It recomputes with the new subtotal, then reapplies
     * the current discount through onDiscountSaved with action 1. A 10% discount on 200 becomes
     * 20, and a flat amount gets a new percent. That call recomputes totals a second time.
     */
    public void setSubtotal(double subtotal) {
        this.subtotal = subtotal;
        refreshTotals();
        onDiscountSaved(1, discountType, discountType == 1 ? discountPercent : discountAmount, -1);
    }

    /**
     * Email is enabled only for a non-empty customer email, and its checked state then comes from
     * the send-email setting, default true. SMS is enabled only for a non-empty phone, and its
     * checked state is left alone. Both switches are disabled when info is null.
     */
    public void updateCustomerOptions(CustomerInfo info) {

        boolean hasEmail = false;
        boolean hasPhone = false;

        if(info != null){
            String email = info.getEmail();
            String phone = info.getPhone();

            hasEmail = email != null && !email.isEmpty();
            hasPhone = phone != null && !phone.isEmpty();

        }

        if(hasEmail) {
            boolean enableEmail = prefs.getBoolean(getString(R.string.pref_send_email_key), true);
            emailSwitch.setChecked(enableEmail);
            emailSwitch.setEnabled(true);
        }else{
            emailSwitch.setEnabled(false);
        }

        if(hasPhone) {
            smsSwitch.setEnabled(true);
        }else{
            smsSwitch.setEnabled(false);
        }

    }

    @Override
    public void onPaymentSaved(Payment info, String bankName) {

        paymentInfo = info;

        if(info != null ){
            dueDate = info.getDate();
        }

        prefs.putString(getString(R.string.bank_name_key), bankName);

        refreshTotals();

    }

    @Override
    public void onAdditionalChargesSaved(int action, JSONObject object) {

        if(action == 1){
            this.additionalCharges = object;
        }else{
            this.additionalCharges = null;
            additionalChargesSwitch.setChecked(false);
        }

        refreshTotals();

    }

    @Override
    public void onDiscountSaved(int action, int type, double value, int target) {

        if(action == 0){
            discountType = type;
            discountAmount = value;
            discountPercent = value;
            discountSwitch.setChecked(false);
        }else if(action == 1){
            discountType = type;
            if( discountType == 1 ){
                discountPercent = value;
                discountAmount = subtotal * value / 100;
            }else if( discountType == 2 ){
                discountAmount = value;
                discountPercent = subtotal > 0 ? ( value * 100 / subtotal ) : 0;
            }
        }

        refreshTotals();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            billType = args.getInt("type", 1);
            billAction = args.getInt("action", 1);
            savedState = (BillExtrasState) args.getSerializable("extra_content");
        }

        prefs = SettingsStore.getInstance(requireContext());

    }

    /**
     * Android re-creates fragments through a public no-argument constructor. This one fixes the
     * shared format at exactly two decimals with HALF_UP, which roundToCents and the stored
     * roundup text rely on.
     */
    public BillExtrasFragment() {
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

    @Override
    public void onPaymentSavedAndGenerate(Payment info, String bankName) {

        paymentInfo = info;

        if(info != null ){
            dueDate = info.getDate();
        }

        prefs.putString(getString(R.string.bank_name_key), bankName);

        refreshTotals();

        // The host is cast to GenerateBillActivity only when isAdded() is true.
        if(isAdded()) {
            GenerateBillActivity activity = (GenerateBillActivity) getActivity();
            if (activity != null) {
                activity.generateBill();
            }
        }

        Toast.makeText(requireContext(), getString(R.string.information_saved), Toast.LENGTH_SHORT).show();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.bill_extras_area, container, false);

        taxSwitch = view.findViewById(R.id.tax_switch);
        taxRow = view.findViewById(R.id.tax_row);
        taxAmountText = view.findViewById(R.id.tax_amount_text);

        remarksSwitch = view.findViewById(R.id.remarks_switch);
        remarksRow = view.findViewById(R.id.remarks_row);
        remarksText = view.findViewById(R.id.remarks_text);

        smsSwitch = view.findViewById(R.id.sms_notification_switch);
        smsRow = view.findViewById(R.id.sms_notification_row);
        emailRow = view.findViewById(R.id.email_notification_row);
        emailSwitch = view.findViewById(R.id.email_notification_switch);
        smsStatusText = view.findViewById(R.id.sms_notification_text);
        summaryText = view.findViewById(R.id.paying_amount_text);
        dueDateButton = view.findViewById(R.id.pay_date_button);


        roundupSwitch = view.findViewById(R.id.roundup_switch);
        roundupText = view.findViewById(R.id.roundup_amount_text);
        roundupRow = view.findViewById(R.id.roundup_row);


        discountSwitch = view.findViewById(R.id.discount_switch);
        discountText = view.findViewById(R.id.discount_amount_text);
        discountRow = view.findViewById(R.id.discount_row);


        additionalChargesSwitch = view.findViewById(R.id.charges_switch);
        additionalChargesText = view.findViewById(R.id.charges_amount_text);
        additionalChargesRow = view.findViewById(R.id.charges_row);

        dueDateRow = view.findViewById(R.id.due_row);
        todayDateRow = view.findViewById(R.id.today_row);
        invoiceDateText = view.findViewById(R.id.invoice_date_text);
        extrasRow = view.findViewById(R.id.extras_row);
        paymentsContainer = view.findViewById(R.id.payments_container);
        paidText = view.findViewById(R.id.paid_text);
        balanceText = view.findViewById(R.id.balance_text);
        statusText = view.findViewById(R.id.status_text);

        loadSavedState();

        // The SMS row shows only when AppUtils reports SMS as enabled.
        if (AppUtils.isSmsEnabled(requireContext())) {
            smsRow.setVisibility(View.VISIBLE);
        }else{
            smsRow.setVisibility(View.GONE);
        }


        // Stores the taxes preference. Turning it on opens the picker while resumed; turning it
        // off drops the taxes. Both paths recompute.
        taxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                prefs.putBoolean(getString(R.string.taxes_key_allow), b);
                if (b) {
                    if(isResumed()){
                        showTaxDialog();
                    }
                } else {
                    taxes = null;
                }

                refreshTotals();

            }
        });

        // Rows reopen their dialog only while their switch is on, and the same holds for the other
        // rows below.
        taxRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(taxSwitch.isChecked()) {
                    showTaxDialog();
                }
            }
        });

        // Stores the remarks preference but never calls refreshTotals, since remarks enter no
        // amount.
        remarksSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                prefs.putBoolean(getString(R.string.remarks_key_allow), b);
                if (b) {
                    updateRemarks();
                    if(isResumed()) {
                        showRemarksDialog();
                    }
                } else {
                    remarks = null;
                    remarksText.setText(getString(R.string.remarks_add));
                }
            }
        });

        remarksRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(remarksSwitch.isChecked()) {
                    showRemarksDialog();
                }
            }
        });

        smsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                Context context = requireContext();
                int type = AppUtils.getPlanCode(context);
                boolean smsPlan = type == 9002;

                if(b) {
                    //check the plan
                    if (!smsPlan) {
                        // Without the SMS plan (9002) the switch is turned back off and
                        // SmsSubscriptionActivity is opened. REORDER_TO_FRONT brings an existing instance forward instead
                        // of stacking a new one.
                        smsSwitch.setChecked(false);
                        Intent subIntent = new Intent(context, SmsSubscriptionActivity.class);
                        subIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(subIntent);
                        return;
                    }
                    else{
                        // The send-SMS flag lives in PreferenceStore, not in the SettingsStore
                        // held in prefs.
                        PreferenceStore.getInstance(context).putBoolean(getString(R.string.pref_send_sms_key), true);
                    }
                }
                else {
                    PreferenceStore.getInstance(context).putBoolean(getString(R.string.pref_send_sms_key), false);
                    // Turning SMS off returns before updateSmsStatus, so the balance text keeps
                    // its last value.
                    return;
                }

                updateSmsStatus();

            }
        });

        // Off resets the roundup to 0. On keeps the old value until the dialog answers.
        roundupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    if(isResumed()) {
                        showRoundupDialog();
                    }
                }else{
                    roundupAmount = 0;
                    roundupText.setText(numberFormat.format(roundupAmount));
                }
                refreshTotals();
            }
        });

        roundupRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(roundupSwitch.isChecked()) {
                    showRoundupDialog();
                }
            }
        });

        // Off resets the discount to 0 with the percent type. On keeps the old values until the
        // dialog answers.
        discountSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    if(isResumed()) {
                        showDiscountDialog();
                    }
                }else{
                    discountAmount = 0;
                    discountPercent = 0;
                    discountType = 1;
                } 

                refreshTotals();

            }
        });


        discountRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(discountSwitch.isChecked()) {
                    showDiscountDialog();
                }

            }
        });

        // Off drops the charges object, so updateTotalText sets the charges total back to 0.
        additionalChargesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    if(isResumed()) {
                        showAdditionalChargesDialog();
                    }
                }else{
                    additionalCharges = null;
                }

                refreshTotals();

            }
        });


        additionalChargesRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(additionalChargesSwitch.isChecked()) {
                    showAdditionalChargesDialog();
                }

            }
        });

        // Only stores the send-email preference. It has no effect on totals.
        emailSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                prefs.putBoolean(getString(R.string.pref_send_email_key), b);
            }
        });

        // Tapping the row while the switch is disabled, meaning the customer has no email,
        // explains why with a toast.
        emailRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!emailSwitch.isEnabled()){
                    Toast.makeText(requireContext(),getString(R.string.error_email_enabled), Toast.LENGTH_LONG).show();
                }
            }
        });

        smsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!smsSwitch.isEnabled()){
                    //means no mobile number
                    Toast.makeText(requireContext(),getString(R.string.error_sms_enabled), Toast.LENGTH_LONG).show();
                }
            }
        });

        // The picker opens at the computed due date, not at the date currently shown.
        dueDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Calendar dueDate = computeDueDate();
                showDatePicker(dueDate);

            }
        });

        // The invoice-date row opens the picker at today.
        todayDateRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Calendar today = Calendar.getInstance();
                showDatePicker(today);

            }
        });

        return view;
    }

    @Override
    public void onRoundupSaved(int action, double value) {


        if(action == 1){
            roundupAmount = value;
            roundupText.setText(numberFormat.format(roundupAmount));
        }else if(action == 0){
            roundupAmount = value;
            roundupSwitch.setChecked(false);
        }else{
            return;
        }

        refreshTotals();

    }

    /**
     * Builds the changed object
     * @return fully baked object
     */
    public BillExtrasState buildExtras(){

        // Calls update on the state object passed in through newInstance when there is one;
        // otherwise it builds a new state and keeps it for later calls. Roundup is saved as
        // numberFormat text, which loadSavedState parses back.
        if(savedState != null) {
            savedState.update(
                    taxes,
                    remarks,
                    extraNote,
                    paymentMode,
                    dueDate,
                    invoiceDate,
                    discountAmount,
                    discountType,
                    discountPercent,
                    numberFormat.format(roundupAmount),
                    grandTotal,
                    paymentInfo != null ? paymentInfo.toJson() : null,
                    additionalCharges == null ? null : additionalCharges.toString(),
                    currencySymbol
            );

        }else{

            savedState = new BillExtrasState(
                    taxes,
                    remarks,
                    extraNote,
                    paymentMode,
                    dueDate,
                    invoiceDate,
                    discountAmount,
                    discountType,
                    discountPercent,
                    numberFormat.format(roundupAmount),
                    grandTotal,
                    paymentInfo != null ? paymentInfo.toJson() : null,
                    additionalCharges == null ? null : additionalCharges.toString(),
                    currencySymbol
            );

        }

        return savedState;
    }

    @Override
    public void onTaxChanged(int action) {
        if(action == 1) {
            refreshTotals();
        }
    }


}
