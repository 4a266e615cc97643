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

    /** The currency symbol of the country the company is in (the rupee when it has none). */
    public static String getCurrencySymbol(Context context) {
        try {
            return java.util.Currency.getInstance(new Locale("", getCountryCode(context, "IN"))).getSymbol(Locale.getDefault());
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
        return PreferenceStore.getInstance(context).getBoolean(context.getString(R.string.key_settings_auto_renew), false);
    }

    public static boolean isLoggedIn(Context context) {
        return getToken(context) != null;
    }

    public static boolean isIndia(Context context) {
        return "IN".equalsIgnoreCase(getCountryCode(context, null));
    }

    /** Whether order updates go to the customer by e-mail (the order screen's check box; on until unticked). */
    public static boolean isNotifyEmailEnabled(Context context) {
        return SettingsStore.getInstance(context).getBoolean(context.getString(R.string.setting_form_my_notify_email), true);
    }
}
