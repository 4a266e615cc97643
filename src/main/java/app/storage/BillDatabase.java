package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.lorverex.billsapp.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.invoice.Bill;

/**
 * The bills kept on the device, in the "bill_info" table; a deleted bill stays as a row marked
 * deleted.
 */
public class BillDatabase {
    private static BillDatabase instance;
    private final DatabaseHelper database;

    private BillDatabase(Context context) {
        database = DatabaseHelper.getInstance(context);
        this.context = context;
    }

    public static synchronized BillDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new BillDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /** The bill with this token, or null; a bill marked deleted is found only with includeDeleted. */
    public Bill findByToken(String token, boolean includeDeleted) {
        SQLiteDatabase db = database.getReadableDatabase();
        String selection = includeDeleted ? "token = ?" : "token = ? AND deleted = 0";
        Cursor cursor = db.query("bill_info", null, selection, new String[]{token}, null, null, null);
        Bill bill = cursor.moveToNext() ? read(cursor) : null;
        cursor.close();
        return bill;
    }

    /** Marks the bill of this row id deleted; false when there is no such row. */
    public boolean markDeleted(String id) {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        int count = database.getWritableDatabase().update("bill_info", values, "_id = ?", new String[]{id});
        if (count <= 0) {
            Log.e("BillDatabase", "No bill with id " + id);
        }
        return count > 0;
    }

    /** The bill of the cursor's row; its server token is known once the server has the bill. */
    private Bill read(Cursor cursor) {
        Bill bill = new Bill(cursor.getString(cursor.getColumnIndex("token")),
                cursor.getString(cursor.getColumnIndex("description")),
                cursor.getString(cursor.getColumnIndex("date")),
                cursor.getString(cursor.getColumnIndex("amount")),
                cursor.getString(cursor.getColumnIndex("due_date")),
                cursor.getString(cursor.getColumnIndex("status")),
                cursor.getString(cursor.getColumnIndex("detail")),
                cursor.getString(cursor.getColumnIndex("paid_date")),
                cursor.getString(cursor.getColumnIndex("bill_number")),
                cursor.getString(cursor.getColumnIndex("tags")),
                cursor.getString(cursor.getColumnIndex("type")),
                cursor.getString(cursor.getColumnIndex("delivery")),
                cursor.getString(cursor.getColumnIndex("customer_token")),
                cursor.getString(cursor.getColumnIndex("message")),
                cursor.getString(cursor.getColumnIndex("payment_status")),
                cursor.getString(cursor.getColumnIndex("generator_id")),
                cursor.getString(cursor.getColumnIndex("update_date")),
                cursor.getString(cursor.getColumnIndex("payments")),
                cursor.getInt(cursor.getColumnIndex("owned")) == 1,
                cursor.getString(cursor.getColumnIndex("profile_detail")),
                cursor.getString(cursor.getColumnIndex("format_detail")),
                cursor.getString(cursor.getColumnIndex("other_party_token")));
        bill.setId(cursor.getString(cursor.getColumnIndex("_id")));
        if ("1".equals(cursor.getString(cursor.getColumnIndex("sync_status")))) {
            bill.setServerToken(bill.getBillToken());
        }
        return bill;
    }

    /** Hears about bills arriving or changing: "new_bill", "update_bill", "update_status" ({"row_id"}), "refresh_view". */
    public interface InvoiceListener {
        void onBillEvent(String eventName, HashMap keyValues);
    }

    private final Context context;
    private final ArrayList<Object[]> listeners = new ArrayList<>();

    /** Adds the listener once; with a handler it is called on the handler's thread, else on the caller's. */
    public synchronized void addListener(InvoiceListener listener, Handler handler) {
        for (Object[] entry : listeners) {
            if (entry[0] == listener) {
                return;
            }
        }
        listeners.add(new Object[]{listener, handler});
    }

