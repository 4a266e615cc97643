// Stand-in for the app's backend (the real server can't be had): bills.
package stubs.backend;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bills of a company, collection "bills" keyed by server bill token; rows in the shape
 * getallinvoices answers (plus "updatedate", epoch seconds of the last change); deletebill3 records
 * the deletion (Store.delete).
 * <p>
 * Validation (the codes the callers handle): 1006 for a missing amount/date/detail, a non-numeric
 * amount or a detail that is not a JSON object, and for an unknown bill token; 1016 when
 * profiledetail or formatdetail is over 2048 characters or payments over 2499 (the limits the
 * callers name when they explain 1016); updatebill4 answers 1012 when the bill number differs from
 * the stored one (the callers' "bill number mismatch"), with
 * {"updatebill4":[{"errordetails":[{"billtoken","billnumber"}]}]}. The item rules behind
 * 1012/1013/1014 of generatebill6 (product, stock, tax) are not applied: the item layout of the
 * bill detail is not fixed by any class of the app.
 */
final class BillEndpoints {
    static final String BILLS = "bills";
    private static final String[] BILL_FIELDS = {"description", "date", "amount", "duedate", "status", "profiledetail",
            "formatdetail", "detail", "paiddate", "billnumber", "tags", "payments", "generatorid"};

    private BillEndpoints() {
    }

    static void register(final BackendServer server) {
        final Store store = server.data();
        // Answers under "generatebill5" (the key the caller reads). A bill sent again with the same
        // generatorid (a retry) gets the token of the one already stored.
        server.register("generatebill6", true, req -> {
            JSONObject bill = checked(req, req.fields(BILL_FIELDS));
            String generatorId = req.param("generatorid");
            for (JSONObject row : store.rows(req.token(), BILLS)) {
                if (generatorId != null && generatorId.equals(row.optString("generatorid", null))) {
                    return generated(row.getString("billtoken"));
                }
            }
            String billToken = store.newToken();
            bill.put("billtoken", billToken)
                    .put("otherpartytoken", req.param("customertoken") != null ? req.param("customertoken") : "")
                    .put("receivertel", AccountEndpoints.nullable(req.param("receivertel")))
                    .put("type", "1".equals(req.param("payable")) ? "P" : "S")
                    .put("isowned", 1)
                    .put("delivery", "0")
                    .put("updateinventory", "1".equals(req.param("updateinventory")))
                    .put("sendsms", "1".equals(req.param("sendsms")))
                    .put("sendemail", "1".equals(req.param("sendemail")));
            for (String field : new String[] {"description", "duedate", "status", "paiddate", "billnumber", "tags"}) {
                if (!bill.has(field)) {
                    bill.put(field, "");
                }
            }
            save(store, req.token(), bill);
            return generated(billToken);
        });
        server.register("updatebill4", true, req -> {
            JSONObject bill = existing(store, req);
            JSONObject update = checked(req, req.fields(BILL_FIELDS));
            String number = req.param("billnumber");
            if (number != null && !number.equals(bill.optString("billnumber"))) {
                JSONObject detail = new JSONObject().put("billtoken", bill.getString("billtoken"))
                        .put("billnumber", bill.optString("billnumber"));
                return Responses.error(1012, "updatebill4", new JSONArray()
                        .put(new JSONObject().put("errordetails", new JSONArray().put(detail))));
            }
            merge(bill, update);
            bill.put("sendsms", "1".equals(req.param("sendsms"))).put("sendemail", "1".equals(req.param("sendemail")));
            save(store, req.token(), bill);
            return Responses.ok();
        });
        server.register("updatebillstatus", true, req -> {
            JSONObject bill = existing(store, req);
            bill.put("status", req.require("status"));
            save(store, req.token(), bill);
            return Responses.ok("updatebillstatus", new JSONArray().put(new JSONObject()
                    .put("billtoken", bill.getString("billtoken")).put("status", bill.getString("status"))));
        });
        server.register("updatepayment", true, req -> {
            JSONObject bill = existing(store, req);
            JSONObject update = req.fields("paiddate", "payments", "status", "duedate");
            if (update.optString("payments").length() > 2499) {
                throw new Responses.Failure(1016, "payments too long");
            }
            merge(bill, update);
            save(store, req.token(), bill);
            return Responses.ok();
        });
        server.register("deletebill3", true, req -> {
            JSONObject bill = existing(store, req);
            store.delete(req.token(), BILLS, bill.getString("billtoken"));
            return Responses.ok();
        });
        // One bill by billtoken, or a page (startindex, numbills) of the bills changed since updatedate.
        server.register("getallinvoices", true, req -> {
            if (req.param("billtoken") != null) {
                return Responses.ok("getallinvoices", new JSONArray().put(existing(store, req)));
            }
            List<JSONObject> rows = store.rows(req.token(), BILLS);
            return Responses.ok("getallinvoices", Responses.page(rows, "updatedate", req.time("updatedate"),
                    req.optLong("startindex", 0), req.optLong("numbills", 150)));
        });
    }

    private static JSONArray generated(String billToken) throws Exception {
        return Responses.ok("generatebill5", new JSONArray().put(new JSONObject().put("billtoken", billToken)));
    }

    /** The bill of the request's billtoken; 1006 when unknown. */
    private static JSONObject existing(Store store, Request req) throws Exception {
        JSONObject bill = store.get(req.token(), BILLS, req.require("billtoken"));
        if (bill == null) {
            throw Responses.badArgs("unknown bill");
        }
        return new JSONObject(bill.toString());
    }

    /** The field rules every bill upload follows (see the class comment). */
    private static JSONObject checked(Request req, JSONObject bill) throws Exception {
        try {
            Double.parseDouble(req.require("amount"));
        } catch (NumberFormatException e) {
            throw Responses.badArgs("amount");
        }
        req.require("date");
        req.requireObject("detail");
        if (bill.optString("profiledetail").length() > 2048 || bill.optString("formatdetail").length() > 2048
                || bill.optString("payments").length() > 2499) {
            throw new Responses.Failure(1016, "field too long");
        }
        return bill;
    }

    private static void merge(JSONObject bill, JSONObject update) throws Exception {
        for (Iterator<String> keys = update.keys(); keys.hasNext(); ) {
            String key = keys.next();
            bill.put(key, update.get(key));
        }
    }

    private static void save(Store store, String token, JSONObject bill) throws Exception {
        bill.put("updatedate", Store.now());
        store.put(token, BILLS, bill.getString("billtoken"), bill);
    }
}
