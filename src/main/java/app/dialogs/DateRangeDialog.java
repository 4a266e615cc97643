/*
 * Lets the user choose either a start and end date or no dates, plus one customer or "All", and
 * then opens a report screen chosen by the mode passed in newInstance. Dates are kept in two
 * forms: dd-MMM-yyyy in the fields, and yyyy-MM-dd HH:mm:ss strings in startDate and endDate,
 * which are sent as extras. The date buttons, the radio group and restoreSavedDates all write
 * these same fields. onCreateView must create reportAdapter before loadCustomerList runs, and must
 * load the list before selectSavedCustomer.
 */
package app.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import app.invoice.CustomerInfo;
import app.storage.CustomerRepository;
import app.storage.SettingsStore;
import app.util.AppUtils;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.Gstr3bReportActivity;
import com.lorverex.billsapp.activities.ReportsActivity;
import com.lorverex.billsapp.activities.ViewInventoryReportActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Objects;

public class DateRangeDialog extends DialogFragment {

    /**
     * Set in onCreate, but showDatePicker may replace it with a Holo-themed wrapper; the spinner
     * adapter inflates its rows with whatever value it holds.
     */
    private Context context;

    private EditText startDateField;
    private EditText endDateField;
    private ImageButton startDateButton;
    private ImageButton endDateButton;
    private RadioButton customDateRadio;
    private RadioButton noDateRadio;

    private Spinner reportSpinner;
    /**
     * Stays -1 when no arguments are given, which falls to the default branch on OK and closes the
     * dialog without opening a screen.
     */
    private int mode = -1;
    /**
     * Held as yyyy-MM-dd HH:mm:ss: a picked start gets 00:00:00 and an end gets 23:59:59, so the
     * range covers whole days. Null means unset.
     */
    private String startDate;
    private String endDate;
    /**
     * Starts from the argument and then follows the spinner selection; the "All" entry has a null
     * token, so choosing it clears this.
     */
    private String customerToken;
    /**
     * Read directly by ReportSpinnerAdapter, so reassigning it is enough for the adapter to see
     * new data once notifyDataSetChanged runs.
     */
    private ArrayList reportItems = new ArrayList();