    public synchronized void sendEvent(final String eventName, final HashMap keyValues) {
        for (Object[] entry : listeners) {
            final InvoiceListener listener = (InvoiceListener) entry[0];
            if (entry[1] == null) {
                listener.onBillEvent(eventName, keyValues);
            } else {
                ((Handler) entry[1]).post(() -> listener.onBillEvent(eventName, keyValues));
            }
        }
    }

    public Bill getBill(String token, boolean includeDeleted) {
        return findByToken(token, includeDeleted);
    }

    public Bill getInvoice(String token, boolean includeDeleted) {
        return findByToken(token, includeDeleted);
    }

    /** The bill of this row id, or null. */
    public Bill findBill(String id, boolean includeDeleted) {
        Cursor cursor = database.getReadableDatabase().query("bill_info", null,
                includeDeleted ? "_id = ?" : "_id = ? AND deleted = 0", new String[]{id}, null, null, null);
        Bill bill = cursor.moveToNext() ? read(cursor) : null;
        cursor.close();
        return bill;
    }

    /** The token of the bill of this row id, or null. */
    public String findToken(String rowId) {
        Bill bill = findBill(rowId, true);
        return bill != null ? bill.getBillToken() : null;
    }

    /** The token the server knows the bill by, or null while the server doesn't have it. */
    public String getServerToken(String token) {
        Bill bill = findByToken(token, true);
        return bill != null ? bill.getServerToken() : null;
    }

    /** The bills with pending server actions (tags), oldest first. */
    public ArrayList<Bill> getUnpublishedBills(boolean includeDeleted) {
        Cursor cursor = database.getReadableDatabase().query("bill_info", null,
                "tags IS NOT NULL AND tags != ''" + (includeDeleted ? "" : " AND deleted = 0"), null, null, null, "_id");
        ArrayList<Bill> bills = new ArrayList<>();
        while (cursor.moveToNext()) {
            bills.add(read(cursor));
        }
        cursor.close();
        return bills;
    }

    /** Takes one pending action off the bill's tags; false when the bill doesn't hold it. */
    public boolean removeTag(String token, String tag) {
        Bill bill = findByToken(token, true);
        if (bill == null || bill.getTags() == null) {
            return false;
        }
        ArrayList<String> tags = new ArrayList<>(java.util.Arrays.asList(bill.getTags().split(",")));
        if (!tags.remove(tag)) {
            return false;
        }
        return update("token", token, "tags", android.text.TextUtils.join(",", tags));
    }

    /** The bill known under oldToken goes on under the server's newToken. */
    public void updateBillToken(String oldToken, String newToken) {
        update("token", oldToken, "token", newToken);
    }

    /** Sync status "1": the server has the bill, under its token. */
    public boolean updateSyncStatus(String token, String status) {
        return update("token", token, "sync_status", status);
    }

    public void updateDetail(String detail, String token) {
        update("token", token, "detail", detail);
    }

    public void updateBillPayments(String id, String payments) {
        update("_id", id, "payments", payments);
    }

    public void updateBillStatus(String id, String status) {
        update("_id", id, "status", status);
    }

    public void updateBillMessage(String id, String message) {
        update("_id", id, "message", message);
    }

    /** Records the change time and queues the bill's payment for upload. */
    public void markUpdated(String id, String date) {
        update("_id", id, "update_date", date);
        Bill bill = findBill(id, true);
        String tag = context.getString(R.string.task_bill_payment);
        String tags = bill != null && bill.getTags() != null ? bill.getTags() : "";
        if (bill != null && !java.util.Arrays.asList(tags.split(",")).contains(tag)) {
            update("_id", id, "tags", tags.isEmpty() ? tag : tags + "," + tag);
        }
    }

    /** Sets the status of the bill with this token and tells the listeners ("update_status"). */
    public void setStatus(String token, String status) {
        Bill bill = findByToken(token, true);
        if (bill != null && update("token", token, "status", status)) {
            sendEvent("update_status", rowEvent(bill.getId()));
        }
    }

