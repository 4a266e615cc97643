package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.util.Base64;

import com.lorverex.billsapp.R;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import app.account.CompanyStore;
import app.account.PreferenceStore;
import app.invoice.Company;
import app.storage.SettingsStore;

/**
 * Static helpers shared by the whole app.
 */
public class AppUtils {
    public static final boolean DEBUG = false;
    public static final boolean debug = DEBUG;

    /** Large and extra-large screens (tablets) get the wider dialogs. */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Whether this build offers taxes on bills (a build resource, R.bool.tax_enabled). */
    public static boolean isTaxEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.tax_enabled);
    }

    /** The session token of the selected company, or null when none is signed in. */
    public static String getToken(Context context) {
        Company company = CompanyStore.getInstance(context).getSelectedCompany();
        return company != null ? company.getToken() : null;
    }

    public static String getAuthToken(Context context) {
        return getToken(context);
    }

    /** The server refused the session token: it is cleared, so no further call is made with it. */
    public static void logout(Context context) {
        String token = getToken(context);
        if (token != null) {
            CompanyStore.getInstance(context).resetCompanyToken(token);
        }
    }

    public static void handleAuthFailure(Context context) {
        logout(context);
    }

    public static void onAuthFailure(Context context) {
        logout(context);
    }

    /** Now, as "yyyy-MM-dd HH:mm:ss". */
    public static String getCurrentTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** A new unique id. */
    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    /** The subscription plan of the account (9002: the SMS plan); 0 when it has none. */
    public static int getPlanCode(Context context) {
        return SettingsStore.getInstance(context).getInt(context.getString(R.string.pref_plan_code), 0);
    }

    /** SMS sending is offered in India only. */
    public static boolean isSmsEnabled(Context context) {
        return "IN".equalsIgnoreCase(getCountryCode(context, null));
    }

    /** The selected company's country code, or defaultCode when it has none. */
    public static String getCountryCode(Context context, String defaultCode) {
        Company company = CompanyStore.getInstance(context).getSelectedCompany();
        return company != null && company.getCountryCode() != null ? company.getCountryCode() : defaultCode;
    }

    public static String getCountryCode(Context context) {
        return getCountryCode(context, null);
    }

    /** The bitmap in Base64 text, or null when the text holds none. */
    public static Bitmap decodeBitmap(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Sets the selected company's country code; registered tells whether the server already has
     * it (the flag RegisterCountryCodeRequest sets once it has sent the code).
     */
    public static void setCountryCode(Context context, String countryCode, boolean registered) {
        CompanyStore companyStore = CompanyStore.getInstance(context);
        Company company = companyStore.getSelectedCompany();
        if (company != null) {
            companyStore.updateCountryCode(company.getPubtoken(), countryCode);
        }
        PreferenceStore.getInstance(context).putBoolean(context.getString(R.string.key_country_code_registered), registered);
    }

    /** The value rounded half up to the given decimal places. */
    public static double round(double value, int places) {
        return new java.math.BigDecimal(String.valueOf(value)).setScale(places, java.math.RoundingMode.HALF_UP).doubleValue();
    }

    /** The date as the app stores dates, "yyyy-MM-dd HH:mm:ss". */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /** A stored date shown in the given pattern; empty when the text holds none. */
    public static String formatDisplay(String date, String pattern) {
        Date parsed = parseDate(date);
        return parsed == null ? "" : new SimpleDateFormat(pattern, Locale.getDefault()).format(parsed);
    }

    /** The currency picked in the settings, else that of the country the company is in. */
    private static java.util.Currency getCurrency(Context context) {
        String code = SettingsStore.getInstance(context).getString(context.getString(R.string.pref_currency_code), null);
        return code != null ? java.util.Currency.getInstance(code)
                : java.util.Currency.getInstance(new Locale("", getCountryCode(context, "IN")));
    }

    /** The symbol of the bills' currency (the rupee when the country has none). */
    public static String getCurrencySymbol(Context context) {
        try {
            return getCurrency(context).getSymbol(Locale.getDefault());
        } catch (IllegalArgumentException e) {
            return "\u20B9";
        }
    }

    /** Whether the account has a plan (the plan code the subscription check stored is set). */
    public static boolean hasActiveSubscription(Context context) {
        return getPlanCode(context) != 0;
    }

    /** The account's telephone number (kept on the admin company), or null when none is stored. */
    public static String getUserTelephone(Context context) {
        Company admin = CompanyStore.getInstance(context).getAdminCompany();
        return admin != null ? admin.getTelephone() : null;
    }

    /** The telephone number the phone dialog starts from. */
    public static String getSavedRedeemCode(Context context) {
        return getUserTelephone(context);
    }

    public static String now() {
        return getCurrentTimestamp();
    }

    /** The date of a "yyyy-MM-dd HH:mm:ss" text, or null when the text holds none. */
    public static Date parseDate(String text) {
        return text == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(text, new ParsePosition(0));
    }

    /** The number a US-formatted text holds ("1,250.50"), or 0 when it holds none. */
    public static double parseAmount(String text) {
        ParsePosition position = new ParsePosition(0);
        Number number = text == null ? null : NumberFormat.getInstance(Locale.US).parse(text.trim(), position);
        return number != null && position.getIndex() == text.trim().length() ? number.doubleValue() : 0;
    }

    /** The time of day settings start from when none is chosen. */
    public static String getDefaultTime() {
        return "09:00";
    }

    /** The account's subscription status (2001-2011) as the last subscription sync stored it; 0 before any. */
    public static int getVersionCode(Context context) {
        return SettingsStore.getInstance(context).getInt(context.getString(R.string.pref_subscription_code), 0);
    }

    public static int getAppType(Context context) {
        return getPlanCode(context);
    }

    public static String getCurrentCompanyToken(Context context) {
        return getToken(context);
    }

    public static String getSelectedCompanyToken(Context context) {
        return getToken(context);
    }

    /** Where the selected company's bills are viewed: the view address and the company's code; null without a company. */
    public static String getViewBaseUrl(Context context) {
        Company company = CompanyStore.getInstance(context).getSelectedCompany();
        return company != null ? context.getString(R.string.bill_view_url) + company.getUniqueCode() : null;
    }

    /** Sets the selected company's country code; registered tells whether the server has it already. */
    public static void applyCountryCode(Context context, String countryCode, boolean registered) {
        Company company = CompanyStore.getInstance(context).getSelectedCompany();
        if (company != null) {
            CompanyStore.getInstance(context).updateCountryCode(company.getPubtoken(), countryCode);
            PreferenceStore.getInstance(context).putBoolean(context.getString(R.string.account_country_set), registered);
        }
    }

    public static int getSubscriptionStatus(Context context) {
        return getVersionCode(context);
    }

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /** The number the server knows the account by (its admin company's unique code), as text; null when signed out. */
    public static String getCustomerId(Context context) {
        Company admin = CompanyStore.getInstance(context).getAdminCompany();
        return admin != null ? String.valueOf(admin.getUniqueCode()) : null;
    }

    /** A time in epoch seconds (as the SMS purchases keep it) as a calendar. */
    public static java.util.Calendar toCalendar(long seconds) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000);
        return calendar;
    }

    /** Whether SMS packs renew by themselves (the SMS screen's check box; off until set). */
    public static boolean isAutoRenewEnabled(Context context) {
        String key = context.getString(R.string.key_settings_auto_renew);
        return PreferenceStore.getInstance(context).getBoolean(key, false);
    }

    public static boolean isLoggedIn(Context context) {
        return getToken(context) != null;
    }

    /**
     * Starts the app again from its launcher screen: the launcher is scheduled at once and this
     * process ends, so the new one reads the stored session afresh.
     */
    public static void restartApp(Context context) {
        android.content.Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        android.app.AlarmManager alarms = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.set(android.app.AlarmManager.RTC, System.currentTimeMillis(), android.app.PendingIntent.getActivity(context, 0,
                start, android.app.PendingIntent.FLAG_CANCEL_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE));
        System.exit(0);
    }

    /** The number prefix of the company's bills (the settings' custom number prefix, typed or picked), or null. */
    public static String getDefaultPrefix(Context context) {
        return customChoice(context, R.string.KEY_custom_number_global, R.string.KEY_custom_number_prefix,
                R.array.custom_second_spinners, -1);
    }

    /** The title of the company's bills (the settings' invoice title, typed or picked; the first entry unless chosen). */
    public static String getInvoiceTitle(Context context) {
        return customChoice(context, R.string.KEY_custom_prefix_global, R.string.KEY_custom_integer_prefix,
                R.array.custom_main_spinners, 0);
    }

    /** A choice of Settings' invoice title dialog (CustomSpinnerFragment): its typed text, else the entry it stored the index of, or null. */
    private static String customChoice(Context context, int typedKey, int indexKey, int entries, int unset) {
        SettingsStore settings = SettingsStore.getInstance(context);
        String typed = settings.getString(context.getString(typedKey), null);
        String[] names = context.getResources().getStringArray(entries);
        int index = settings.getInt(context.getString(indexKey), unset);
        return typed != null ? typed : index >= 0 && index < names.length ? names[index] : null;
    }

    /** The product code after this one, as wide as it ("009" gives "010"). */
    public static String nextProductCode(String code) {
        String next = String.valueOf(Long.parseLong(code) + 1);
        while (next.length() < code.length()) {
            next = "0" + next;
        }
        return next;
    }

    /** The signed-in account (its admin company's pub token), or null when no one is signed in. */
    public static String getUserId(Context context) {
        Company admin = CompanyStore.getInstance(context).getAdminCompany();
        return admin != null && admin.getToken() != null ? admin.getPubtoken() : null;
    }

    /** How the account signed in ("gmail", "facebook"), or null. */
    public static String getLoginProvider(Context context) {
        Company admin = CompanyStore.getInstance(context).getAdminCompany();
        return admin != null ? admin.getLoginType() : null;
    }

    /** The account holder's name, or null. */
    public static String getUserName(Context context) {
        Company admin = CompanyStore.getInstance(context).getAdminCompany();
        return admin != null ? admin.getUserName() : null;
    }

    /** The selected company's pub token, or null when none is selected. */
    public static String getSelectedToken(Context context) {
        Company company = CompanyStore.getInstance(context).getSelectedCompany();
        return company != null ? company.getPubtoken() : null;
    }

    /** The in-app review is asked for from the fifth start of the home screen on. */
    public static boolean isReviewEligible(int launchCount) {
        return launchCount >= 5;
    }

    /**
     * Signs out on this device: the session tokens of the account's companies are dropped and the
     * sign-in screen (the launcher) opens in a new task.
     */
    public static void clearSession(Context context) {
        CompanyStore companies = CompanyStore.getInstance(context);
        for (Company company : companies.getChildCompanies()) {
            if (company.getToken() != null) {
                companies.resetCompanyToken(company.getToken());
            }
        }
        android.content.Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        start.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(start);
    }

    /** Whether the device clock is set before 2020 (a clock that wrong would date the bills wrong). */
    public static boolean hasDeviceTimeIssue() {
        return System.currentTimeMillis() < 1577836800000L;
    }

    /** Opens Chrome's remote debugging page (a debug tool). */
    public static void openDebugTools(Context context) {
        context.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("chrome://inspect")).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The text with its first letter in upper case ("paid bill" gives "Paid bill"). */
    public static String capitalize(String text) {
        return text == null || text.isEmpty() ? text : text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /** The name the phone's contacts give the number, else the number itself (also without the contacts permission). */
    public static String getContactName(Context context, String phone) {
        String name = phone;
        if (phone != null) {
            try (android.database.Cursor cursor = context.getContentResolver().query(android.net.Uri.withAppendedPath(
                    android.provider.ContactsContract.PhoneLookup.CONTENT_FILTER_URI, android.net.Uri.encode(phone)),
                    new String[]{android.provider.ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } catch (SecurityException e) {
                // no contacts permission: the number stands
            }
        }
        return name;
    }

    /** The members of a JSON object, or of the first object of a JSON array (message contents), as text; empty when none. */
    public static java.util.HashMap<String, String> jsonToMap(String json) {
        java.util.HashMap<String, String> map = new java.util.HashMap<>();
        try {
            Object value = json != null ? new org.json.JSONTokener(json).nextValue() : null;
            org.json.JSONObject object = value instanceof org.json.JSONArray ? ((org.json.JSONArray) value).optJSONObject(0)
                    : value instanceof org.json.JSONObject ? (org.json.JSONObject) value : null;
            for (java.util.Iterator<String> keys = object != null ? object.keys() : null; keys != null && keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.isNull(key) ? null : object.getString(key));
            }
        } catch (org.json.JSONException e) {
            // not JSON: no members
        }
        return map;
    }

    /** A stored date as the notifications show it ("05 Jun 2024"); empty when the text holds none. */
    public static String formatDate(String date) {
        return formatDisplay(date, "dd MMM yyyy");
    }

    /** The bill number before the first one. */
    public static String defaultBillNumber() {
        return "0";
    }

    /** The bill number after this one: its trailing number plus one ("INV-9" gives "INV-10"), or the number with "1" added. */
    public static String formatBillNumber(String last) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("^(.*?)(\\d+)$").matcher(last);
        return matcher.matches() ? matcher.group(1) + new java.math.BigInteger(matcher.group(2)).add(java.math.BigInteger.ONE) : last + "1";
    }

    /** The lines as a bill's detail keeps them. */
    public static org.json.JSONArray toJsonArray(java.util.List<app.invoice.BillLineItem> items) {
        org.json.JSONArray array = new org.json.JSONArray();
        for (app.invoice.BillLineItem item : items) {
            array.put(item.toJson());
        }
        return array;
    }

    /** The decimal places of amounts: those of the bills' currency (2 when unknown). */
    public static int getDecimalPlaces(Context context) {
        try {
            return Math.max(getCurrency(context).getDefaultFractionDigits(), 0);
        } catch (IllegalArgumentException e) {
            return 2;
        }
    }

    /** The text trimmed, with each run of white space made one space; null stays null. */
    public static String normalizeText(String text) {
        return text == null ? null : text.trim().replaceAll("\\s+", " ");
    }

    /** The name of the customer with this token, or null. */
    public static String getCustomerName(Context context, String customerToken) {
        return app.storage.CustomerRepository.getInstance(context).getPartyName(customerToken);
    }

    /** Whether date pickers take the Holo theme: Android 5.0 and 5.1, whose Material picker fails on some devices. */
    public static boolean needsHoloDatePicker() {
        return android.os.Build.VERSION.SDK_INT == 21 || android.os.Build.VERSION.SDK_INT == 22;
    }

    /** The signed-in user's id: the account's customer id (null when signed out). */
    public static String getCurrentUserId(Context context) {
        return getCustomerId(context);
    }

    /** The owner label of a record whose owner is not the signed-in user. */
    public static String getUnknownName() {
        return "Unknown";
    }

    /** The text as a line of a file reads back: with its line end. */
    public static String resolveString(String text) {
        return text.endsWith("\n") ? text : text + "\n";
    }

    /**
     * A bill's GST figures from its detail (already parsed, or null to read the bill's): its taxes
     * are told apart by name (IGST, CGST, SGST or UTGST, CESS), lines without a tax are nil-rated,
     * and the place of supply is the state the payer's GSTIN starts with. Null when the detail
     * cannot be read.
     */
    public static invoice.BillTaxSummary summarize(app.invoice.Bill bill, org.json.JSONObject detail) {
        try {
            if (detail == null) {
                detail = new org.json.JSONObject(bill.getDetail());
            }
        } catch (org.json.JSONException | NullPointerException e) {
            return null;
        }
        double taxable = 0, nil = 0;
        double[] heads = new double[4];
        java.util.HashMap<String, Double> byName = new java.util.HashMap<>();
        org.json.JSONArray rows = detail.optJSONArray("items");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            org.json.JSONObject row = rows.optJSONObject(i);
            if (row == null) {
                return null;
            }
            app.invoice.BillLineItem line = app.invoice.BillLineItem.fromJson(row);
            org.json.JSONArray taxes = line.getTaxes();
            if (taxes.length() == 0) {
                nil += line.getTaxableValue();
            } else {
                taxable += line.getTaxableValue();
            }
            addTaxes(taxes, line.getQuantity(), heads, byName);
        }
        org.json.JSONArray billTaxes = detail.optJSONArray("taxes");
        if (billTaxes != null) {
            addTaxes(billTaxes, 1, heads, byName);
        }
        int stateCode = 0;
        org.json.JSONArray payers = detail.optJSONArray("payerdetails");
        org.json.JSONObject payer = payers != null ? payers.optJSONObject(0) : null;
        String gstin = payer != null ? payer.optString("gstin", payer.optString("tin", "")) : "";
        if (gstin.length() >= 2 && Character.isDigit(gstin.charAt(0)) && Character.isDigit(gstin.charAt(1))) {
            stateCode = Integer.parseInt(gstin.substring(0, 2));
        }
        boolean itc = "1".equals(bill.getType()) && heads[0] + heads[1] + heads[2] + heads[3] > 0;
        return new invoice.BillTaxSummary(taxable, nil, heads[0], heads[1], heads[2], heads[3], byName, stateCode, itc);
    }

    /** Adds the taxes' values (times count) to CGST, SGST, IGST and cess (heads 0 to 3) and to their names. */
    private static void addTaxes(org.json.JSONArray taxes, double count, double[] heads,
                                 java.util.HashMap<String, Double> byName) {
        for (int j = 0; j < taxes.length(); j++) {
            org.json.JSONObject tax = taxes.optJSONObject(j);
            if (tax == null || tax.isNull("value")) {
                continue;
            }
            double amount;
            try {
                amount = NumberFormat.getInstance(Locale.US).parse(tax.optString("value")).doubleValue() * count;
            } catch (java.text.ParseException e) {
                continue;
            }
            String name = tax.optString("name", tax.optString("real_name", ""));
            String head = name.toUpperCase(Locale.US);
            int index = head.contains("IGST") ? 2 : head.contains("CGST") ? 0
                    : head.contains("SGST") || head.contains("UTGST") ? 1 : head.contains("CESS") ? 3 : -1;
            if (index >= 0) {
                heads[index] += amount;
            }
            Double sum = byName.get(name);
            byName.put(name, sum == null ? amount : sum + amount);
        }
    }

    public static boolean isIndia(Context context) {
        return "IN".equalsIgnoreCase(getCountryCode(context, null));
    }

    /** Whether order updates go to the customer by e-mail (the order screen's check box; on until unticked). */
    public static boolean isNotifyEmailEnabled(Context context) {
        return SettingsStore.getInstance(context).getBoolean(context.getString(R.string.setting_form_my_notify_email), true);
    }

    /** Payments (UPI) are taken in India only. */
    public static boolean isPaymentEnabled(Context context) {
        return isIndia(context);
    }

    /** The selected company's name, or null when none is selected. */
    public static String getCompanyName(Context context) {
        Company company = CompanyStore.getInstance(context).getSelectedCompany();
        return company != null ? company.getCompanyName() : null;
    }

    public static String getAccountToken(Context context) {
        return getToken(context);
    }

    public static String getAccountProvider(Context context) {
        return getLoginProvider(context);
    }

    public static String getAccountName(Context context) {
        return getUserName(context);
    }

    /** The number the server knows the account by (its admin company's unique code); 0 when signed out. */
    public static long getCustomerNumber(Context context) {
        Company admin = CompanyStore.getInstance(context).getAdminCompany();
        return admin != null ? admin.getUniqueCode() : 0;
    }

    public static int getSubscriptionPlan(Context context) {
        return getPlanCode(context);
    }

    /** Whether the account has an SMS plan (9001 trial, 9002 paid). */
    public static boolean hasSmsSubscription(Context context) {
        return hasActiveSubscription(context);
    }
}
