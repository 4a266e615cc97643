/*
 * onCreate gathers the bill's starting state from the intent extras. A saved bill row is reloaded
 * by open() with its lines, extras, number and date; otherwise an order's lines, the customer by
 * object or token, and a number from the default prefix and the local bill count are used. The two
 * pager pages get this state through newInstance, and instantiateItem keeps references to the
 * fragment instances the pager actually uses. generateBill reads both pages back, writes the whole
 * bill as a JSON detail string plus summary fields, saves it, marks SMS and e-mail delivery as
 * pending, starts the upload sync and opens the saved bill. open() reads the detail keys that
 * generateBill writes, so a key renamed in one must change in the other.
 */
package com.lorverex.billsapp.activities;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.fragments.BillExtrasFragment;
import com.lorverex.billsapp.fragments.BillItemsFragment;
import com.lorverex.billsapp.services.SendSMSService;
import com.lorverex.billsapp.services.SyncDataService;
import com.lorverex.billsapp.storage.ReminderStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.account.PreferenceStore;
import app.invoice.Bill;
import app.invoice.BillExtrasState;
import app.invoice.BillLineItem;
import app.invoice.CustomerChangeEvent;
import app.invoice.CustomerInfo;
import app.invoice.Order;
import app.invoice.PaymentArgs;
import app.invoice.Profile;
import app.storage.BillDatabase;
import app.storage.CustomerRepository;
import app.storage.DatabaseHelper;
import app.storage.DeliveryStatusStore;
import app.storage.EventRepository;
import app.storage.OrderStore;
import app.storage.ProfileStore;
import app.storage.SettingsStore;
import app.util.AppUtils;
import base.BaseActivity;
import invoice.ReportDialogFactory;

/**
 * Makes a bill: an invoice (extra "type" 1), an estimate (2) or a purchase (3), on two pages, its
 * lines and its extras (taxes, discount, charges, round-up, payments, dates, SMS and e-mail).
 * Extras: "customertoken" or "recipient" (a CustomerInfo) for the customer, "order_token" for the
 * order it is made from (its lines start the bill; the saved bill is linked to it), "_id" for a saved
 * bill to change. Saving keeps the bill in BillDatabase and
 * queues its upload (generatebill6, or updatebill4 for a bill the server has).
 */