    /**
     * Stores a bill as the server has it (marked synced), replacing the one with its token but
     * keeping that one's pending actions, customer and message; with notify the listeners hear "new_bill" or "update_bill".
     */
    public void addBill(Bill bill, boolean notify) {
        ContentValues values = new ContentValues();
        values.put("token", bill.getBillToken());
        values.put("description", bill.getDescription());
        values.put("date", bill.getDate());
        values.put("amount", bill.getAmount() != null ? bill.getAmount().toString() : null);
        values.put("due_date", bill.getDueDate());
        values.put("status", bill.getStatus());
        values.put("detail", bill.getDetail());
        values.put("paid_date", bill.getPaidDate());
        values.put("bill_number", bill.getBillNumber());
        values.put("generator_id", bill.getGeneratorId());
        values.put("payments", bill.getPayments());
        values.put("profile_detail", bill.getProfileDetail());
        values.put("format_detail", bill.getFormatDetail());
        values.put("payment_status", bill.getBillType());
        values.put("type", bill.getType());
        values.put("delivery", bill.getDelivery());
        values.put("customer_token", bill.getCustomerToken());
        values.put("message", bill.getMessage());
        values.put("update_date", bill.getUpdateDate());
        values.put("owned", bill.isOwned() ? 1 : 0);
        values.put("other_party_token", bill.getOtherPartyToken());
        values.put("sync_status", "1");
        Bill old = findByToken(bill.getBillToken(), true);
        SQLiteDatabase db = database.getWritableDatabase();
        String id;
        if (old != null) {
            values.remove("customer_token");
            values.remove("message");
            db.update("bill_info", values, "_id = ?", new String[]{old.getId()});
            id = old.getId();
        } else {
            values.put("tags", "");
            id = String.valueOf(db.insert("bill_info", null, values));
        }
        if (notify) {
            sendEvent(old != null ? "update_bill" : "new_bill", rowEvent(id));
        }
    }

    /** Stores one bill the server sent and tells the listeners. */
    public void saveBill(Bill bill) {
        addBill(bill, true);
    }

    private boolean update(String keyColumn, String key, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return database.getWritableDatabase().update("bill_info", values, keyColumn + " = ?", new String[]{key}) > 0;
    }

    private static HashMap<String, String> rowEvent(String id) {
        HashMap<String, String> event = new HashMap<>();
        event.put("row_id", id);
        return event;
    }

    /**
     * Keeps a bill made or changed on the device (a bill with an id replaces its row) and queues
     * its upload: an edit when the server has the bill already, else its creation. The listeners
     * hear "new_bill" or "update_bill". Answers the row id.
     */
    public String saveLocalBill(Bill bill) {
        Bill old = bill.getId() != null ? findBill(bill.getId(), true) : null;
        boolean onServer = old != null && old.getServerToken() != null;
        addBill(bill, false);
        String tag = context.getString(onServer ? R.string.task_bill_edit : R.string.task_bill_create);
        String tags = old != null && old.getTags() != null ? old.getTags() : "";
        if (!java.util.Arrays.asList(tags.split(",")).contains(tag)) {
            tags = tags.isEmpty() ? tag : tags + "," + tag;
        }
        update("token", bill.getBillToken(), "tags", tags);
        update("token", bill.getBillToken(), "sync_status", onServer ? "1" : "0");
        String id = findByToken(bill.getBillToken(), true).getId();
        sendEvent(old != null ? "update_bill" : "new_bill", rowEvent(id));
        return id;
    }

    /** The row id of the bill with this token, or null. */
    public String getBillIdByToken(String token) {
        Bill bill = token != null ? findByToken(token, false) : null;
        return bill != null ? bill.getId() : null;
    }

    /** Bills with this status due today: payables (payable "1": purchases) or receivables ("0": the others). */
    public int countBills(String payable, String status) {
        return countByDueDate(payable, status, "=");
    }

    /** Bills with this status whose due date has passed, payables or receivables as countBills. */
    public int countOverdueBills(String payable, String status) {
        return countByDueDate(payable, status, "<");
    }