    private void hideKeyboard(View v) {
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getContext()).getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Both values go into the arguments Bundle and are read back in onCreate.
     */
    public static DateRangeDialog newInstance(int mode, String customerToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("mode", mode);
        bundle.putString("customer_token", customerToken);
        DateRangeDialog dialog = new DateRangeDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * The repository returns a new list that replaces the field, and "All" is always appended
     * last. For example, two stored customers give three rows, with "All" at index 2.
     * reportAdapter must already exist.
     */
    private void loadCustomerList() {
        reportItems.clear();

        reportItems = CustomerRepository.getInstance(context).getAll();

        // Last entry stands for all customers
        reportItems.add(new CustomerInfo(null, null,
                "All", null, 1));

        reportAdapter.notifyDataSetChanged();
    }

    /**
     * Defaults to the last index, the "All" row. When a token is given, the loop leaves position
     * on the matching row or, with no match, on the last row, so an unknown token also selects
     * "All". For example, with [A, B, All] and B's token the position is 1, and with an unknown
     * token it is 2.
     */
    private void selectSavedCustomer() {

        int selectedPosition = reportItems.size() - 1;

        if (customerToken != null) {

            int position = -1;

            for (Iterator iterator =
                 reportItems.iterator(); iterator.hasNext(); ) {

                // Incremented before next(), so position is the index of the item being checked.
                position++;

                CustomerInfo customerInfo = (CustomerInfo) iterator.next();

                String currentToken = customerInfo.getToken();

                if (customerToken.equals(currentToken)) {
                    break;
                }
            }

            // Would only be reached with an empty list, which loadCustomerList prevents by always
            // adding "All".
            if (position < 0) {
                return;
            } else {
                selectedPosition = position;
            }
        }

        reportSpinner.setSelection(selectedPosition);
    }

    /**
     * Acts only when a start date was saved under the reportsActivityReportsFromDate key. The
     * saved value is used as startDate as is, and the end becomes today at 23:59:59.
     */
    private void restoreSavedDates() {
        String from = SettingsStore.getInstance(getContext())
                .getString(getString(R.string.reportsActivityReportsFromDate), null);

        if (from != null) {

            // Today with the time set to 23:59:59.000, so the end is inclusive of today.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 0);

            startDateField.setText(
                    AppUtils.formatDisplay(from, "dd-MMM-yyyy"));
            endDateField.setText(
                    AppUtils.formatDate(calendar.getTime(), "dd-MMM-yyyy"));

            startDate = from;
            endDate = AppUtils.formatDate(calendar.getTime(),
                    "yyyy-MM-dd HH:mm:ss");

            // Checking the radio fires the group listener, which calls this method again. By then
            // the radio is already checked, so the second call does not reach this line again.
            if (!customDateRadio.isChecked()) {
                customDateRadio.setChecked(true);
            }
        }
    }

    /**
     * An argument of 1 sets the start date; any other value sets the end date. The picker opens on
     * today, and cancelling it clears only the chosen side.
     */
    private void showDatePicker(final int which) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // On devices where AppUtils asks for it, the shared context field is replaced with a
        // Holo-themed wrapper, so the change persists after this call.
        if (AppUtils.needsHoloDatePicker()) {
            context = new ContextThemeWrapper(getContext(),
                    android.R.style.Theme_Holo_Light_Dialog);
        }

        DatePickerDialog datePicker = new DatePickerDialog(context,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int month, int dayOfMonth) {
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    // The DatePicker month is zero-based like Calendar.MONTH, so it is set without
                    // adjustment. Hour, minute and second are still the current time at this
                    // point.
                    calendar.set(Calendar.MILLISECOND, 0);

                    // Start date begins the day, end date closes it
                    if (which == 1) {
                        startDateField.setText(AppUtils.formatDate(calendar.getTime(),
                                "dd-MMM-yyyy"));
                        // The display text is set first, but it shows only the day, so the time
                        // reset only affects the stored string.
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        startDate = AppUtils.formatDate(calendar.getTime(),
                                "yyyy-MM-dd HH:mm:ss");
                    }

                    else {
                        endDateField.setText(AppUtils.formatDate(calendar.getTime(),
                                "dd-MMM-yyyy"));
                        // Closing the end day at 23:59:59 means records from that whole day fall
                        // inside the range.
                        calendar.set(Calendar.HOUR_OF_DAY, 23);
                        calendar.set(Calendar.MINUTE, 59);
                        calendar.set(Calendar.SECOND, 59);
                        endDate = AppUtils.formatDate(calendar.getTime(),
                                "yyyy-MM-dd HH:mm:ss");
                    }
                } catch (Exception e) {
                    if (AppUtils.DEBUG)
                        e.printStackTrace();
                }
                    }
                }, year, month, day);

        datePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (which == 1) {
                    startDateField.setText("");
                    startDate = null;
                }

                else {
                    endDateField.setText("");
                    endDate = null;
                }
            }
        });

        // Dates after now cannot be picked, for either start or end.
        datePicker.getDatePicker().setMaxDate(System.currentTimeMillis());
        datePicker.setTitle(getString(R.string.splash_sync_new_account_set_business_date));
        datePicker.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        if (arguments != null) {
            // Missing keys fall back to mode -1 and a null token.
            mode = arguments.getInt("mode", -1);
            customerToken = arguments.getString("customer_token", null);
        }

        // Cached here for use in the adapter and picker once the fragment has a context.
        context = getContext();
    }

    ReportSpinnerAdapter reportAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.date_range_dialog, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.action_select_date_range));

        // Unlike CodeLookupDialog, this does not check for a null dialog, so it relies on the
        // fragment being shown as a dialog.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        getDialog().getWindow().setSoftInputMode(WindowManager
                .LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        startDateField  = view.findViewById(R.id.reportStartDate);
        endDateField    = view.findViewById(R.id.reportEndDate);
        startDateButton = view.findViewById(R.id.reportStartDateButton);
        endDateButton   = view.findViewById(R.id.reportEndDateButton);
        customDateRadio = view.findViewById(R.id.reportCustomDatesLayoutRadioButton);
        noDateRadio     = view.findViewById(R.id.reportNoDatesLayoutRadioButton);

        RadioGroup gstSelectDateLayoutRadioGroup =
                view.findViewById(R.id.gstSelectDateLayoutRadioGroup);

        reportSpinner = view.findViewById(R.id.reportReportSpinner);

        reportAdapter = new ReportSpinnerAdapter(context);
        reportAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reportSpinner.setAdapter(reportAdapter);

        Button okButton = view.findViewById(R.id.reportOkButton);
        Button cancelButton = view.findViewById(R.id.reportCancelButton);

        reportSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CustomerInfo customerInfo = (CustomerInfo) reportItems.get(position);
                // Keeps the token in step with the spinner; the "All" row sets it to null, so no
                // customer extra is sent.
                customerToken = customerInfo.getToken();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        startDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking a date always switches to custom dates, and the radio listener then
                // restores the saved dates before the picker result overwrites one side.
                customDateRadio.setChecked(true);
                hideKeyboard(v);
                showDatePicker(1);
            }
        });

        endDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDateRadio.setChecked(true);
                hideKeyboard(v);
                showDatePicker(2);
            }
        });

        gstSelectDateLayoutRadioGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Choosing "no dates" clears both forms of both dates; choosing custom restores
                // the saved range if one exists.
                int currentId = group.getCheckedRadioButtonId();
                if (currentId == noDateRadio.getId()) {
                    startDateField.setText("");
                    endDateField.setText("");
                    startDate = null;
                    endDate = null;
                }
                else if (currentId == customDateRadio.getId()) {

                    restoreSavedDates();
                }
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String toastMsg = null;

                // With custom dates, both must be set, and the start is checked first. Otherwise
                // the dates are forced to null so that no range is sent.
                if (customDateRadio.isChecked()) {
                    if (startDate == null || startDate.isEmpty()) {
                        toastMsg = getString(R.string.invalidStartDate);
                    } else if (endDate == null || endDate.isEmpty()) {
                        toastMsg = getString(R.string.invalidEndDate);
                    }

                    if (toastMsg != null) {
                        Toast.makeText(getContext(), toastMsg,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                else {
                    startDate = endDate = null;
                }

                Intent intent = null;
                // Modes 0 to 8, 13 to 17 and 33 open ReportsActivity with the mode and an optional
                // customer. Mode 32 opens the GSTR-3B screen without them. Mode 18 sends its own
                // extras and returns early. Any other mode just closes the dialog.
                switch (mode) {
                    // Modes shown by the general reports screen
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 33:
                        intent = new Intent(getContext(), ReportsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                        if (customerToken != null) {
                            intent.putExtra(ReportsActivity.EXTRA_CUSTOMER_TOKEN, customerToken);
                        }

                        intent.putExtra(ReportsActivity.EXTRA_MODE, mode);
                        break;
                    // Only the dates reach this screen, through the ReportsActivity extra keys
                    // added after the switch.
                    case 32:
                        intent = new Intent(getContext(), Gstr3bReportActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        break;

                    case 18: {
                        intent = new Intent(getContext(), ViewInventoryReportActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra(ViewInventoryReportActivity.EXTRA_START_DATE, startDate);
                        intent.putExtra(ViewInventoryReportActivity.EXTRA_END_DATE, endDate);
                        // The inventory screen takes its dates under its own keys, with a fixed
                        // report type of 2, and it never receives the customer.
                        intent.putExtra(ViewInventoryReportActivity.EXTRA_REPORT_TYPE, 2);

                        startActivity(intent);
                        dismiss();

                        return;
                    }

                    default:
                        dismiss();

                        return;
                }

                // Reached only from the ReportsActivity and GSTR-3B cases; null dates are sent
                // when "no dates" was chosen.
                intent.putExtra(ReportsActivity.EXTRA_START_DATE, startDate);
                intent.putExtra(ReportsActivity.EXTRA_END_DATE, endDate);

                startActivity(intent);
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // restoreSavedDates may check the custom radio, whose listener is already attached at this
        // point; the customer list is loaded before the saved customer is selected by position.
        restoreSavedDates();
        loadCustomerList();
        selectSavedCustomer();

        return view;
    }

    /**
     * The adapter keeps no items of its own: the count and rows come from the dialog's
     * reportItems, and each row shows the customer's name.
     */
    private class ReportSpinnerAdapter extends ArrayAdapter {
        public ReportSpinnerAdapter(Context context) {
            super(context, R.layout.report_spinner_item);
        }

        @Override
        public int getCount() {
            // Overridden because the ArrayAdapter's internal list is never filled.
            return DateRangeDialog.this.reportItems.size();
        }

        @NonNull
        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            // Reuses a recycled row when given one and inflates a new row only when none is
            // passed.
            if (convertView == null) {
                LayoutInflater inflater =
                        LayoutInflater.from(DateRangeDialog.this.context);
                convertView = inflater.inflate(R.layout.report_spinner_item, parent, false);
            }

            TextView textView = convertView.findViewById(R.id.report_spinner_text);

            CustomerInfo customerInfo =
                    (CustomerInfo) DateRangeDialog.this.reportItems.get(position);
            textView.setText(customerInfo.getName());

            return convertView;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater =
                        LayoutInflater.from(DateRangeDialog.this.context);
                convertView = inflater.inflate(R.layout.report_spinner_item, parent, false);
            }

            TextView textView = convertView.findViewById(R.id.report_spinner_text);

            CustomerInfo customerInfo =
                    (CustomerInfo) DateRangeDialog.this.reportItems.get(position);
            textView.setText(customerInfo.getName());

            return convertView;
        }
    }
}