public class GenerateBillActivity extends BaseActivity {
    /**
     * From the "type" extra; open() replaces it with the saved detail's "billtype".
     */
    private int billType;
    /**
     * Passed to the extras page: 1 for a new bill, 2 once open() has loaded a saved bill's detail.
     */
    private int action = 1;
    /**
     * The stored bill being changed; on save its row id, token and generator id are reused.
     */
    private Bill savedBill;
    private String customerToken;
    private CustomerInfo customer;
    private String orderToken;
    private String date;
    private String billNumber;
    /**
     * Starting lines for the items page; null when neither a saved bill nor an order supplies
     * them.
     */
    private ReportDialogFactory lines;
    /**
     * Extras of a saved bill, or null for a new one.
     */
    private BillExtrasState extras;
    private PaymentArgs paymentArgs;
    /**
     * Both page references are set in instantiateItem, not in getItem.
     */
    private BillItemsFragment itemsPage;
    private BillExtrasFragment extrasPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_bill);
        Intent intent = getIntent();
        billType = intent.getIntExtra("type", 1);
        customerToken = intent.getStringExtra("customertoken");
        customer = (CustomerInfo) intent.getSerializableExtra("recipient");
        orderToken = intent.getStringExtra("order_token");
        // Defaults to now; open() replaces it with the saved bill's date.
        date = AppUtils.now();
        String rowId = intent.getStringExtra("_id");
        // An id that finds no bill leaves the screen making a new bill.
        if (rowId != null) {
            savedBill = BillDatabase.getInstance(this).findBill(rowId, false);
            if (savedBill != null) {
                open(savedBill);
            }
        }
        // The order is read only when open() gave no lines, so a saved bill made from an order
        // keeps its own edited lines.
        Order order = orderToken != null && lines == null ? OrderStore.getInstance(this).getOrder(orderToken) : null;
        if (order != null && order.getItems() != null) {
            ArrayList<BillLineItem> items = new ArrayList<>();
            for (int i = 0; i < order.getItems().length(); i++) {
                items.add(BillLineItem.fromJson(order.getItems().optJSONObject(i)));
            }
            lines = new ReportDialogFactory(items, order.getSubtotal());
        }
        // A CustomerInfo passed in wins over looking up the token.
        if (customer == null && customerToken != null) {
            customer = CustomerRepository.getInstance(this).findByToken(customerToken);
        }
        // open() sets the number, so only new bills get one here. With prefix "INV" and 41 rows in
        // bill_info this gives "INV42"; with no prefix it gives "42".
        if (billNumber == null) {
            long count = DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(this).getReadableDatabase(),
                    "bill_info");
            String prefix = AppUtils.getDefaultPrefix(this);
            billNumber = (prefix != null ? prefix : "") + (count + 1);
        }
        // Built after the number and date are settled, so the payment dialog sees the final
        // values.
        paymentArgs = new PaymentArgs(billNumber, null, customer, date);
        final boolean inventory = SettingsStore.getInstance(this)
                .getBoolean(getString(R.string.pref_key_inventory_all), false);

        ViewPager pager = findViewById(R.id.bill_pager);
        // Only the page on screen is resumed; the other stays started.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // newInstance gets the values as they are when the page is first made.
                return position == 0 ? BillItemsFragment.newInstance(billType, lines, rowId, inventory)
                        : BillExtrasFragment.newInstance(billType, action, extras);
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // the pages restored after a re-creation are the ones kept, not new ones
                Fragment page = (Fragment) super.instantiateItem(container, position);
                if (position == 0) {
                    itemsPage = (BillItemsFragment) page;
                } else {
                    extrasPage = (BillExtrasFragment) page;
                    // The payment args are handed to every instance, restored ones included, since
                    // newInstance does not carry them.
                    extrasPage.setPaymentArgs(paymentArgs);
                }
                return page;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.tab_bill_items : R.string.tab_bill_extras);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Opening the extras page pushes the current lines' total and customer to it.
                if (position == 1) {
                    showExtras();
                }
            }
        });
        ((TabLayout) findViewById(R.id.bill_tabs)).setupWithViewPager(pager);
        findViewById(R.id.save_bill_button).setOnClickListener(v -> generateBill());
    }

    /** The extras page follows the lines' total and the customer's phone and e-mail. */
    private void showExtras() {
        // Uses both page references, which instantiateItem fills.
        extrasPage.setSubtotal(itemsPage.getTotal());
        extrasPage.updateCustomerOptions(customer);
    }

    /** The saved bill's lines and extras, as generateBill wrote its detail. */
    private void open(Bill bill) {
        try {
            // On a parse error, lines and extras stay unset and action stays 1, but the customer,
            // date and number below are still taken from the bill.
            JSONObject detail = new JSONObject(bill.getDetail());
            billType = detail.optInt("billtype", billType);
            ArrayList<BillLineItem> items = new ArrayList<>();
            JSONArray rows = detail.optJSONArray("items");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                items.add(BillLineItem.fromJson(rows.getJSONObject(i)));
            }
            // The subtotal is 0 when the detail has none.
            lines = new ReportDialogFactory(items, detail.optDouble("subtotal", 0));
            JSONObject discount = detail.optJSONObject("discount");
            JSONObject charges = detail.optJSONObject("charges");
            // A missing discount counts as type 1 with zero amount and percent; a missing round-up
            // as "0".
            extras = new BillExtrasState(detail.optJSONArray("taxes"), detail.optString("remarks", null), null,
                    bill.getStatus(), detail.optString("duedate", null), detail.optString("invoicedate", null),
                    discount != null ? discount.optDouble("amount", 0) : 0,
                    discount != null ? discount.optInt("type", 1) : 1,
                    discount != null ? discount.optDouble("percent", 0) : 0, detail.optString("roundup", "0"),
                    bill.getTotal(), bill.getPayments(), charges != null ? charges.toString() : null,
                    detail.optString("currency", null));
            // The subtotal is recomputed from the loaded lines rather than taken from the stored
            // value.
            extras.setSubtotal(lines.getTotalAmount());
            action = 2;
        } catch (JSONException e) {
            if (AppUtils.DEBUG) e.printStackTrace();
        }
        customerToken = bill.getCustomerToken();
        date = bill.getDate();
        billNumber = bill.getBillNumber();
    }

    /**
     * Saves the bill and queues its upload (a bill without lines is refused), then shows the saved
     * bill. The extras page calls it on "save & generate" in its payment dialog.
     */
    public void generateBill() {
        // Copies the items page's current lines.
        ArrayList<BillLineItem> items = new ArrayList<BillLineItem>(itemsPage.getBill().getItems());
        if (items.isEmpty()) {
            Toast.makeText(this, R.string.error_no_items, Toast.LENGTH_LONG).show();
            return;
        }
        // Refreshes the extras page with the latest total and customer before its state is read.
        showExtras();
        BillExtrasState state = extrasPage.buildExtras();
        // The subtotal comes from the items page, set after buildExtras.
        state.setSubtotal(itemsPage.getTotal());
        ArrayList<String> names = new ArrayList<>();
        JSONObject detail = new JSONObject();
        try {
            JSONArray rows = new JSONArray();
            for (BillLineItem item : items) {
                rows.put(item.toJson());
                names.add(item.getName());
            }
            // org.json's put with a null value leaves that key out, e.g. "charges" when there are
            // none or "order_token" for a bill not made from an order.
            detail.put("billtype", billType).put("items", rows).put("subtotal", state.getSubtotal())
                    .put("taxes", state.getTaxes()).put("remarks", state.getRemarks())
                    .put("duedate", state.getDueDate()).put("invoicedate", state.getInvoiceDate())
                    .put("discount", new JSONObject().put("amount", state.getDiscountAmount())
                            .put("type", state.getDiscountType()).put("percent", state.getDiscountPercent()))
                    .put("roundup", state.getRoundup()).put("total", state.getGrandTotal())
                    .put("charges", state.getAdditionalChargesJson() != null
                            ? new JSONObject(state.getAdditionalChargesJson()) : null)
                    .put("currency", state.getCurrencySymbol()).put("order_token", orderToken);
            // Payer details are written only when a customer is known.
            if (customer != null) {
                detail.put("payerdetails", new JSONArray().put(new JSONObject().put("name", customer.getName())
                        .put("phone", customer.getPhone()).put("email", customer.getEmail())));
            }
        } catch (JSONException e) {
            // A JSON error here still saves the bill with whatever detail was filled so far.
            if (AppUtils.DEBUG) e.printStackTrace();
        }
        // Payment mode "3" counts as paid, and only then is state.getDueDate() passed to Bill.
        boolean paid = "3".equals(state.getPaymentMode());
        // An edit keeps the bill token; a new bill gets a generated one.
        String token = savedBill != null ? savedBill.getBillToken() : AppUtils.generateId();
        // The description is the line names joined by ", ". The type field is "2" for an estimate,
        // "1" for a purchase and "0" for an invoice, e.g. billType 3 gives "1".
        Bill bill = new Bill(token, TextUtils.join(", ", names), date, String.valueOf(state.getGrandTotal()),
                state.getInvoiceDate(), state.getPaymentMode(), detail.toString(), paid ? state.getDueDate() : null,
                billNumber, null, billType == 2 ? "2" : billType == 3 ? "1" : "0", null, customerToken, null,
                String.valueOf(billType), savedBill != null ? savedBill.getGeneratorId() : AppUtils.generateId(),
                AppUtils.now(), state.getPaymentInfoJson(), true, profileDetail(), formatDetail(), customerToken);
        BillDatabase bills = BillDatabase.getInstance(this);
        // Kind 2 only for a saved bill that already has a server token; it goes to
        // DeliveryStatusStore with the delivery flags.
        int kind = savedBill != null && savedBill.getServerToken() != null ? 2 : 1;
        if (savedBill != null) {
            // An edit gives saveLocalBill the existing row id.
            bill.setId(savedBill.getId());
        }
        String id = bills.saveLocalBill(bill);
        // Links the order to this bill's token.
        if (orderToken != null) {
            OrderStore.getInstance(this).setBillToken(orderToken, token);
        }
        // SMS needs a phone number and the SMS setting from PreferenceStore, off by default;
        // e-mail needs an address and its SettingsStore setting, on by default.
        boolean sms = customer != null && !TextUtils.isEmpty(customer.getPhone())
                && PreferenceStore.getInstance(this).getBoolean(getString(R.string.pref_send_sms_key), false);
        boolean email = customer != null && !TextUtils.isEmpty(customer.getEmail())
                && SettingsStore.getInstance(this).getBoolean(getString(R.string.pref_send_email_key), true);
        DeliveryStatusStore.getInstance(this).setPending(token, kind, sms, email);
        Intent upload = new Intent(this, SyncDataService.class);
        upload.setAction("com.lorverex.billsapp.services.action.UPLOADTASK");
        SyncDataService.startSync(this, upload);
        // the SMS plan sends the bill's text from this phone too
        if (sms && AppUtils.getPlanCode(this) == 9002) {
            // The row id is added to ReminderStore before SendSMSService is started with it.
            ReminderStore.getInstance(this).add(id);
            startService(new Intent(this, SendSMSService.class).putExtra("com.lorverex.billsapp.services.BILL_ROW_ID", id));
        }
        // Opens the saved bill by its row id and closes this screen.
        startActivity(new Intent(this, ViewBillActivity.class).putExtra("_id", id));
        finish();
    }

    /** The current business profile (setting current_profile) as a bill keeps it, or "{}" with none. */
    private String profileDetail() {
        // With no current_profile setting, the empty-string token is looked up.
        Profile profile = ProfileStore.getInstance(this)
                .getProfile(SettingsStore.getInstance(this).getString(getString(R.string.current_profile), ""));
        return profile != null ? profile.toJson().toString() : "{}";
    }

    /** The bill format chosen in the settings, as the bill carries it. */
    private String formatDetail() {
        // The settings preference holds the token of the chosen format event.
        String formatToken = SettingsStore.getInstance(this).getString(getString(R.string.settings), null);
        CustomerChangeEvent format = formatToken != null
                ? EventRepository.getInstance(this).getEvent(formatToken) : null;
        try {
            // Gives {"token", "type", "items"} for a chosen format, and "{}" when none is set,
            // none is found or JSON fails.
            return format == null ? "{}" : new JSONObject().put("token", formatToken)
                    .put("type", format.getFormatType()).put("items", format.getCustomItems()).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the payment dialog's requests to the messaging apps
        if ((requestCode == 123 || requestCode == 2002) && extrasPage != null) {
            extrasPage.onPaymentResult(requestCode, resultCode, data);
        }
    }
}