    private int countByDueDate(String payable, String status, String comparison) {
        return (int) android.database.DatabaseUtils.queryNumEntries(database.getReadableDatabase(), "bill_info",
                "deleted = 0 AND status = ? AND " + ("1".equals(payable) ? "type = '1'" : "type IS NOT '1'")
                        + " AND date(due_date) " + comparison + " date('now', 'localtime')", new String[]{status});
    }

    /** Adds a server action to the bill's pending ones (its tags), once. */
    public void enqueueTask(String id, String tag) {
        Bill bill = findBill(id, true);
        String tags = bill != null && bill.getTags() != null ? bill.getTags() : "";
        if (bill != null && !java.util.Arrays.asList(tags.split(",")).contains(tag)) {
            update("_id", id, "tags", tags.isEmpty() ? tag : tags + "," + tag);
        }
    }

    /** The row id of a bill of this customer with this amount and due date, or null. */
    public String findExisting(String amount, String dueDate, String customerToken) {
        Cursor cursor = database.getReadableDatabase().query("bill_info", new String[]{"_id"},
                "deleted = 0 AND CAST(amount AS REAL) = CAST(? AS REAL) AND due_date = ? AND customer_token = ?",
                new String[]{amount, dueDate, customerToken}, null, null, "_id DESC", "1");
        String id = cursor.moveToNext() ? cursor.getString(0) : null;
        cursor.close();
        return id;
    }

    private ArrayList<Bill> list(String selection, ArrayList<String> args, String order) {
        Cursor cursor = database.getReadableDatabase().query("bill_info", null, selection,
                args.toArray(new String[0]), null, null, order);
        ArrayList<Bill> bills = new ArrayList<>();
        while (cursor.moveToNext()) {
            bills.add(read(cursor));
        }
        cursor.close();
        return bills;
    }

    /** Every bill not deleted, oldest first. */
    public ArrayList<Bill> getAll() {
        return list("deleted = 0", new ArrayList<String>(), "date, _id");
    }

    /** A customer's bills not deleted (estimates too), newest first. */
    public ArrayList<Bill> getCustomerBills(String customerToken) {
        ArrayList<String> args = new ArrayList<>();
        args.add(customerToken);
        return list("deleted = 0 AND customer_token = ?", args, "date DESC, _id DESC");
    }

    /**
     * The bills not deleted, oldest first: of one customer (null: every customer), the company's own
     * (owned 1) or not (0), on one side, purchases the company pays (1, type "1") or sales it is paid
     * for (2, type "0"), dated from..to ("yyyy-MM-dd HH:mm:ss"; null leaves that end open).
     */
    public ArrayList<Bill> getBills(String customerToken, int owned, int side, String from, String to) {
        StringBuilder selection = new StringBuilder("deleted = 0 AND owned = ? AND type = ?");
        ArrayList<String> args = new ArrayList<>();
        args.add(String.valueOf(owned));
        args.add(side == 1 ? "1" : "0");
        if (customerToken != null) {
            selection.append(" AND customer_token = ?");
            args.add(customerToken);
        }
        if (from != null) {
            selection.append(" AND date >= ?");
            args.add(from);
        }
        if (to != null) {
            selection.append(" AND date <= ?");
            args.add(to);
        }
        return list(selection.toString(), args, "date, _id");
    }

    /**
     * The total of the bills not deleted whose customer token and description match the LIKE
     * patterns ("%": any), of type payable ("1": purchases) or receivable ("0": sales), dated in
     * [from, to).
     */
    public Double getTotalAmount(String customerToken, String type, String category, java.util.Date from,
                                 java.util.Date to) {
        Cursor cursor = database.getReadableDatabase().rawQuery("SELECT TOTAL(amount) FROM bill_info"
                        + " WHERE deleted = 0 AND IFNULL(customer_token, '') LIKE ? AND type = ?"
                        + " AND IFNULL(description, '') LIKE ? AND date >= ? AND date < ?",
                new String[]{customerToken, type, category, app.util.AppUtils.formatDate(from),
                        app.util.AppUtils.formatDate(to)});
        double total = cursor.moveToNext() ? cursor.getDouble(0) : 0;
        cursor.close();
        return total;
    }
}
